/*
 * Gives the app one shared handle on the default SharedPreferences: init creates it, and
 * getInstance throws until init has run. Reads go straight to SharedPreferences with a caller
 * default or null. Each put opens an editor, writes one value and commits it synchronously.
 * PreferenceState holds process-wide flags kept only in memory, which other classes read and write
 * directly.
 */
package pms.karatube.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper to have preference accessible everywhere.
 * Provides a set of functions to get and store value in the shared preferences
 *
 */

public class Preferences {

    private final SharedPreferences preferences;
    /**
     * Exists only between beginEdit and commitEdit inside a put call; commitEdit sets it back to
     * null so the next write starts a fresh editor.
     */
    private SharedPreferences.Editor editor;
    private static Preferences instance = null;

    /**
     * When true, beginEdit and commitEdit return without touching the editor.
     */
    private boolean editDisabled = false;

    /**
     * Plain static fields that are never written to storage, so they return to false whenever the
     * process restarts.
     */
    public static class PreferenceState {
        public static boolean debugEnabled = false;
        public static boolean themeChanged = false;
        public static boolean closeOnAction = false;
    }

    private Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Preferences getInstance() {
        if (instance == null) {
            // singleton, init() has to be called first
            throw new IllegalArgumentException("No Instance");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
    }

    private void beginEdit() {
        if (editDisabled) {
            return;
        }
        if (editor == null) {
            editor = preferences.edit();
        }
    }

    private void commitEdit() {
        if (editDisabled) {
            return;
        }
        if (editor != null) {
            // commit writes to storage before returning, blocking the calling thread while it
            // does.
            editor.commit();
            editor = null;
        }
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        beginEdit();
        editor.putInt(key, value);
        commitEdit();
    }

    public void putBoolean(String key, boolean value) {
        beginEdit();
        editor.putBoolean(key, value);
        commitEdit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
