/*
 * Binds a Playlist to RecyclerView rows. The adapter holds the playlist reference rather than a
 * copy of its items, so the row count, titles and current-track mark are read from it at bind
 * time. setPlaylist swaps the reference and redraws every row, while a change of current track
 * inside the same playlist shows only once the rows are notified. Each TrackHolder registers
 * itself as its row's click and context-menu listener and passes the row's adapter position on.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The playlist's rows: each track's title and description, marked when it is the current track.
// A tap goes to the ItemClickListener, a long press builds the ContextMenuListener's menu for the row.
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int triggerIndex);
    }

    interface ItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
            ItemClickListener itemClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or missing description is GONE, so the row takes no space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so a row has the same layout
        // whether it is current or not.
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-dependent backgrounds mark the current row.
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            playing = row.findViewById(R.id.track_row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's
                // position is pending or the row is being removed, so the listeners must expect
                // -1.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
