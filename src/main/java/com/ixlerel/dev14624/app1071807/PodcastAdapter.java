package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast screen: one for each track of its playlist, showing the track's title and its state in
 * the audio cache (playing, paused, downloading, downloaded, ...) with the saved position; the playlist's current
 * track stands out. A tap and a row's context menu go to the screen.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.RowHolder> {

    private final Context context;
    private final AudioListAdapter.OnItemClickListener clickListener;
    private final AudioListAdapter.OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PodcastAdapter(Context context, AudioListAdapter.OnItemClickListener clickListener,
            AudioListAdapter.OnItemContextMenuListener contextMenuListener, Playlist playlist,
            AudioCacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their state from; null shows no state. */
    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String status = "";
        if (cacheController != null) {
            status = cacheController.getItemState(item.uri).getLabel(context);
            int progress = cacheController.getItemProgress(item.uri);
            if (progress > 0) {
                status += (status.length() > 0 ? " " : "") + TimeFormatter.formatPosition(progress);
            }
        }
        holder.status.setText(status);
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
