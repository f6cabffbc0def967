/*
 * Lists the visible song lists from the shared playlist store in a RecyclerView, one row per list.
 * The constructor registers the adapter as the view of the store's search results list.
 * onBindViewHolder takes the list at each position and PlaylistViewHolder.bind sets its title,
 * icon and buttons by the kind of list. Button taps go to MainActivity when that is the context.
 * The drag, dismiss and edit-mode hooks are empty, and clearItems only requests a full rebind.
 */
package pms.karatube.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pms.karatube.gui.helper.DraggableRecyclerAdapter;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.karatube.utils.Colors;
import pms.karatube.utils.Preferences;
import pms.songstube.R;

public class PlaylistAdapter extends DraggableRecyclerAdapter {

    /**
     * Needed to build dialogs and to reach MainActivity on clicks.
     */
    private final Context context;

    /**
     * Shared playlist store from MainApplication. It supplies both the row count and the rows.
     */
    private final SongListManager library;

    public PlaylistAdapter(Context context) {
        this.context = context;
        library = MainApplication.getPlaylistStore();
        library.getSearchResults().setView(this);
    }

    @Override
    public int getItemCount() {
        if (library == null) {
            return 0;
        }
        // The count comes from countVisibleSongLists(false), while rows are taken from
        // getVisibleSongLists(false). Both must agree or onBindViewHolder will index past the end.
        return library.countVisibleSongLists(false);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so a row's id changes whenever the visible lists change order.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The visible lists are fetched again for every bound row.
        SongList playlist = library.getVisibleSongLists(false).get(position);
        ((PlaylistViewHolder) holder).bind(playlist, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Both view types use the same layout.
     */
    public PlaylistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void refreshItems() {
    }

    @Override
    public void clearItems() {
        // Every row is rebound; refreshItems does nothing.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position) {
        // do nothing
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // do nothing
    }

    @Override
    public void setEditMode(boolean selectionMode) {
        // do nothing
    }

    @Override
    public int getItemViewType(int position) {
        // -1 for the large theme, -2 otherwise. Holders built under one theme are never recycled
        // for the other, so bind never has to undo the larger text size.
        boolean largeTheme = Preferences.getInstance().getBoolean("key_large_theme", true);
        return largeTheme ? -1 : -2;
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The list last bound to this row. onClick acts on it.
         */
        private SongList playlist;

        private final TextView titleView;
        private final ImageView playButton;
        private final ImageView deleteButton;
        private final ImageView renameButton;
        private final ImageView shareButton;
        private final ImageView iconView;
        private final ImageView moreButton;

        PlaylistViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.text_title);
            playButton = v.findViewById(R.id.image_play_playlist);
            deleteButton = v.findViewById(R.id.image_delete_playlist);
            renameButton = v.findViewById(R.id.image_raname_playlist);
            shareButton = v.findViewById(R.id.image_share_playlist);
            iconView = v.findViewById(R.id.image_icon_playlist);
            moreButton = v.findViewById(R.id.image_more_action);
            titleView.setOnClickListener(this);
            playButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            renameButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Sets the title, the visibility of each button and the icon from the list's flags, then a
         * striped background from pos.
         */
        void bind(SongList playlist, int pos) {

            this.playlist = playlist;

            // Example: a list named "Favourites" with 12 songs shows as "Favourites (12)".
            titleView.setText(playlist.getName() + " (" + this.playlist.getSongs().size() + ")");

            // Pinned lists offer no play or more actions.
            if (playlist.isPinned()) {
                moreButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
            // Built-in lists show a kind icon and cannot be renamed or shared. Custom lists hide
            // the icon and offer rename and share.
            if (!playlist.isCustom()) {
                iconView.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
                renameButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }

            boolean largeTheme = Preferences.getInstance().getBoolean("key_large_theme", true);
            if (largeTheme) {
                titleView.setTextSize(18f);
            }

            // The first matching flag picks the icon. Queue wins over history, history over
            // favourites, favourites over pinned.
            if (playlist.isQueue()) {
                iconView.setImageResource(R.drawable.ic_tab_queue_black);
            } else if (playlist.isHistory()) {
                iconView.setImageResource(R.drawable.ic_tab_history_black);
            } else if (playlist.isFavourites()) {
                iconView.setImageResource(R.drawable.ic_song_favourite_yes);
            } else if (playlist.isPinned()) {
                iconView.setImageResource(R.drawable.ic_rec_mic_on);
            }

            // Even positions are light gray and odd ones have no background. Row 0 is gray, row 1
            // is plain.
            if (pos % 2 == 1) {
                itemView.setBackground(null);
            } else {
                itemView.setBackgroundColor(Colors.lightGray);
            }
        }

        @Override
        public void onClick(View view) {
            // Every action calls MainActivity, so clicks do nothing under any other context.
            if (!(context instanceof MainActivity)) return;
            if (view.getId() == deleteButton.getId()) { // delete playlist
                // For a built-in list the prompt says it will be emptied; for a custom list it
                // says it will be deleted. Both confirm with the same clearPlaylist call.
                int msg = !playlist.isCustom() ? R.string.confirm_empty_playlist:R.string.confirm_delete_playlist;
                new AlertDialog.Builder(context)
                        .setMessage(MainApplication.getAppResources().getString(msg, playlist.getName()))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) context).clearPlaylist(playlist, false, true);
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            } else if (view.getId() == renameButton.getId()) { // rename playlist
                ((MainActivity) context).renamePlaylist(playlist);
            } else if (view.getId() == shareButton.getId()) { // export playlist
                ((MainActivity) context).sharePlaylist(playlist);
            } else if (view.getId() == titleView.getId() ||
                    view.getId() == itemView.getId()) { // show playlist
                // Tapping the title or the row opens the list's own tab.
                playlist.getTab().select();
            } else if (view.getId() == playButton.getId()) { // play playlist
                ((MainActivity) context).playPlaylist(playlist);
            } else if (view.getId() == moreButton.getId()) { // more action
                ((MainActivity) context).showPlaylistMenu(view, playlist);
            }
        }
    }
}
