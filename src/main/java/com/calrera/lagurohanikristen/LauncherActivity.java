/*
 * Shows a two-column grid of entries and opens a screen when one is tapped. Each row's text comes
 * from TITLES. Tapping a row starts the activity at the same index in SCREENS, and the row past
 * SCREENS' end runs the Google Play link instead. The two arrays are matched only by index.
 */
package com.calrera.lagurohanikristen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: one entry per player screen and one for the Google Play link.
 */
public class LauncherActivity extends Activity {

    // The screens that the first entries open; the entry after them opens the Google Play link.
    private static final Class<?>[] SCREENS = {AudioplayerActivity.class, Audioplayer_1606710511_085ce39673.class,
            Audioplayer_1606711367_45f54d2a7f.class, Audioplayer_1606712237_5023d80344.class,
            Audioplayer_1606716969_82e8e8c845.class};
    /**
     * TITLES must stay exactly one longer than SCREENS and in the same order: entry i shows
     * TITLES[i] and opens SCREENS[i], and the last title belongs to the link entry, so adding a
     * screen means adding to both arrays at the same index.
     */
    private static final int[] TITLES = {R.string.launcher_audioplayer, R.string.launcher_audioplayer_1606710511,
            R.string.launcher_audioplayer_1606711367, R.string.launcher_audioplayer_1606712237,
            R.string.launcher_audioplayer_1606716969, R.string.launcher_google_play};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        RecyclerView entries = findViewById(R.id.launcher_entries);
        entries.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        entries.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // The count comes from TITLES, not SCREENS, so the link entry also gets a row.
                return TITLES.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The platform's simple_list_item_1 layout has a TextView as its root, which is
                // what lets onBindViewHolder cast itemView straight to TextView.
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
                // hold the row.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(TITLES[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder when the row is tapped, so it
                        // follows whatever the holder is bound to at that moment.
                        open(holder.getAdapterPosition());
                    }
                });
            }
        });
    }

    private void open(int position) {
        // With five screens, positions 0 to 4 start SCREENS[0] to SCREENS[4], and position 5, the
        // sixth row, opens the link.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new GooglePlayLink().runIntent(this);
        }
    }
}
