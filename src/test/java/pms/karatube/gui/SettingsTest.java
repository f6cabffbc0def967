/*
 * Tests the settings screen and the song-list order screen opened from it, checking their effect
 * on the main activity's tabs, its rows and the `songlists` file. Each activity is built with
 * Robolectric from the intent the previous one fired. The main activity is paused and resumed
 * where a change takes effect only on resume. One test searches against a local YouTube stub
 * server on a free port, stopped after each test. Preference rows are reached by scrolling the
 * settings ListView to them, and song-list rows are reordered with synthetic drags on their
 * handles.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.YouTubeSearchServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pms.karatube.AppTest;
import pms.karatube.gui.helper.SeekBarPreference;
import pms.songstube.R;

public class SettingsTest extends AppTest {

    private YouTubeSearchServer youtube;

    @After
    public void stopServer() {
        if (youtube != null) {
            youtube.stop();
        }
    }

    @Test
    public void settingsShapeTheYouTubeSearch() throws Exception {
        // Port 0 lets the server pick a free port. getPort reads it back, and it is stored as the
        // root URL before startApp so the app's searches go to the stub.
        youtube = YouTubeSearchServer.start(0, new File("stubs/localserver/data/youtube"));
        prefs().edit().putString("key_youtube_root_url", "http://127.0.0.1:" + youtube.getPort() + "/").commit();
        MainActivity main = startApp();
        PreferenceFragment settings = openSettings(main);
        for (String key : new String[] {"key_custom_link", "key_play_fullscreen", "key_auto_next",
                "key_autorotate_player", "key_songlist_order"}) {
            // The key is the assertion message, so a failure names the missing preference.
            assertTrue(key, settings.findPreference(key) != null);
        }
        PreferenceGroup record = (PreferenceGroup) settings.findPreference("key_record_preference");
        // The recording group holds exactly two preferences, the first a seek bar, and both start
        // disabled.
        assertEquals(2, record.getPreferenceCount());
        assertTrue(record.getPreference(0) instanceof SeekBarPreference);
        assertFalse(record.getPreference(0).isEnabled());
        assertFalse(record.getPreference(1).isEnabled());

        // the user types new keywords and turns the thumbnails off
        clickPreference(settings, "key_karaoke_keywords");
        ((EditTextPreference) settings.findPreference("key_karaoke_keywords")).getEditText().setText("instrumental backing");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("instrumental backing", settings.findPreference("key_karaoke_keywords").getSummary());
        // Clicking a check box preference toggles it off; the row's image_youtube being GONE later
        // confirms it.
        clickPreference(settings, "key_show_thumbnail");
        settings.getActivity().finish();

        // searching the YouTube tab finds the backing track only through the keywords
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        main.findViewById(R.id.action_search).performClick();
        ShadowLooper.idleMainLooper();
        // Passing true submits the query. The search then runs over HTTP against the stub, so
        // waitUntil polls until the recent list has a song and the result list shows titles.
        firstOf(main.getWindow().getDecorView(), SearchView.class).setQuery("shenandoah", true);
        waitUntil(() -> !MainApplication.getPlaylistStore().getRecent().getSongs().isEmpty()
                && !findAll(main.findViewById(R.id.listview_youtubelist), R.id.text_title).isEmpty());
        View row = ((RecyclerView) main.findViewById(R.id.listview_youtubelist)).getChildAt(0);
        assertEquals("Shenandoah - Instrumental Backing Track",
                ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.image_youtube).getVisibility());
    }

    @Test
    public void largeThemeOffRebindsRowsOnResume() {
        MainActivity main = startApp();
        // The title size with the large theme, which is on by default: 18 sp converted with
        // scaledDensity. Turning it off expects 16 sp, so at scaledDensity 1 that is 18 px against
        // 16 px.
        float large = 18 * main.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(large, firstSongTitle(main).getTextSize(), 0.01);

        PreferenceFragment settings = openSettings(main);
        clickPreference(settings, "key_large_theme");
        assertFalse(prefs().getBoolean("key_large_theme", true));
        settings.getActivity().finish();
        // The setting is applied only on resume, which rebinds the visible rows.
        mainController.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(16 * main.getResources().getDisplayMetrics().scaledDensity, firstSongTitle(main).getTextSize(), 0.01);
    }

    @Test
    @Config(qualifiers = "h1500dp") // every list row on the screen: a drag near an edge scrolls for ever
    public void reorderAndTickThenOkRebuildsTheTabsAndSavesThem() throws Exception {
        MainActivity main = startApp();
        SonglistPreferenceActivity order = openSonglistOrder(main);
        RecyclerView rows = order.findViewById(R.id.listview_songlist);

        // Dragging Pop onto Rock's place puts Rock above Pop, and clicking Folk's box unticks it,
        // so Folk has no tab.
        drag(rows, rowOf(rows, "Pop"), rowOf(rows, "Rock"));
        ((CheckBox) rowOf(rows, "Folk").findViewById(R.id.check_song)).performClick();
        order.findViewById(R.id.button_ok).performClick();

        assertTrue(order.isFinishing());
        List<String> expected = Arrays.asList("YouTube", "All songs", "Rock", "Pop", "Children", "Queue", "History",
                "Favourites", "Recordings");
        assertEquals(expected, tabNames(main));
        // the order is kept in the `songlists` file: a new start shows it again
        assertTrue(songlistsFile().contains("Rock|2|true\r\nPop|1|true\r\nFolk|3|false\r\n"));
        // A second startApp reads the file again and must build the same tabs.
        assertEquals(expected, tabNames(startApp()));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void anOrderWithQueueAndACustomListOnTopIsKeptOnRestart() {
        MainActivity main = startApp();
        // The custom list exists before the order screen opens, so it has a row to drag.
        MainApplication.getPlaylistStore().createSongList("Road Trip");
        SonglistPreferenceActivity order = openSonglistOrder(main);
        RecyclerView rows = order.findViewById(R.id.listview_songlist);

        // below All songs first, then All songs below them both
        drag(rows, rowOf(rows, "Queue"), rowOf(rows, "Pop"));
        // Road Trip is dropped on Queue's new place, then All songs on Queue's, so the three end
        // up in the order the expected list shows.
        drag(rows, rowOf(rows, "Road Trip"), rowOf(rows, "Queue"));
        drag(rows, rowOf(rows, "All songs"), rowOf(rows, "Queue"));
        order.findViewById(R.id.button_ok).performClick();

        // YouTube stays first and Recordings last whatever the drags do.
        List<String> expected = Arrays.asList("YouTube", "Road Trip", "Queue", "All songs", "Pop", "Rock", "Folk",
                "Children", "History", "Favourites", "Recordings");
        assertEquals(expected, tabNames(main));
        assertEquals(expected, tabNames(startApp()));
    }

    @Test
    public void aNewCustomListsTabComesAfterFavourites() {
        MainActivity main = startApp();
        // The row's playlist icon opens a menu whose new-playlist entry asks for a name, so the
        // song lands in a new list whose tab goes after Favourites.
        row(showTab(main, "Pop"), 0).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("New playlist…");
        answerDialog("Road Trip");
        assertEquals(Arrays.asList("YouTube", "All songs", "Pop", "Rock", "Folk", "Children", "Queue", "History",
                "Favourites", "Road Trip", "Recordings"), tabNames(main));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void tickingEveryBoxLeavesEachListOneTabAndTheDrawerWhole() {
        MainActivity main = startApp();
        SonglistPreferenceActivity order = openSonglistOrder(main);
        RecyclerView rows = order.findViewById(R.id.listview_songlist);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox check = (CheckBox) rows.getChildAt(i).findViewById(R.id.check_song);
            // Only enabled, unticked boxes are clicked; clicking a ticked one would untick it.
            if (check.isEnabled() && !check.isChecked()) {
                check.performClick();
            }
        }
        order.findViewById(R.id.button_ok).performClick();

        List<String> tabs = tabNames(main);
        // No tab name may appear twice once every list is ticked.
        assertEquals(tabs.size(), new HashSet<>(tabs).size());
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer is open as soon as the looper is idle.
        drawerLayout.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        RecyclerView drawer = main.findViewById(R.id.listview_playlists);
        // Every adapter item must have a laid-out row; the tall screen makes room for all of them.
        assertEquals(drawer.getAdapter().getItemCount(), drawer.getChildCount());
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        MainActivity main = startApp();
        List<String> tabs = tabNames(main);
        String saved = songlistsFile();
        SonglistPreferenceActivity order = openSonglistOrder(main);
        RecyclerView rows = order.findViewById(R.id.listview_songlist);

        ((CheckBox) rowOf(rows, "Pop").findViewById(R.id.check_song)).performClick();
        // After Pop is unticked, cancel must leave list 1 expandable and keep both the tabs and
        // the file byte for byte.
        order.findViewById(R.id.button_cancel).performClick();

        assertTrue(order.isFinishing());
        assertTrue(MainApplication.getPlaylistStore().getSongList(1).isExpandable());
        assertEquals(tabs, tabNames(main));
        assertEquals(saved, songlistsFile());
    }

    @Test
    public void resetRestoresTheGenresOrderWithCustomListsAfter() throws Exception {
        // a stored order: a custom list first, Rock before Pop, Folk not a tab
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The files directory may not exist before the app first starts; mkdirs does nothing if it
        // does.
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "songlists"))) {
            // The stored order puts Party first and Rock before Pop; Folk and My songs are stored
            // false, so neither gets a tab at start.
            writer.write("Party|10001|true\r\nRock|2|true\r\nAll songs|0|true\r\nPop|1|true\r\nFolk|3|false\r\n"
                    + "Children|4|true\r\nQueue|1002|true\r\nHistory|1003|true\r\nFavourites|1004|true\r\n"
                    + "My songs|9999|false\r\n");
        }
        MainActivity main = startApp();
        assertEquals(Arrays.asList("YouTube", "Party", "Rock", "All songs", "Pop", "Children", "Queue", "History",
                "Favourites", "Recordings"), tabNames(main));

        PreferenceFragment settings = openSettings(main);
        // The reset button sits inside the order preference's own row, so the row is scrolled into
        // view and the button clicked directly.
        View reset = preferenceRow(settings, "key_songlist_order").findViewById(R.id.button_reset_songlits);
        reset.performClick();
        assertEquals(main.getString(R.string.songlist_reset), ShadowToast.getTextOfLatestToast());
        settings.getActivity().finish();
        // The reset order is applied on resume: the genres return to their order, Folk gets its
        // tab back, and Party moves after Favourites.
        mainController.pause().resume();

        List<String> expected = Arrays.asList("YouTube", "All songs", "Pop", "Rock", "Folk", "Children", "Queue",
                "History", "Favourites", "Party", "Recordings");
        assertEquals(expected, tabNames(main));
        assertEquals(expected, tabNames(startApp()));
    }

    /**
     * Clicks the settings menu item and checks the fired intent targets SettingsActivity. It
     * builds that activity and returns the preference fragment it places in android.R.id.content.
     */
    private PreferenceFragment openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private SonglistPreferenceActivity openSonglistOrder(MainActivity main) {
        PreferenceFragment settings = openSettings(main);
        // The order screen is opened by a button inside the preference row, not by clicking the
        // preference.
        preferenceRow(settings, "key_songlist_order").findViewById(R.id.button_pref_songlits).performClick();
        Intent intent = nextStarted(settings.getActivity());
        assertEquals(SonglistPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        SonglistPreferenceActivity order = Robolectric.buildActivity(SonglistPreferenceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return order;
    }

    /** Scrolls the settings list to the preference's row and returns the row. */
    private static View preferenceRow(PreferenceFragment settings, String key) {
        // The adapter's items are the Preference objects themselves, so identity finds the
        // position. setSelection scrolls there, and because a ListView holds only visible rows,
        // the child index is the position minus the first visible one. fail throws, so the
        // trailing return is never reached.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        fail("no row for " + key);
        return null;
    }

    private static void clickPreference(PreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        View row = preferenceRow(settings, key);
        int position = list.getPositionForView(row);
        // An item click with the adapter's position and id is what a tap on the row does, so the
        // preference handles it as a user click.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches only the rows currently laid out, which is why the tests that need every row use a
     * tall screen.
     */
    private static View rowOf(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text_title)).getText().toString())) {
                return row;
            }
        }
        fail("no row " + name);
        return null;
    }

    /** Drags a row by its handle onto the place of another row, as a finger does. */
    private static void drag(RecyclerView rows, View row, View onto) {
        View handle = row.findViewById(R.id.image_drag);
        // Centre of the drag handle in the list's coordinates, from the row's offset plus the
        // handle's.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // half a row past the other row's edge; never past the list's top, where the drag scrolls for ever
        float by = onto.getTop() < row.getTop() ? onto.getTop() - row.getTop() - row.getHeight() / 2f
                : onto.getBottom() - row.getBottom() + row.getHeight() / 2f;
        // About four moves per row height: 250 px with 100 px rows gives ceil(10) = 10 steps.
        // Idling between moves lets the list swap rows as the finger passes them.
        int steps = (int) Math.ceil(Math.abs(by) * 4 / row.getHeight());
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= steps; step++) {
            ShadowLooper.idleMainLooper();
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                    y + by * step / steps, 0));
        }
        ShadowLooper.idleMainLooper();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + by, 0));
        // the row settles into its place, and a frame drawn lets the helper forget it before the next touch
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static TextView firstSongTitle(MainActivity main) {
        // The first laid-out row of the All songs list, whose title size depends on the large
        // theme.
        RecyclerView list = (RecyclerView) MainApplication.getPlaylistStore().getAllSongsList().getFragment().getView()
                .findViewById(R.id.listview_songlist);
        return (TextView) list.getChildAt(0).findViewById(R.id.text_title);
    }

    private static String songlistsFile() throws IOException {
        // Reads the whole file as one UTF-8 string so tests can check exact line sequences with
        // their CRLF endings.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "songlists").toPath()),
                "UTF-8");
    }
}
