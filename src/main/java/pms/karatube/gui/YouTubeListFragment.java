package pms.karatube.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pms.karatube.playlist.SongList;
import pms.songstube.R;

/**
 * {@link Fragment} subclass showing the recent list.
 * Use the {@link YouTubeListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class YouTubeListFragment extends Fragment {

    private RecyclerView list;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of this fragment.
     */
    public static YouTubeListFragment newInstance() {
        YouTubeListFragment fragment = new YouTubeListFragment();
        SongList recent = MainApplication.getPlaylistStore().getRecent();
        fragment.setHasOptionsMenu(true);
        recent.setFragment(fragment);
        return fragment;
    }

    public void focusList() {
        if (list != null) {
            list.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_youtube, container, false);
        list = v.findViewById(R.id.listview_youtubelist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(linearLayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        list.setHasFixedSize(true);
        // YoutubeAdapter takes only a context. The fragment passes it no list of its own.
        YoutubeAdapter adapter = new YoutubeAdapter(getContext());
        list.setAdapter(adapter);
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        focusList();
    }
}
