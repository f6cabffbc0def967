/*
 * Lists the recordings in the shared downloads list and handles their actions. The constructor
 * registers the adapter as that list's view, and each row is bound from getSong(position). In
 * selection mode rows show a checkbox, and each song's filtered flag marks it as selected. Leaving
 * selection mode clears every flag and rebinds all rows. Delete, share, rename and play are sent
 * to MainActivity or ShareUtils.
 */
package pms.karatube.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pms.karatube.gui.helper.DraggableRecyclerAdapter;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongListManager;
import pms.karatube.utils.Colors;
import pms.karatube.utils.Preferences;
import pms.karatube.utils.ShareUtils;
import pms.songstube.R;

public class RecordingsAdapter extends DraggableRecyclerAdapter {

    /**
     * Used for the duration string, dialogs and calls into MainActivity.
     */
    private final Context context;

    /**
     * Shared playlist store. Only its downloads list is read here.
     */
    private final SongListManager library;

    /**
     * When true, rows show checkboxes and clicks toggle selection instead of running actions.
     */
    private boolean selectionMode = false;

    public RecordingsAdapter(Context context) {
        this.context = context;
        library = MainApplication.getPlaylistStore();
        library.getDownloads().setView(this);
    }

    @Override
    public int getItemCount() {
        if (library == null) {
            return 0;
        }
        // One row per song in the downloads list.
        return library.getDownloads().getSongCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change when a recording is removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recordings saved by AudioPlayerDialog keep the save time in notes, the duration in
        // milliseconds in position and the file path in album.
        Song song = library.getDownloads().getSong(position);
        ((RecordingViewHolder) holder).bind(song, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_recordings, parent, false);
        return new RecordingViewHolder(view);
    }

    @Override
    public void refreshItems() {
    }

    @Override
    public void clearItems() {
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
        // Nothing happens when the mode does not change. A change always rebinds every row through
        // clearItems.
        if (this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            // On leaving selection mode, all selection flags are reset so no song stays marked.
            if (!this.selectionMode) {
                for (Song s:library.getDownloads().getSongs()) {
                    s.setFiltered(false);
                }
            }
            clearItems();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Same theme split as the playlist rows, so large-text holders are not recycled under the
        // normal theme.
        boolean largeTheme = Preferences.getInstance().getBoolean("key_large_theme", true);
        return largeTheme ? -1 : -2;
    }

    class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The recording last bound to this row. onClick reads and flips it.
         */
        private Song song;

        private final TextView titleView;
        private final TextView artistView;
        private final TextView infoView;
        private final CheckBox checkBox;
        private final ImageView deleteButton;
        private final ImageView shareButton;
        private final ImageView renameButton;

        RecordingViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.text_title);
            artistView = v.findViewById(R.id.text_artist);
            infoView = v.findViewById(R.id.text_info);
            checkBox = v.findViewById(R.id.check_song);
            deleteButton = v.findViewById(R.id.image_delete_song);
            shareButton = v.findViewById(R.id.image_share_song);
            renameButton = v.findViewById(R.id.image_rename_record);
            checkBox.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            renameButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Same math as the player dialog. Minutes wrap at 60, so 3,725,000 ms shows as 2 and 5.
         */
        private String formatDuration(int milliSeconds) {
            int totalSecs = milliSeconds / 1000;
            int totalMins = totalSecs / 60;
            int secsIn   = totalSecs % 60;
            int minsIn   = totalMins % 60;
            return context.getResources().getString(R.string.seekbar_formattedtime, minsIn, secsIn);
        }

        void bind(Song song, int pos) {

            this.song = song;

            // Selection mode shows only the checkbox, checked from the song's flag. Normal mode
            // hides and unchecks it and shows the three action buttons.
            if (selectionMode) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(song.isFiltered());
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
                deleteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
            }

            boolean largeTheme = Preferences.getInstance().getBoolean("key_large_theme", true);
            if (largeTheme) {
                titleView.setTextSize(18f);
                artistView.setTextSize(14f);
                infoView.setTextSize(14f);
            }

            // Even positions are light gray and odd ones plain, matching the playlist rows.
            if (pos % 2 == 1) {
                itemView.setBackground(null);
            } else {
                itemView.setBackgroundColor(Colors.lightGray);
            }

            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());

            // The save time from the notes, then " / ", then the duration held in position.
            String details = song.getNotes() + " / " + formatDuration(song.getPosition());

            infoView.setText(details);

        }

        @Override
        public void onClick(View view) {
            if (!(context instanceof MainActivity)) return;
            // In selection mode any tap, on the row or on the checkbox, flips the flag. The
            // checkbox is set from the flag, not from its own toggle, so both always match.
            if (selectionMode) {
                checkBox.setChecked(!song.isFiltered());
                song.setFiltered(!song.isFiltered());
            } else {
                if (view.getId() == deleteButton.getId()) { // delete song
                    new AlertDialog.Builder(context)
                            .setMessage(MainApplication.getAppResources().getString(R.string.confirm_delete_playlist, song.getTitle()))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The single recording is wrapped in a list and removed from
                                    // the downloads list, which is passed as both arguments.
                                    ArrayList<Song> songs = new ArrayList<>();
                                    songs.add(song);
                                    ((MainActivity) context).removeSongsFromPlaylist(
                                            library.getDownloads(),
                                            library.getDownloads(),
                                            songs, true);
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                } else if (view.getId() == shareButton.getId()) { // share song
                    // The album of a downloads entry holds the recording's file path.
                    ShareUtils.shareFile(context, song.getAlbum());
                } else if (view.getId() == renameButton.getId()) { // rename
                    ((MainActivity) context).renameSong(song);
                } else if (view.getId() == itemView.getId()) { // play recording
                    ((MainActivity) context).playRecording(song);
                }
            }
        }
    }
}
