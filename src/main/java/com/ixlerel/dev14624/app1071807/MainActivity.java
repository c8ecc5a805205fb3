/*
 * Builds a two-column RecyclerView from two parallel string arrays, titles for the labels and
 * class names for the targets. Each tap goes through AdManager.launch with a DelayedLaunch, so an
 * interstitial may come before the target screen starts.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The main screen (activity 000): a grid of the app's screens; a tap opens the one tapped.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        // Must match titles in length and order: the item count comes from titles, and a tap
        // indexes this array by the same position.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_entries);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_main_item, parent, false);
                // An anonymous holder is enough because binding works on itemView directly, which
                // the item layout must make a TextView.
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at tap time rather than the bound one, so a holder
                        // that has been moved still opens the screen it shows; setClassName with a
                        // context looks the class name up in this app's package.
                        AdManager.launch(MainActivity.this, new DelayedLaunch(MainActivity.this,
                                new Intent().setClassName(MainActivity.this, classNames[holder.getAdapterPosition()])));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });
    }
}
