/*
 * Shows a Playlist as RecyclerView rows, one per item, each filled with the item's title and
 * description. Only the playlist's current row also gets a text for the player's state. Taps and
 * long presses on a row reach the two listeners given at construction as the row's adapter
 * position. The public playlist field is read at each bind, so setPlaylist, which also notifies
 * the RecyclerView, is what makes the rows show a new list.
 */
package com.dorvarel.radioscatolicas;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, and the player's state on the current row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row, given its adapter position.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Read at every bind and count, so other code that replaces it directly must also notify the
     * adapter.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps showing rows bound from the old playlist.
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item shows as empty text, so a recycled view keeps no text from an earlier row.
        holder.titleText.setText(item != null ? item.title : "");
        holder.descriptionText.setText(item != null ? item.description : "");

        // 0 means no state text. Android resource ids are never 0, so it marks rows that are not
        // current and any player state other than the three below.
        int stateText = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                    stateText = R.string.state_preparing;
                    break;
                case Playing:
                    stateText = R.string.state_playing;
                    break;
                case Paused:
                    stateText = R.string.state_paused;
                    break;
                default:
                    break;
            }
        }
        // The else branch clears a state a recycled holder may still show from when it held the
        // current row.
        if (stateText != 0) {
            holder.stateText.setText(stateText);
        } else {
            holder.stateText.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so the RecyclerView asks for no rows to bind.
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * A tap plays the row; a long press opens the context menu that the listener fills.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;
        final TextView stateText;

        RowHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.row_title);
            descriptionText = (TextView) itemView.findViewById(R.id.row_description);
            stateText = (TextView) itemView.findViewById(R.id.row_state);
            // The listeners sit on the whole row view, so a tap or long press anywhere on it
            // counts.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it follows items that moved since
            // the bind.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
