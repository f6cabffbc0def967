// Stand-in for the YouTube Android Player API fragment: this build cannot use the real
// library; it shows a black surface and hands out a StandInYouTubePlayer.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener pendingListener;
    private StandInYouTubePlayer player;

    // Hands a new player to the listener now if attached, else once the fragment attaches.
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored and initialization always succeeds here. The real fragment can
        // report onInitializationFailure.
        if (getActivity() != null) {
            deliver(listener);
        } else {
            pendingListener = listener;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deliverPending();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deliverPending();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The "video surface": a plain black frame filling its parent.
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(Color.BLACK);
        surface.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return surface;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        pendingListener = null;
        super.onDestroy();
    }

    private void deliverPending() {
        if (pendingListener != null && getActivity() != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            deliver(listener);
        }
    }

    private void deliver(YouTubePlayer.OnInitializedListener listener) {
        if (player != null) {
            player.release();
        }
        player = new StandInYouTubePlayer();
        listener.onInitializationSuccess(this, player, false);
    }
}
