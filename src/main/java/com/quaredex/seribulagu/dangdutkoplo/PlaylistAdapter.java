/*
 * Binds a Playlist to a RecyclerView and passes row taps and context-menu requests back as adapter
 * positions. Counts and rows are read from the playlist on each call, so the adapter holds no copy
 * of the tracks, and setPlaylist redraws every row after a swap. Each RowHolder registers itself
 * as the row's click and context-menu listener when it is created, then forwards to whichever of
 * the two caller listeners is set.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given row layout: the track's title
 * (R.id.title) and, on the current track only, a marker (R.id.current_indicator).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list is empty; not final so setPlaylist can replace it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole new playlist gives no item-level change information, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * @return the AudioItem at the position, or null
     */
    public Object getItem(int position) {
        // Returns null both when there is no playlist and when the playlist has no item there.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so onBindViewHolder is never asked for a row then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only reached for positions under getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up on every row.
        holder.currentIndicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View currentIndicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            currentIndicator = row.findViewById(R.id.current_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the holder's place in the data is unknown, for example
            // between notifyDataSetChanged and the next layout; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The context menu is left empty when no listener is set or the position is unknown.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
