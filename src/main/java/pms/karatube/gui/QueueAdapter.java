/*
 * Shows the player's queue as a RecyclerView of cards, one per song of a SongList, with the song
 * playing in the YouTubePlayerActivity highlighted in the accent color. The adapter registers
 * itself as the list's view and binds rows straight from the list that getSongs() returned at
 * construction. A long press starts a drag through the DragStartListener, and each move reorders
 * the playlist; the activity's next video is rebooked when the move touches the slot after the
 * current song. Row icons play a song, book it as next, or remove it. Several handlers cast the
 * context to YouTubePlayerActivity without checking, so the adapter needs that activity as its
 * context.
 */
package pms.karatube.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pms.karatube.gui.helper.DraggableRecyclerAdapter;
import pms.karatube.gui.helper.DragStartListener;
import pms.karatube.gui.helper.ImageRequestHelper;
import pms.karatube.gui.helper.ItemTouchViewHolder;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

public class QueueAdapter extends DraggableRecyclerAdapter {

    private final Context context;
    private final SongList playlist;
    private final DragStartListener listener;
    /**
     * The playlist's own song list, taken once in the constructor; every position in the callbacks
     * indexes into it.
     */
    private final ArrayList<Song> songs;
    /**
     * Card color for rows other than the current video, resolved once from the theme in the
     * constructor.
     */
    private final int backgroundColor;

