/*
 * Lets a preferences screen reorder the app's song lists and choose which are expandable. The
 * constructor fills a private ArrayList with copy() of each list, in the store's sorted order.
 * Dragging a row's handle reorders that ArrayList, and checkbox clicks set the expandable flag on
 * the copies. The caller reads the result back through getPrefs.
 */
package pms.karatube.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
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
import pms.karatube.playlist.SongList;
import pms.karatube.utils.Colors;
import pms.songstube.R;

public class SonglistAdapter extends DraggableRecyclerAdapter implements ItemTouchAdapter {

    private final Context context;
    private final DragStartListener listener;
    /**
     * Copies in display order; drags reorder only this list, not the store's.
     */
    private final ArrayList<SongList> lists;

    public SonglistAdapter(Context context, DragStartListener listener) {
        this.context = context;
        this.listener = listener;
        lists = new ArrayList<>();
        ArrayList<SongList> list = MainApplication.getPlaylistStore().getSortedSongLists(true);
        for (SongList songList : list) {
            lists.add(songList.copy());
        }
    }

    @Override
    public int getItemCount() {
        if (lists == null) {
            return 0;
        } else {
            return lists.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the adapter's own list, so it reflects every move and checkbox change made so far.
     */
    public ArrayList<SongList> getPrefs() {
        return lists;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PreferenceViewHolder viewHolder = (PreferenceViewHolder) holder;
        viewHolder.bind(lists.get(position), position);
    }

    @Override
    public void setEditMode(boolean editMode) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_pref, parent, false);
        return new PreferenceViewHolder(view);
    }

    @Override
    public void clearItems() {

    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Example: [A,B,C] with A moved from 0 to 2: removing A gives [B,C], and adding at 2 gives
        // [B,C,A].
        SongList songList = lists.get(fromPosition);
        lists.remove(songList);
        lists.add(toPosition, songList);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void refreshItems() {

    }

    public class PreferenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener,
            ItemTouchViewHolder {

        private final TextView titleView;
        private final ImageView drag;
        private final CheckBox check;
        /**
         * The bound list; onClick writes the checkbox state into it.
         */
        private SongList pref = null;

        PreferenceViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_title);
            check = view.findViewById(R.id.check_song);
            drag = view.findViewById(R.id.image_drag);
            // Only the checkbox takes clicks and no long-click listener is set, so drags start
            // solely from the handle, on touch down, without a long press.
            check.setOnClickListener(this);
            drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        listener.onStartDrag(PreferenceViewHolder.this);
                    }
                    return false;
                }
            });
        }

        void bind(SongList pref, int position) {
            this.pref = pref;
            titleView.setText(pref.getName());
            // All songs, search results, the user list, and YouTube and Recordings (always a tab
            // of their own) always count as expanded, so their box is checked and locked.
            if (pref.isAllSongs() || pref.isSearchResults() || pref.isUserList() || pref.isRecent() || pref.isDownloads()) {
                check.setChecked(true);
                check.setEnabled(false);
            } else {
                // Other lists show their own expandable flag, and the user can change it.
                check.setChecked(pref.isExpandable());
                check.setEnabled(true);
            }
            // Rows alternate: even positions get light gray, odd ones no background.
            if (position % 2 == 1) {
                itemView.setBackground(null);
            } else {
                itemView.setBackgroundColor(Colors.lightGray);
            }
        }

        @Override
        public void onClick(View v) {
            // The flag is written only when the adapter is hosted by SonglistPreferenceActivity.
            if (!(context instanceof SonglistPreferenceActivity)) {
                return;
            }

            if (v.getId() == check.getId()) {
                // The checkbox has already toggled itself when the click arrives, so its new state
                // is stored.
                pref.setExpandable(check.isChecked());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // After a drag the row has no background until it is bound again.
            itemView.setBackground(null);
        }
    }
}
