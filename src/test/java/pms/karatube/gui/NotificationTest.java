/*
 * Checks how a push message becomes a notification and what tapping it does. receive puts the
 * notification keys and the app's own data keys into a Bundle, wraps it in a RemoteMessage, hands
 * it to a new NotificationService, and returns the notification posted last. tap reads the intent
 * stored in the notification's PendingIntent without firing it. That intent then starts the main
 * screen fresh through startApp, or reaches a running one through newIntent on the inherited
 * controller.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pms.karatube.AppTest;
import pms.karatube.utils.NotificationService;
import pms.songstube.R;

public class NotificationTest extends AppTest {

    /**
     * Only title, sound and action vary between tests. The body, link, message and dialog title
     * are fixed, so assertions can compare against those literals.
     */
    private static Notification receive(String title, String sound, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", "Ten new songs");
        bundle.putString("gcm.notification.sound", sound);
        bundle.putString("link", "http://127.0.0.1/news");
        bundle.putString("message", "The song lists grew");
        bundle.putString("title", "News");
        bundle.putString("action", action);
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The notification posted last is taken as the one for this message.
        return posted.get(posted.size() - 1);
    }

    private static Intent tap(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent wraps, as the system would deliver
        // it on a tap.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The notification's dialog once the main screen shows it: its title and message. */
    private static String shownDialog() {
        // The dialog can appear only after the main screen has loaded and handled the intent, so
        // this polls. Only a support AlertDialog counts, so any other dialog shown first is waited
        // past.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void messageBecomesNotification() {
        // The sound "default" maps to the system's default notification ringtone URI, checked
        // below.
        Notification notification = receive("Update", "default", "link");

        assertEquals(R.drawable.ic_main_icon_notification, notification.getSmallIcon().getResId());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.primary_dark), notification.color);
        assertEquals("Update", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten new songs", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        Intent intent = tap(notification);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("action_click", intent.getAction());
        assertEquals("http://127.0.0.1/news", intent.getStringExtra("link"));
        assertEquals("link", intent.getStringExtra("action"));
    }

    @Test
    public void eachNotificationOpensWithItsOwnData() {
        receive("Update", "default", "link");
        receive("Update", "default", "nothing");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> actions = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            actions.add(tap(notification).getStringExtra("action"));
        }
        // Sorting avoids depending on the order the notification manager lists them in. Both
        // notifications must keep their own action extra rather than sharing one.
        Collections.sort(actions);
        assertEquals(Arrays.asList("link", "nothing"), actions);
    }

    @Test
    public void messageWithoutTitleOrSoundTakesTheAppsTitleAndIsSilent() {
        // A missing title falls back to the app's notification_message string. A missing sound
        // leaves the notification silent, with a null sound.
        Notification notification = receive(null, null, "nothing");

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_message),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification.sound);
    }

    @Test
    public void tapStartsTheAppThenShowsTheMessageAndOpensTheLink() {
        Intent intent = tap(receive("Update", "default", "link"));

        MainActivity main = startApp(intent);

        // The dialog shows the data fields "title" and "message", not the notification title
        // "Update".
        assertEquals("News: The song lists grew", shownDialog());
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
        // With action "link" on a cold start, the main screen opens the link in a VIEW intent and
        // then finishes.
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapWhileRunningShowsTheMessageAndKeepsTheApp() {
        MainActivity main = startApp();
        // The action "linknoclose" shows the same dialog and opens the same link, but the running
        // main screen stays open.
        Intent intent = tap(receive("Update", "default", "linknoclose"));

        mainController.newIntent(intent);

        assertEquals("News: The song lists grew", shownDialog());
        assertEquals("http://127.0.0.1/news", nextStarted(main).getDataString());
        assertFalse(main.isFinishing());
    }
}
