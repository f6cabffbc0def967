/*
 * Receives Firebase instance ID token refreshes and only writes the new token to the debug log;
 * the token is not stored or sent anywhere here.
 */
package pms.karatube.utils;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Called whenever the device’s firebase instanceID is refreshed.
 *
 */

public class TokenInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("KTFirebaseTokenService", "Refreshed token: " + refreshedToken);
    }
}
