package com.calrera.lagurohanikristen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * The store the device uses, told by its maker: Amazon's devices use the Amazon Appstore, Huawei's use
 * AppGallery, the others Google Play.
 */
public final class StoreLinks {

    private StoreLinks() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isCustomStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore path of the package that a sublink such as details?id=... names, or "" when it names none.
     */
    public static String getAmazonPath(String sublink) {
        String pkg = getPackage(sublink);
        return pkg.length() > 0 ? "android?p=" + pkg : "";
    }

    /**
     * AppGallery's link to the package that the sublink names, or "" when it names none.
     */
    public static String getCustomStoreLink(Context context, String sublink) {
        String pkg = getPackage(sublink);
        return pkg.length() > 0 ? "appmarket://details?id=" + pkg : "";
    }

    /**
     * Opens appUri in the app that takes it, or webUri when no app does.
     */
    public static void openLink(Context context, String appUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }

    private static String getPackage(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String pkg = uri.getQueryParameter("id");
        return "details".equals(uri.getHost()) && pkg != null ? pkg : "";
    }
}
