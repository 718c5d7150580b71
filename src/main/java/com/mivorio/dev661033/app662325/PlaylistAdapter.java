/*
 * Rows are bound from the playlist held in the playlist field. The current row's title is passed
 * through a format string picked from playlist.playbackState. Each RowHolder forwards clicks and
 * context-menu creation to the screen using its adapter position. The long-press menu first takes
 * the screen's entries, then, unless rowActions is false, the adapter's own playback entries and,
 * for a downloadable item, its cache entries. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev661033.app662325;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per playlist item with its title and description.
 * The current track's title carries a mark of the playlist's play state. A tap and a long press
 * on a row go to the screen's two listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of the tapped row, which can be RecyclerView.NO_POSITION if the
     * row is no longer bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen add its own menu entries for the pressed row before the adapter adds the row
     * actions.
     */
    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: the count is then 0 and getItem returns null, so no row is ever bound.
     */
    private Playlist playlist;
    /** Whether the long-press menu offers the row actions; only the screens that handle them leave it on. */
    boolean rowActions = true;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged redraws every row, because the old and new playlists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null for a null playlist or for any index that isValidIndex rejects.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here, because a null playlist gives a count of 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        // Only the current row gets a mark; a state other than the three below leaves mark at 0
        // and the plain title.
        if (playlist.isCurrentIndex(position)) {
            int mark = 0;
            switch (playlist.playbackState) {
                case Preparing:
                    mark = R.string.row_mark_preparing;
                    break;
                case Playing:
                    mark = R.string.row_mark_playing;
                    break;
                case Paused:
                    mark = R.string.row_mark_paused;
                    break;
                default:
                    break;
            }
            if (mark != 0) {
                // The mark resource is a format string that takes the title as its argument.
                title = holder.itemView.getContext().getString(mark, title);
            }
        }
        holder.title.setText(title);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added before the adapter's, so they come first in the menu.
            menuListener.onCreateItemMenu(menu, position);
            // The row's own actions, which the screens handle by these groups in onContextItemSelected.
            AudioItem item = getItem(position);
            if (!rowActions) {
                return;
            }
            // Cache entries appear only for an item that reports isDownloadable; each entry's item
            // id is the row position.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.row_action_download_and_play);
                menu.add(12, position, 0, R.string.row_action_download);
                menu.add(13, position, 0, R.string.row_action_cancel_download);
                menu.add(19, position, 0, R.string.row_action_remove_from_cache);
            }
            // The playback entries are added for every row, downloadable or not.
            menu.add(15, position, 0, R.string.row_action_play);
            menu.add(16, position, 0, R.string.row_action_pause);
            menu.add(17, position, 0, R.string.row_action_stop);
            menu.add(18, position, 0, R.string.row_action_restart);
        }
    }
}
