/*
 * Shows the songs of one playlist, chosen by its index in the store's sorted song lists. The index
 * is saved with the instance state. A fragment recreated without its playlist can then look it up
 * again in onCreateView and register itself with it. The list uses a SongAdapter together with an
 * ItemTouchHelper. The adapter starts drags through onStartDrag, which hands the drag to that
 * helper.
 */
package pms.karatube.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pms.karatube.gui.helper.DragStartListener;
import pms.karatube.gui.helper.ItemTouchCallback;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

/**
 * {@link Fragment} subclass showing the songs of one playlist.
 * Use the {@link SongListFragment#newInstance(int)} factory method to
 * create an instance of this fragment.
 */
public class SongListFragment extends Fragment
        implements DragStartListener {

    /**
     * Set in onCreateView. Null before that, which focusList checks.
     */
    private RecyclerView list;

    /**
     * Set by newInstance. It is null in a fragment recreated by the framework until onCreateView
     * restores it.
     */
    private SongList playlist;

    /**
     * Index into getSortedSongLists(false). newInstance and the restore path must resolve it
     * against the same ordering.
     */
    private int position;

    private void setPlaylist(SongList playlist) {
        this.playlist = playlist;
    }

    private ItemTouchHelper touchHelper = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of this fragment.
     */
    public static SongListFragment newInstance(int position) {
        SongListFragment fragment = new SongListFragment();
        // The playlist is resolved now and also registered with this fragment.
        SongList playlist = MainApplication.getPlaylistStore().getSortedSongLists(false).get(position);
        fragment.setPlaylist(playlist);
        fragment.setHasOptionsMenu(true);
        fragment.setPosition(position);
        playlist.setFragment(fragment);
        return fragment;
    }

    private SongList getPlaylist() {
        return playlist;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper exists only after onCreateView, so drags must start after the view is
        // created.
        touchHelper.startDrag(viewHolder);
    }

    public void focusList() {
        if (list != null) {
            list.requestFocus();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_songlist, container, false);
        list = v.findViewById(R.id.listview_songlist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(linearLayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        list.setHasFixedSize(true);

        // Without a playlist, the index comes from the saved "pos". With no saved state, the
        // position field's default of 0 picks the first sorted list.
        if (getPlaylist() == null) {
            if (savedInstanceState != null) {
                setPosition(savedInstanceState.getInt("pos"));
            }
            SongList playlist = MainApplication.getPlaylistStore().getSortedSongLists(false).get(getPosition());
            setPlaylist(playlist);
            playlist.setFragment(this);
        }
        SongAdapter adapter = new SongAdapter(getContext(), getPlaylist(), this);
        list.setAdapter(adapter);

        // Attach item touch handling
        ItemTouchCallback callback = new ItemTouchCallback(adapter, true, false);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(list);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated fragment find its playlist again in onCreateView.
        outState.putInt("pos", getPosition());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on each visibility change. It does nothing until the view exists.
        focusList();
    }
}
