// Stand-in for the Firebase Cloud Messaging service: this build cannot use the real library;
// it is a plain Service with an empty message hook.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    // Called for each incoming message; subclasses override.
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