    public QueueAdapter(Context context, SongList playlist, DragStartListener listener) {
        this.context = context;
        playlist.setView(this);
        this.playlist = playlist;
        this.listener = listener;
        songs = playlist.getSongs();

        // The theme's windowBackground is used only when it resolves to a color int; when it is a
        // drawable or another resource type, value.data is not a color, so the card view's light
        // background color is used instead.
        TypedValue value = new TypedValue();
        this.context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            backgroundColor = value.data;
        } else {
            backgroundColor = this.context.getResources().getColor(R.color.cardview_light_background);
        }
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
        // Ids are positions, so a row's id changes when it moves.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        QueueViewHolder viewHolder = (QueueViewHolder) holder;
        // The holder also compares the song with the activity's current video to pick the
        // highlight.
        viewHolder.bind(songs.get(position), position);
    }

    @Override
    public void setEditMode(boolean editMode) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_player_queue, parent, false);
        return new QueueViewHolder(view);
    }

    /**
     * notifies the view that the items have changed
     */
    @Override
    public void clearItems() {
        notifyDataSetChanged();
    }

    @Override
    public void refreshItems() {

    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The current video's index is taken before the move, so the checks below compare against
        // the old order.
        Song song = playlist.getSong(fromPosition);
        int selectedPosition = songs.indexOf(((YouTubePlayerActivity) context).getCurrentVideo());
        // the current video keeps its position
        if (fromPosition == selectedPosition) {
            // Rebinding from the unchanged playlist puts the dragged current row back where it
            // was.
            clearItems();
            return;
        }
        // Removing and then inserting at toPosition gives the dragged order; moving index 1 to 3
        // in [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
        playlist.removeSong(song, false);
        playlist.insertSong(toPosition, song, false);
        notifyItemMoved(fromPosition, toPosition);

        // Example with the current video at 2: dropping a song at 3 books it as next, while moving
        // the song away from 3, or dropping one onto 2 so the current video shifts, has the
        // activity select its next video again.
        if (toPosition == (selectedPosition + 1)) {
            ((YouTubePlayerActivity) context).setNextVideo(song);
        } else if (fromPosition == (selectedPosition + 1) || fromPosition == selectedPosition
                || toPosition == selectedPosition) {
            ((YouTubePlayerActivity) context).selectNextVideo();
        }
    }

    /**
     * Card row for one queue song; it keeps the bound song so the click and drag callbacks act on
     * it.
     */
    public class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener,
            ItemTouchViewHolder {

        private final TextView titleView;
        private final ImageView youtubeView;
        private final ImageView nextView;
        private final ImageView deleteView;
        private final CardView cardView;
        private Song song;

        QueueViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_title);
            youtubeView = view.findViewById(R.id.image_youtube);
            cardView = view.findViewById(R.id.listview_queue);
            nextView = view.findViewById(R.id.image_next);
            deleteView = view.findViewById(R.id.image_delete);
            // The thumbnail, next and delete icons go to onClick; a long press on the row,
            // thumbnail or title starts a drag.
            youtubeView.setOnClickListener(this);
            nextView.setOnClickListener(this);
            deleteView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            youtubeView.setOnLongClickListener(this);
            titleView.setOnLongClickListener(this);
        }

        void bind(Song song, int position) {
            this.song = song;
            titleView.setText(song.getTitle());

            // The thumbnail is requested from YouTube's image host using the song's decrypted
            // path, with a placeholder shown until it loads.
            String thumbnailURL = "https://i.ytimg.com/vi/" + this.song.getDecryptedPath() + "/default.jpg";
            ImageRequestHelper.requestManagerFor(itemView).loadDrawable(thumbnailURL).setPlaceholderResource(R.drawable.no_thumbnail).into(youtubeView);

            // The current video gets the accent card and no delete icon, since onClick refuses to
            // remove it anyway.
            if (this.song.equals(((YouTubePlayerActivity) context).getCurrentVideo())) {
                cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                deleteView.setVisibility(View.INVISIBLE);
            } else {
                cardView.setCardBackgroundColor(backgroundColor);
                deleteView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks before the first bind have no song to act on.
            if (song == null) {
                return;
            }
            if (!(context instanceof YouTubePlayerActivity)) {
                return;
            }

            // Playing a song from the queue also has the activity select its next video again.
            if (v.getId() == youtubeView.getId()) {
                ((YouTubePlayerActivity) context).playVideo(song);
                ((YouTubePlayerActivity) context).selectNextVideo();
            } else if (v.getId() == nextView.getId()) {
                ((YouTubePlayerActivity) context).setNextVideo(song);
                // Confirms the booking with the song's title in the song_booked string.
                MainApplication.showToast(MainApplication.getAppResources().getString(R.string.song_booked, song.getTitle()));
            } else if (v.getId() == deleteView.getId()) {
                // The current video is never removed, matching its hidden delete icon.
                if (song.equals(((YouTubePlayerActivity) context).getCurrentVideo())) {
                    return;
                }
                ArrayList<Song> songs = new ArrayList<>();
                songs.add(song);
                // Removal goes through the main activity with this playlist as both source and
                // target.
                MainApplication.getMainActivity().removeSongsFromPlaylist(playlist, playlist, songs, true);

                // If the removed song was booked next, another is selected and announced, when
                // there is one.
                if (song.equals(((YouTubePlayerActivity) context).getNextVideo())) {
                    ((YouTubePlayerActivity) context).selectNextVideo();
                    if (((YouTubePlayerActivity) context).getNextVideo() != null) {
                        MainApplication.showToast(MainApplication.getAppResources().getString(R.string.song_booked,
                                ((YouTubePlayerActivity) context).getNextVideo().getTitle()));
                    }
                }
                // Rebinds the rows and refreshes the playlist view, then returns so the shared
                // rebind below does not run again.
                clearItems();
                playlist.refreshView();
                return;
            } else {
                // Clicks on any other view change nothing, so rows are not rebound.
                return;
            }
            // Rebinds every row so the accent highlight follows the current video.
            clearItems();
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click follows the drag.
            listener.onStartDrag(this);
            return true;
        }

        @Override
        public void onItemSelected() {
            // Light gray marks the card while it is dragged.
            cardView.setCardBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Moved rows are not bound again, so the normal color is restored here, as bind sets it.
            cardView.setCardBackgroundColor(this.song.equals(((YouTubePlayerActivity) context).getCurrentVideo())
                    ? ContextCompat.getColor(context, R.color.accent) : backgroundColor);
        }
    }
}
