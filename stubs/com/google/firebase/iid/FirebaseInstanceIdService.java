// Stand-in for the Firebase Instance ID service: this build cannot use the real library;
// it is a plain Service with an empty token-refresh hook.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    // Called when the token changes; subclasses override.
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
