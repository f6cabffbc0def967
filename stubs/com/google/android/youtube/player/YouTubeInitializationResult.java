// Stand-in for the YouTube Android Player API initialization result: this build cannot use
// the real library; it lists the outcomes and builds a plain error dialog.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED;

    // Only a missing, outdated or disabled player service can be fixed by the user.
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING
                || this == SERVICE_VERSION_UPDATE_REQUIRED
                || this == SERVICE_DISABLED;
    }

    // A dialog telling the user the player service is missing (requestCode is unused here).
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // Every value gets the same message here. The real dialog depends on the error.
        return new AlertDialog.Builder(activity)
                .setTitle("YouTube player")
                .setMessage("The YouTube player service is missing on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
