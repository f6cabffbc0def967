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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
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
        prefs().edit().putBoolean("key_tutorial_done", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLoad();
        return activity;
    }

    protected static void waitForLoad() {
        waitUntil(() -> MainApplication.getPlaylistStore() != null
                && MainApplication.getPlaylistStore().getSongCount() > 0
                && shadowOf(android.os.Looper.getMainLooper()).isIdle());
        ShadowLooper.idleMainLooper();
    }

    /** Every view under root with the given id, in layout order. */
    protected static List<View> findAll(View root, int id) {
        List<View> found = new ArrayList<>();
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

    protected static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
