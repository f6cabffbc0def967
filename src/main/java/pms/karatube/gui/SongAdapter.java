/*
 * Lists the songs of one SongList on the main screen, binding either the whole list or, for a
 * filtered list that is not the queue, its filtered subset. Each row forwards add-to-playlist,
 * favourite, delete and preview taps to MainActivity; a tap on the row plays the song and a long
 * press opens the song menu. In select mode the rows show a checkbox instead, and each song's
 * filtered flag serves as its checked state; in that mode the queue, custom lists and favourites
 * also show a drag handle for reordering. refreshItems picks the source list again, and
 * setEditMode clears the flags when select mode ends.
 */
package pms.karatube.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pms.karatube.gui.helper.DraggableRecyclerAdapter;
import pms.karatube.gui.helper.DragStartListener;
import pms.karatube.gui.helper.ItemTouchAdapter;
import pms.karatube.gui.helper.ItemTouchViewHolder;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.karatube.utils.Colors;
import pms.karatube.utils.Preferences;
import pms.songstube.R;

/**
 * RecyclerView adapter for the songs of a song list
 * songs are dragged to set the user defined order within the playlist
 */
public class SongAdapter extends DraggableRecyclerAdapter implements ItemTouchAdapter {

    private final Context context;
    private final SongList playlist;
    private final DragStartListener listener;
    /**
     * The list the rows index into: the playlist's own song list or its filtered list, chosen in
     * the constructor and again in refreshItems.
     */
    private ArrayList<Song> songs;
    /**
     * True while rows show checkboxes; each song's filtered flag is then its checked state.
     */
    private boolean selectMode = false;

    public SongAdapter(Context context, SongList playlist, DragStartListener listener) {
        this.context = context;
        this.listener = listener;
        this.playlist = playlist;
        playlist.setView(this);
        // A filtered queue still shows all its songs; only other lists switch to the filtered
        // subset.
        this.songs = playlist.isFiltered() && !playlist.isQueue() ? playlist.getFilteredSongs() : playlist.getSongs();
        Log.i("songstube", "SongAdapter : #" + playlist.getName());
    }

