/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into system
 * notifications whose tap opens MainActivity. The link, message, title and action entries of the
 * data payload travel to the activity as intent extras. Depending on
 * Preferences.PreferenceState.closeOnAction, the action can also end the process or be rewritten
 * before it is passed on. Messages without a notification payload are ignored.
 */
package pms.karatube.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import pms.karatube.gui.MainActivity;
import pms.songstube.R;

/**
 * Managing notifications sent through Firebase
 *
 */

public class NotificationService extends FirebaseMessagingService {

    /**
     * The body passed in becomes the notification text, and the title falls back to a string
     * resource when the payload has none. Absent data entries are null and are put into the extras
     * as null.
     */
    private void showNotification(String body, RemoteMessage remoteMessage) {
        String title = remoteMessage.getNotification().getTitle();
        String link = remoteMessage.getData().get("link");
        String msg = remoteMessage.getData().get("message");
        String messageTitle = remoteMessage.getData().get("title");
        String action = remoteMessage.getData().get("action");

        String sound = remoteMessage.getNotification().getSound();

        if (title == null) title = getString(R.string.notification_message);

        // With closeOnAction set, forceclose ends the whole process at once and no notification is
        // shown. Without it, forceclose is passed on like any other action.
        if (action != null && action.equals("forceclose")) {
            if (Preferences.PreferenceState.closeOnAction) {
                System.exit(0);
            }
        }

        // With closeOnAction set, link reaches the activity as linknoclose.
        if (action != null && action.equals("link")) {
            if (Preferences.PreferenceState.closeOnAction) {
                action = "linknoclose";
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        // nothing uses SINGLE_TOP, so a MainActivity already on top is reused rather than
        // recreated. Every other action, including none, uses CLEAR_TOP, which finishes any
        // activities above an existing MainActivity.
        if (action != null && action.equals("nothing")) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.setAction("action_click");
        intent.putExtra("link", link);
        intent.putExtra("message", msg);
        intent.putExtra("title", messageTitle);
        intent.putExtra("action", action);

        // Each notification has its own id, which is also its request code, so that its tap keeps
        // its own extras and does not reuse (and cancel) the intent of another notification.
        int notificationId = new Random().nextInt(60000);
        // FLAG_ONE_SHOT lets each pending intent be sent only once. nextInt(60000) gives 0 to
        // 59999; two notifications that draw the same value share an id, and the later one
        // replaces the earlier.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = null;
        // Only whether the payload names a sound matters: any name plays the default notification
        // tone, and none passes null to setSound.
        if (sound != null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_main_icon_notification)
                .setColor(getResources().getColor(R.color.primary_dark))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Only messages with a notification part produce anything, and the body is logged after the
     * notification is posted.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getBody(), remoteMessage);
            Log.d("songstube", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
