/*
 * Checks three side paths of the app under Robolectric: replaying the tutorial from the options
 * menu, logging a refreshed Firebase token, and the analytics event sent when a Pop song is
 * previewed. The tutorial and preview tests work on an app started by startApp, while the token
 * test builds only the service. Results are read from activity shadows, ShadowLog tags and toasts.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pms.karatube.AppTest;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.karatube.utils.TokenInstanceIDService;
import pms.songstube.R;

public class TutorialAndAnalyticsTest extends AppTest {

    @Test
    public void tutorialReplayFromTheMenuChangesNothing() {
        MainActivity main = startApp();
        SongListManager library = MainApplication.getPlaylistStore();

        shadowOf(main).clickMenuItem(R.id.action_tutorial);
        Intent intent = nextStarted(main);
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        // A replay started from the menu sets manual to true, the opposite of the first-start
        // launch.
        assertTrue(intent.getBooleanExtra("manual", false));
        TutorialActivity intro = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        intro.findViewById(R.id.skip).performClick();

        assertTrue(intro.isFinishing());
        // Skip ends the tutorial with RESULT_CANCELED, unlike the done button's RESULT_FIRST_USER
        // on first start.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitForLoad();
        // no second load of the song database
        assertSame(library, MainApplication.getPlaylistStore());
    }

    @Test
    public void tokenRefreshLogsTheToken() {
        Robolectric.buildService(TokenInstanceIDService.class).create().get().onTokenRefresh();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KTFirebaseTokenService");
        // Only the newest entry under the tag has to match, so any earlier entries logged under it
        // do not affect the check.
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(), logs.get(logs.size() - 1).msg);
    }

    @Test
    public void previewOfAPopSongLogsItsGenre() {
        // the preview's YouTube search goes to a closed local port
        prefs().edit().putString("key_youtube_root_url", "http://127.0.0.1:9/").commit();
        MainActivity main = startApp();
        // Song list 1 is used as the Pop list, the genre shown on tab 2 after YouTube and All
        // songs.
        SongList pop = MainApplication.getPlaylistStore().getSongList(1);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        RecyclerView rows = (RecyclerView) pop.getFragment().getView().findViewById(R.id.listview_songlist);
        Song song = pop.getSongs().get(0);

        // The preview logs its event with the song's decrypted path as id, then searches YouTube
        // at the closed port, which ends in the no_results toast waited for below.
        rows.getChildAt(0).findViewById(R.id.image_preview).performClick();

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertTrue(events.stream().anyMatch(e -> e.msg.equals("preview_song {artist=" + song.getArtist()
                + ", genre=POP, id=" + song.getDecryptedPath() + "}")));
        waitUntil(() -> main.getString(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()));
    }
}
