/*
 * Wraps one process-wide FirebaseAnalytics handle in a singleton: init must run before any
 * getInstance call, and later init calls are ignored. Each log method packs its values into a
 * Bundle and sends it under the given event name.
 */
package pms.karatube.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import pms.karatube.gui.MainApplication;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;

/**
 * Helper to have analytics accessible everywhere.
 * Provides a set of functions to log a few different events
 *
 */

public class Analytics {

    private final FirebaseAnalytics analytics;

    /**
     * Set only by the first init call; getInstance throws IllegalArgumentException while it is
     * null.
     */
    private static Analytics instance = null;

    private Analytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public static Analytics getInstance() {
        if (instance == null) {
            // singleton, init() has to be called first
            throw new IllegalArgumentException("No Instance");
        }
        return instance;
    }

    public static void init(FirebaseAnalytics analytics) {
        if (instance == null) {
            instance = new Analytics(analytics);
        }
    }

    public void logIntEvent(String name, int value) {
        Bundle params = new Bundle();
        params.putInt("value", value);
        analytics.logEvent(name, params);
    }

    public void logStringEvent(String name, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        analytics.logEvent(name, params);
    }

    /**
     * Sends the song's decrypted path as id and its artist. The genre is chosen in this order:
     * YOUTUBE when the song is playing, otherwise the upper-cased name of the list found by
     * getDuration() when the song is not loaded, otherwise RECORDING. When no list matches, no
     * genre is sent.
     */
    public void logSongEvent(String name, Song song) {
        Bundle params = new Bundle();
        params.putString("id", song.getDecryptedPath());
        params.putString("artist", song.getArtist());
        if (song.isPlaying()) {
            params.putString("genre", "YOUTUBE");
        } else if (!song.isLoaded()) {
            SongList list = MainApplication.getPlaylistStore().getSongList(song.getDuration());
            if (list != null) {
                params.putString("genre", list.getName().toUpperCase());
            }
        } else {
            params.putString("genre", "RECORDING");
        }
        analytics.logEvent(name, params);
    }
}