    @Override
    public int getItemCount() {
        if (playlist == null) {
            return 0;
        } else {
            return songs.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * the view type depends on the large theme setting
     */
    @Override
    public int getItemViewType(int position) {
        // The same layout is inflated for both types, but separate types keep holders made under
        // one text-size setting from being recycled for the other, since the holder's constructor
        // applies the large sizes only once.
        if (Preferences.getInstance().getBoolean("key_large_theme", true)) {
            return -1;
        } else {
            return -2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SongViewHolder viewHolder = (SongViewHolder) holder;
        viewHolder.bind(songs.get(position), position);
    }

    @Override
    public void setEditMode(boolean editMode) {
        // Only a real change resets flags and rebinds the rows.
        if (this.selectMode != editMode) {
            this.selectMode = editMode;
            // Leaving select mode clears the flag on every shown song, so the next select mode
            // starts with nothing checked; songs outside a filtered subset keep their flag.
            if (!selectMode) {
                for (Song song : songs) {
                    song.setFiltered(false);
                }
            }
            clearItems();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_song, parent, false);
        return new SongViewHolder(view);
    }

    /**
     * notifies the view that the items have changed
     */
    @Override
    public void clearItems() {
        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Positions are those of the shown songs, which may be the filtered subset. The dragged song is
     * removed from the playlist and reinserted at the place of the song it is dropped on, and moved
     * the same way in the shown songs, before notifyItemMoved, so the model already holds the new
     * order when the row animates. The second argument is false for the queue and true for every
     * other list.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The song comes from the shown list, since fromPosition indexes it.
        Song song = songs.get(fromPosition);
        // The target is looked up before the removal below, so it is the index of the drop song in
        // the full list. Example: full [A,B,C,D,E], shown [A,C,E], dragging A onto C: target is 2;
        // removing A gives [B,C,D,E] and inserting at 2 gives [B,C,A,D,E], while the shown list
        // becomes [C,A,E].
        int target = songs == playlist.getSongs() ? toPosition : playlist.getSongs().indexOf(songs.get(toPosition));
        playlist.removeSong(song, !playlist.isQueue());
        playlist.insertSong(target, song, !playlist.isQueue());
        // When songs is the same object as the playlist's list, it is not moved a second time
        // here.
        if (songs != playlist.getSongs()) {
            songs.add(toPosition, songs.remove(fromPosition));
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void refreshItems() {
        // The source list is chosen again because filtering may have changed since the
        // constructor; every row is then rebound.
        this.songs = playlist.isFiltered() && !playlist.isQueue() ? playlist.getFilteredSongs() : playlist.getSongs();
        clearItems();
    }

    /**
     * Tells callers whether rows currently show checkboxes.
     */
    public boolean getSelectMode() {
        return selectMode;
    }

    /**
     * Row for one song; the icons shown depend on select mode and on the kind of list.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener,
            ItemTouchViewHolder {

        private final TextView titleView;
        private final TextView artistView;
        private final ImageView delete;
        private final ImageView playlist;
        private final ImageView favourite;
        private final ImageView drag;
        private final ImageView preview;
        private final CheckBox check;
        private Song song;

        SongViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_title);
            artistView = view.findViewById(R.id.text_artist);
            favourite = view.findViewById(R.id.image_favourite);
            playlist = view.findViewById(R.id.image_playlist);

            check = view.findViewById(R.id.check_song);
            delete = view.findViewById(R.id.image_delete_song);
            drag = view.findViewById(R.id.image_drag);
            preview = view.findViewById(R.id.image_preview);
            // The icons, the checkbox and the row itself share one onClick, which tells them apart
            // by view id.
            playlist.setOnClickListener(this);
            favourite.setOnClickListener(this);
            delete.setOnClickListener(this);
            check.setOnClickListener(this);
            preview.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // The large text sizes are set once here, not in bind; getItemViewType keeps these
            // holders apart from those made without the setting.
            if (Preferences.getInstance().getBoolean("key_large_theme", true)) {
                titleView.setTextSize(18f);
                artistView.setTextSize(14f);
            }

            // Touching the drag handle starts a drag at once, without a long press; returning
            // false leaves the touch unconsumed.
            drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        listener.onStartDrag(SongViewHolder.this);
                    }
                    return false;
                }
            });
        }

        void bind(Song song, int position) {
            this.song = song;

            // Select mode hides the action icons and shows the checkbox, checked from the song's
            // filtered flag.
            if (selectMode) {
                check.setVisibility(View.VISIBLE);
                check.setChecked(song.isFiltered());

                playlist.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                favourite.setVisibility(View.GONE);
                preview.setVisibility(View.GONE);

                // Only the queue, custom lists and favourites can be reordered, so only they show
                // the handle.
                if (SongAdapter.this.playlist.isQueue() || SongAdapter.this.playlist.isCustom() || SongAdapter.this.playlist.isFavourites()) {
                    drag.setVisibility(View.VISIBLE);
                } else {
                    drag.setVisibility(View.GONE);
                }
            } else {
                // The box is also unchecked so a recycled row carries no old state.
                check.setVisibility(View.GONE);
                check.setChecked(false);
                drag.setVisibility(View.GONE);

                // Songs can be deleted only from the queue or a custom list.
                if (SongAdapter.this.playlist.isQueue() || SongAdapter.this.playlist.isCustom()) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }

                playlist.setVisibility(View.VISIBLE);
                favourite.setVisibility(View.VISIBLE);
                preview.setVisibility(View.VISIBLE);
                // The filled icon follows isSelected(), the state the favourite click toggles by
                // adding to or removing from favourites.
                if (song.isSelected()) {
                    favourite.setImageResource(R.drawable.ic_song_favourite_yes);
                } else {
                    favourite.setImageResource(R.drawable.ic_song_favourite_no);
                }
            }
            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());
            // Rows alternate: even positions (0, 2, ...) get light gray, odd ones no background.
            if (position % 2 == 1) {
                itemView.setBackground(null);
            } else {
                itemView.setBackgroundColor(Colors.lightGray);
            }
        }

        @Override
        public void onClick(View v) {
            // The actions need MainActivity; in any other context clicks do nothing.
            if (!(context instanceof MainActivity)) {
                return;
            }
            if (selectMode) {
                // The box is set from the flag before the flag flips, so a tap on the row toggles
                // the box, and a tap on the box itself, which has already toggled, leaves it in
                // that state.
                check.setChecked(!song.isFiltered());
                song.setFiltered(!song.isFiltered());
                return;
            }

            // Each branch wraps the single song in a list, which the MainActivity methods take.
            ArrayList<Song> songs;
            if (v.getId() == playlist.getId()) {
                songs = new ArrayList<>();
                songs.add(song);
                ((MainActivity) context).showAddToPlaylistMenu(v, songs);
            } else if (v.getId() == favourite.getId()) {
                songs = new ArrayList<>();
                songs.add(song);
                // Adds the song to favourites when isSelected() is false and removes it otherwise,
                // with this list passed as the source.
                if (!song.isSelected()) {
                    ((MainActivity) context).addSongsToPlaylist(SongAdapter.this.playlist, MainApplication.getPlaylistStore().getFavourites(),
                            songs, true);
                } else {
                    ((MainActivity) context).removeSongsFromPlaylist(SongAdapter.this.playlist, MainApplication.getPlaylistStore().getFavourites(),
                            songs, true);
                }
            } else if (v.getId() == delete.getId()) {
                // Repeats the list-kind check from bind, so delete never acts on other lists.
                if (SongAdapter.this.playlist.isQueue() || SongAdapter.this.playlist.isCustom()) {
                    songs = new ArrayList<>();
                    songs.add(song);
                    ((MainActivity) SongAdapter.this.context).removeSongsFromPlaylist(SongAdapter.this.playlist,
                            SongAdapter.this.playlist, songs, true);
                }
            } else if (v.getId() == preview.getId()) {
                ((MainActivity) context).playSongWithTerms(SongAdapter.this.playlist, song, true);
            } else if (v.getId() == itemView.getId()) {
                ((MainActivity) context).playSongWithTerms(SongAdapter.this.playlist, song, false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ((MainActivity) context).showSongMenu(v, SongAdapter.this.playlist, song);
            // Returning true consumes the press, so no click follows the song menu.
            return true;
        }

        @Override
        public void onItemSelected() {
            // Light gray marks the row while it is dragged.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // The background is cleared whatever the position, so the gray stripe returns only
            // when the row is bound again.
            itemView.setBackground(null);
        }
    }
}
