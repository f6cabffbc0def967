// Stand-in for the Firebase Analytics API: this build cannot use the real library;
// it logs each event with android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    // One shared instance for the whole process.
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    // Logs "name {k1=v1, k2=v2}" with the bundle keys sorted.
    public void logEvent(String name, Bundle params) {
        Map<String, Object> sorted = new TreeMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
        }
        Log.i(TAG, name + " " + sorted);
    }
}
