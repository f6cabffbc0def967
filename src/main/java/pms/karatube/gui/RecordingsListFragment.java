/*
 * Shows the saved recordings in a vertical RecyclerView driven by RecordingsAdapter. newInstance
 * registers the new fragment with the shared downloads list and turns on options-menu handling.
 * onCreateOptionsMenu then hides the search action while this page is shown. The list takes focus
 * whenever the visibility hint is set.
 */
package pms.karatube.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pms.karatube.playlist.SongList;
import pms.songstube.R;

/**
 * {@link Fragment} subclass showing the list of recordings.
 * Use the {@link RecordingsListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecordingsListFragment extends Fragment {

    /**
     * Set in onCreateView. Null before that, which focusList checks.
     */
    private RecyclerView list;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of this fragment.
     */
    public static RecordingsListFragment newInstance() {
        RecordingsListFragment fragment = new RecordingsListFragment();
        // The downloads list is told which fragment shows it.
        SongList playlist = MainApplication.getPlaylistStore().getDownloads();
        fragment.setHasOptionsMenu(true);
        playlist.setFragment(fragment);
        return fragment;
    }

    public void focusList() {
        if (list != null) {
            list.requestFocus();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides search, since this page has no search.
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recordingslist, container, false);
        list = v.findViewById(R.id.listview_recordingslist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(linearLayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // The list itself keeps its size when its items change.
        list.setHasFixedSize(true);
        // The adapter reads the downloads list on its own and registers itself as that list's
        // view.
        RecordingsAdapter adapter = new RecordingsAdapter(getContext());
        list.setAdapter(adapter);
        return v;

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on each visibility change. It does nothing until the view exists.
        focusList();
    }
}
