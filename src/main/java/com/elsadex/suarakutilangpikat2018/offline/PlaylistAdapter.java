/*
 * Binds each row to the title at the same index of the playlist and highlights the row at the
 * playlist's cursor. Each RowHolder registers itself as its row's click and context-menu listener
 * and forwards the adapter position to the matching callback.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's titles, one row each, and marks the current track. A tap reports the row to
 * the click listener; a long press builds the row's context menu through the long-click listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemSelected(int index);
    }

    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows until setPlaylist supplies one.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in length and content.
        notifyDataSetChanged();
    }

    public AudioItem itemAt(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while the playlist is null, so onBindViewHolder never runs without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The current row is drawn bold and marked activated, so a background selector on the row
        // can highlight it as well.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.itemAt(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // mid-update; the listener receives the value as is.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position source as onClick, so the menu is built for the row's current
            // adapter position.
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
