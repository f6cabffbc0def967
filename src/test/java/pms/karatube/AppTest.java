package pms.karatube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import pms.karatube.gui.MainActivity;
import pms.karatube.gui.MainApplication;
import pms.karatube.gui.TutorialActivity;
import pms.karatube.utils.Analytics;
import pms.karatube.utils.Preferences;
import pms.karatube.utils.YouTubeSearchTask;

/**
 * Base of the app tests: a fresh app state each test, the main screen started as a user starts
 * it, and waiting for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The main screen of the last startApp, to pause and resume it or hand it a new intent. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void resetApp() throws Exception {
        // the app keeps these singletons for the process; each test is a new install
        setStatic(Preferences.class, "instance", null);
        setStatic(Analytics.class, "instance", null);
        setStatic(YouTubeSearchTask.class, "lastQuery", "");
        setStatic(YouTubeSearchTask.class, "noResults", false);
        setStatic(Preferences.PreferenceState.class, "themeChanged", false);
        // no update server unless a test starts one: a closed local port
        prefs().edit().putString("key_custom_link", "http://127.0.0.1:9/version.txt").commit();
    }

    @After
    public void tearDownGlide() {
        // Glide keeps a process-wide instance. Tearing it down lets the next test build a new one
        // for its own app.
        Glide.tearDown();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, the app's tasks running meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives the app 20 seconds. The condition is checked at least once, and the timeout fails
        // only after a false check past the deadline.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles first so results posted by background tasks reach the main thread before the
            // check. The sleep between rounds lets those tasks run.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the main screen after the first-start tutorial and waits for the song lists. */
    protected MainActivity startApp() {
        return startApp(null);
    }

    /** Starts the main screen with the given intent (as a tapped notification does). */
    protected MainActivity startApp(Intent intent) {
        // Set before the activity is built, so this start comes after the tutorial is done.
        prefs().edit().putBoolean("key_tutorial_done", true).commit();
        // setup() drives the activity through create, start, resume and visible, as a launch does.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForLoad();
        return mainController.get();
    }

    protected static void waitForLoad() {
        // Loaded means a store exists, it holds at least one song, and nothing is queued on the
        // main looper. An empty library would hit the timeout.
        waitUntil(() -> MainApplication.getPlaylistStore() != null
                && MainApplication.getPlaylistStore().getSongCount() > 0
                && shadowOf(android.os.Looper.getMainLooper()).isIdle());
        ShadowLooper.idleMainLooper();
    }

    /** Every view under root with the given id, in layout order. */
    protected static List<View> findAll(View root, int id) {
        List<View> found = new ArrayList<>();
        // The root itself counts, then its children depth first, which is layout order.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), id));
            }
        }
        return found;
    }

    /** Shows the tab of the named list and returns the view of its rows. */
    protected static android.support.v7.widget.RecyclerView showTab(MainActivity activity, String name) {
        for (pms.karatube.playlist.SongList list : MainApplication.getPlaylistStore().getSongLists().values()) {
            // Takes the first list with that name that has a tab. Lists without a tab are passed
            // over.
            if (name.equals(list.getName()) && list.getTab() != null) {
                list.getTab().select();
                ShadowLooper.idleMainLooper();
                // Assumes the fragment's root view is the RecyclerView. The cast fails otherwise.
                return (android.support.v7.widget.RecyclerView) list.getFragment().getView();
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** The row view at an adapter position. */
    protected static View row(android.support.v7.widget.RecyclerView list, int position) {
        // lays the rows out again, as the next frame would after a change
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // position off screen ends in a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the popup menu item with the given title. */
    protected static void pickMenuItem(String title) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            android.view.MenuItem item = popup.getMenu().getItem(i);
            // getTitle is a CharSequence, so it is turned into a String before the compare.
            if (title.equals(String.valueOf(item.getTitle()))) {
                // Calls the item listener directly, as a tap on that item does.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    protected static void answerDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Null skips typing, for dialogs that only ask to confirm.
        if (text != null) {
            android.widget.EditText input = firstOf(dialog.getWindow().getDecorView(),
                    android.widget.EditText.class);
            input.setText(text);
        }
        ((android.app.AlertDialog.class.isInstance(dialog)) ? ((android.app.AlertDialog) dialog).getButton(
                android.content.DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE))
                .performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The search view of the activity's action bar, opened. */
    protected static android.support.v7.widget.SearchView searchView(android.app.Activity activity) {
        android.view.Menu menu = (firstOf(activity.getWindow().getDecorView(),
                android.support.v7.widget.ActionMenuView.class)).getMenu();
        android.view.MenuItem item = menu.findItem(pms.songstube.R.id.action_search);
        // Expanded first, as a tap on the search action does, so the search view is open.
        item.expandActionView();
        return (android.support.v7.widget.SearchView) item.getActionView();
    }

    /** The first view of the given type under root. */
    protected static <T extends View> T firstOf(View root, Class<T> type) {
        // Checks the root first, then its children depth first. Returns null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The titles of the main screen's tabs, in order. */
    protected static List<String> tabNames(MainActivity activity) {
        android.support.design.widget.TabLayout tabs =
                (android.support.design.widget.TabLayout) activity.findViewById(pms.songstube.R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    protected static Intent nextStarted(android.app.Activity activity) {
        // Takes the intent off Robolectric's queue, so a second call returns the next one, or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
