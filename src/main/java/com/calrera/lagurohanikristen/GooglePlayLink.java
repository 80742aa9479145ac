/*
 * Opens the store page named by a string resource, choosing between Amazon, a custom store and
 * Google Play, and passes StoreLinks.openLink an app link and a web link for it.
 */
package com.calrera.lagurohanikristen;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1606713537_8d0c843aab_sublink);
        if (StoreLinks.isAmazon()) {
            String amazonPath = StoreLinks.getAmazonPath(sublink);
            // An empty path means the sublink has no Amazon form, so a toast is shown instead of a
            // link.
            if (amazonPath.length() > 0) {
                StoreLinks.openLink(context, "amzn://apps/".concat(amazonPath), "http://www.amazon.com/gp/mas/dl/".concat(amazonPath));
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinks.isCustomStore()) {
            String link = StoreLinks.getCustomStoreLink(context, sublink);
            // A null or empty custom store link opens nothing and, unlike the Amazon branch, shows
            // no toast.
            if (link != null && !link.equals("")) StoreLinks.openLink(context, link, link);
        } else {
            String webLinkPrefix = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) webLinkPrefix += "apps/";
            else if (sublink.startsWith("dev?")) webLinkPrefix = "https://play.google.com/store/apps/";
            StoreLinks.openLink(context, "market://".concat(sublink), webLinkPrefix.concat(sublink));
        }
    }
}
