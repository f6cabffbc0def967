// Stand-in YouTube player: no video is rendered; it keeps the loaded video id, the play state
// and a clock (SystemClock.uptimeMillis), and calls the listeners on the main thread.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Plays nothing: a loaded video always reports 180000 ms, and its position is the stored position
 * plus the uptime since the clock started, capped at the end. Loading finishes on a later turn of
 * the main looper, and a pause() in between cancels the automatic start. A delayed task ends
 * playback with onStopped and then onVideoEnded; pause and release drop it, and a seek while
 * playing reschedules it. Fullscreen control flags and player style are stored but change nothing
 * here.
 */
class StandInYouTubePlayer implements YouTubePlayer {
    // The stand-in has no media to measure, so every video lasts three minutes.
    static final int DURATION_MILLIS = 180000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private String videoId;
    private boolean loaded;
    private boolean loading;
    private boolean autoPlay;
    private boolean playing;
    private boolean released;
    private int positionMillis;     // position when the clock last started or stopped
    private long startedAtMillis;   // uptime when playing began
    private boolean fullscreen;
    private int fullscreenFlags;
    private PlayerStyle style = PlayerStyle.DEFAULT;

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private OnFullscreenListener fullscreenListener;

    @Override
    public void loadVideo(final String id, int startMillis) {
        if (released) {
            return;
        }
        if (id == null || id.length() == 0) {
            if (stateListener != null) {
                stateListener.onError(ErrorReason.INTERNAL_ERROR);
            }
            return;
        }
        handler.removeCallbacksAndMessages(null);
        videoId = id;
        loaded = false;
        loading = true;
        autoPlay = true;
        playing = false;
        positionMillis = clamp(startMillis);
        if (stateListener != null) {
            stateListener.onLoading();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (stateListener != null) {
                    stateListener.onLoaded(id);
                }
                if (autoPlay) {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                    startClock();
                }
            }
        });
    }

    @Override
    public void play() {
        if (released || videoId == null) {
            return;
        }
        if (loading) {
            autoPlay = true;
            return;
        }
        if (playing) {
            return;
        }
        if (positionMillis >= DURATION_MILLIS) {
            positionMillis = 0; // replay an ended video from the start
        }
        startClock();
    }

    @Override
    public void pause() {
        if (released || videoId == null) {
            return;
        }
        if (loading) {
            autoPlay = false;
            return;
        }
        if (!playing) {
            return;
        }
        positionMillis = getCurrentTimeMillis();
        playing = false;
        handler.removeCallbacks(endTask);
        if (playbackListener != null) {
            playbackListener.onPaused();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getCurrentTimeMillis() {
        if (!playing) {
            return positionMillis;
        }
        long now = positionMillis + (SystemClock.uptimeMillis() - startedAtMillis);
        return (int) Math.min(now, DURATION_MILLIS);
    }

    @Override
    public int getDurationMillis() {
        return loaded ? DURATION_MILLIS : 0;
    }

    @Override
    public void seekToMillis(int ms) {
        if (released || videoId == null) {
            return;
        }
        positionMillis = clamp(ms);
        startedAtMillis = SystemClock.uptimeMillis();
        if (playbackListener != null) {
            playbackListener.onSeekTo(positionMillis);
        }
        if (playing) {
            scheduleEnd();
        }
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(fullscreen);
        }
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
        fullscreenFlags = flags;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        this.style = style;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackListener = listener;
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void release() {
        positionMillis = getCurrentTimeMillis();
        playing = false;
        loading = false;
        released = true;
        handler.removeCallbacksAndMessages(null);
        stateListener = null;
        playbackListener = null;
        fullscreenListener = null;
    }

    private void startClock() {
        playing = true;
        startedAtMillis = SystemClock.uptimeMillis();
        if (playbackListener != null) {
            playbackListener.onPlaying();
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endTask);
        handler.postDelayed(endTask, DURATION_MILLIS - positionMillis);
    }

    // Time is up: stop at the end and report it.
    private void finish() {
        playing = false;
        positionMillis = DURATION_MILLIS;
        if (playbackListener != null) {
            playbackListener.onStopped();
        }
        if (stateListener != null) {
            stateListener.onVideoEnded();
        }
    }

    private static int clamp(int ms) {
        return Math.max(0, Math.min(ms, DURATION_MILLIS));
    }
}
