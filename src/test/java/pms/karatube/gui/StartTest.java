/*
 * Drives a fresh install through its first launch with Robolectric: the main activity first opens
 * the tutorial with the manual flag off and holds back the song database, which loads only after
 * the tutorial's RESULT_FIRST_USER is handed back to it. The test then checks the loaded library,
 * its tabs and the drawer, and that a second launch goes straight to loading without the tutorial.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pms.karatube.AppTest;
import pms.karatube.playlist.SongListManager;
import pms.songstube.R;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTutorialThenLoadsTheShippedSongs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorial = nextStarted(main);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(tutorial.getBooleanExtra("manual", true));
        // No playlist store exists yet, because loading waits for the tutorial's result.
        assertNull(MainApplication.getPlaylistStore());

        TutorialActivity intro = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        intro.onDonePressed(null);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(intro).getResultCode());
        // The tutorial's result reaches the main activity only through this explicit call, and it
        // is what starts the load awaited next.
        shadowOf(main).receiveResult(tutorial, Activity.RESULT_FIRST_USER, null);
        waitForLoad();

        SongListManager library = MainApplication.getPlaylistStore();
        assertEquals(61, library.getSongCount());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("YouTube", tabs.getTabAt(0).getText().toString());
        assertEquals("All songs", tabs.getTabAt(1).getText().toString());
        assertEquals("Pop", tabs.getTabAt(2).getText().toString());
        // The last tab is found by counting from the end, so the test does not depend on how many
        // genre tabs sit between Pop and Recordings.
        assertEquals("Recordings", tabs.getTabAt(tabs.getTabCount() - 1).getText().toString());
        RecyclerView drawer = main.findViewById(R.id.listview_playlists);
        assertEquals(3, drawer.getAdapter().getItemCount());

        // a second start skips the tutorial
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextStarted(again));
        waitForLoad();
        assertEquals(61, MainApplication.getPlaylistStore().getSongCount());
    }
}
