/*
 * Shows the YouTube search results held in the store's recent list, reading each row by position
 * from that list rather than keeping its own copy. Row icons for add-to-playlist, favourite and
 * preview, a tap on the row to play and a long press for the menu are all forwarded to
 * MainActivity with the recent list as the source. In select mode a checkbox replaces the icons
 * and each song's filtered flag is its checked state. Binding the last row of at least 25 results
 * starts another YouTubeSearchTask. Rows cannot be reordered.
 */
package pms.karatube.gui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pms.karatube.gui.helper.DraggableRecyclerAdapter;
import pms.karatube.gui.helper.ImageRequestHelper;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.karatube.utils.Colors;
import pms.karatube.utils.Preferences;
import pms.karatube.utils.YouTubeSearchTask;
import pms.songstube.R;

/**
 * recyclerview adapter for youtube search results
 */
public class YoutubeAdapter extends DraggableRecyclerAdapter {

    private final Context context;
    /**
     * The playlist store; rows come from its recent list each time they are counted or bound.
     */
    private final SongListManager appState;
    /**
     * True while rows show checkboxes instead of action icons.
     */
    private boolean selectMode = false;

    public YoutubeAdapter(Context context) {
        this.context = context;
        appState = MainApplication.getPlaylistStore();
        appState.getRecent().setView(this);
    }

    @Override
    public int getItemCount() {
        if (appState == null) {
            return 0;
        } else {
            // The count is read from the recent list on every call, so results added by a search
            // appear once the view is notified.
            return appState.getRecent().getSongCount();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setEditMode(boolean editMode) {
        // Only a real change resets flags and rebinds; leaving select mode clears every result's
        // flag so nothing stays checked.
        if (selectMode != editMode) {
            selectMode = editMode;
            if (!selectMode) {
                for (Song song : appState.getRecent().getSongs()) {
                    song.setFiltered(false);
                }
            }
            clearItems();
        }
    }

    /**
     * the view type depends on the large theme setting
     */
    @Override
    public int getItemViewType(int position) {
        // The same layout is used for both types, but separate types keep holders apart by
        // text-size setting, since bind enlarges the title and never shrinks it back.
        if (Preferences.getInstance().getBoolean("key_large_theme", true)) {
            return -1;
        } else {
            return -2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        YoutubeViewHolder viewHolder = (YoutubeViewHolder) holder;
        viewHolder.bind(appState.getRecent().getSong(position), position);

        // the last item is shown: load further results
        if (position >= getItemCount() - 1 && getItemCount() >= 25) {
            // Example: with 25 results, binding position 24 passes both tests (24 >= 24 and 25 >=
            // 25); with 10 results no search starts.
            if (context instanceof MainActivity) {
                // YouTubeSearchTask takes the MainActivity, so in other contexts no more results
                // are loaded.
                new YouTubeSearchTask((MainActivity) context).startSearch(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_youtube, parent, false);
        return new YoutubeViewHolder(view);
    }

    /**
     * notifies the view that the items have changed
     */
    @Override
    public void clearItems() {
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void refreshItems() {

    }

    /**
     * ViewHolder for a song within the list view
     */
    class YoutubeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final TextView titleView;
        private final ImageView youtubeView;
        private final ImageView favouriteView;
        private final ImageView playlistView;
        private final ImageView previewView;
        private final CheckBox checkBox;
        /**
         * The song bound last; clicks act on it.
         */
        private Song song;

        YoutubeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_title);
            favouriteView = view.findViewById(R.id.image_favourite);
            playlistView = view.findViewById(R.id.image_playlist);
            checkBox = view.findViewById(R.id.check_song);
            youtubeView = view.findViewById(R.id.image_youtube);
            previewView = view.findViewById(R.id.image_preview);
            // The icons, the checkbox and the row share one onClick, which tells them apart by
            // view id.
            playlistView.setOnClickListener(this);
            favouriteView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            previewView.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(Song song, int position) {
            this.song = song;
            // Thumbnails are shown unless the key_show_thumbnail setting is off.
            boolean showThumbnails = Preferences.getInstance().getBoolean("key_show_thumbnail", true);
            youtubeView.setVisibility(showThumbnails ? View.VISIBLE : View.GONE);

            // Select mode hides the action icons and shows the checkbox, checked from the song's
            // filtered flag.
            if (selectMode) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(song.isFiltered());
                playlistView.setVisibility(View.GONE);
                favouriteView.setVisibility(View.GONE);
                previewView.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                // The box is also unchecked so a recycled row shows no stale check.
                checkBox.setChecked(false);
                playlistView.setVisibility(View.VISIBLE);
                favouriteView.setVisibility(View.VISIBLE);
                previewView.setVisibility(View.VISIBLE);
                // The filled favourite icon follows isSelected(), the state the favourite click
                // toggles.
                if (song.isSelected()) {
                    favouriteView.setImageResource(R.drawable.ic_song_favourite_yes);
                } else {
                    favouriteView.setImageResource(R.drawable.ic_song_favourite_no);
                }
            }

            // The larger title is applied only under the large theme setting.
            if (Preferences.getInstance().getBoolean("key_large_theme", true)) {
                titleView.setTextSize(18f);
            }
            titleView.setText(song.getTitle());
            // Rows alternate: even positions get light gray, odd ones no background.
            if (position % 2 == 1) {
                itemView.setBackground(null);
            } else {
                itemView.setBackgroundColor(Colors.lightGray);
            }

            // The thumbnail is requested from YouTube's image host using the song's decrypted
            // path, with a placeholder until it loads.
            String thumbnailURL = "https://i.ytimg.com/vi/" + this.song.getDecryptedPath() + "/default.jpg";
            ImageRequestHelper.requestManagerFor(itemView).loadDrawable(thumbnailURL).setPlaceholderResource(R.drawable.no_thumbnail).into(youtubeView);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing unless the context is MainActivity.
            if (!(context instanceof MainActivity)) {
                return;
            }
            SongList recent = appState.getRecent();
            if (selectMode) {
                // The box is set from the flag before the flag flips, so tapping the row toggles
                // the box, and tapping the box, which has already toggled, keeps it as it is.
                checkBox.setChecked(!song.isFiltered());
                song.setFiltered(!song.isFiltered());
                return;
            }

            ArrayList<Song> songs;
            if (v.getId() == playlistView.getId()) {
                songs = new ArrayList<>();
                songs.add(song);
                ((MainActivity) context).showAddToPlaylistMenu(v, songs);
            } else if (v.getId() == favouriteView.getId()) {
                songs = new ArrayList<>();
                songs.add(song);
                // Adds the result to favourites when isSelected() is false and removes it
                // otherwise, with the recent list as the source.
                if (!song.isSelected()) {
                    ((MainActivity) context).addSongsToPlaylist(recent, MainApplication.getPlaylistStore().getFavourites(),
                            songs, true);
                } else {
                    ((MainActivity) context).removeSongsFromPlaylist(recent, MainApplication.getPlaylistStore().getFavourites(),
                            songs, true);
                }
            } else if (v.getId() == previewView.getId()) {
                ((MainActivity) context).playSongWithTerms(recent, song, true);
            } else if (v.getId() == itemView.getId()) {
                ((MainActivity) context).playSongWithTerms(recent, song, false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ((MainActivity) context).showSongMenu(v, appState.getRecent(), song);
            // Returning true consumes the press, so no click follows the song menu.
            return true;
        }
    }
}
