/*
 * Runs a first launch and a relaunch of the app under Robolectric with native graphics. For each
 * screen it prints the visible text and writes a rendered PNG. The tutorial does not run by itself
 * here. The test takes the intent the main screen started, builds TutorialActivity from it,
 * finishes it, and returns its result code to the main screen by hand. It then waits for the song
 * lists with the inherited waitForLoad. Whether the second start opens the tutorial again is
 * printed, not asserted.
 */
package pms.karatube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import pms.karatube.gui.MainActivity;
import pms.karatube.gui.TutorialActivity;

/**
 * The app's start on its host (README: mvn -q test -Dtest=StartApp): a first start with the
 * tutorial, the main screen after it, and a second start. Prints what each screen shows and
 * writes it as a PNG under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // This does not go through startApp, so key_tutorial_done is not stored beforehand. After
        // resetApp's fresh state, the intent the main screen starts next is taken to be the
        // tutorial's.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Intent tutorial = nextStarted(main);
        TutorialActivity intro = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().visible().get();
        show("first start: tutorial", intro, "target/screen-1-tutorial.png");
        intro.onDonePressed(null);
        // Robolectric does not pass results between activities, so the tutorial's result code is
        // handed back with the same intent as the request, as the system would do on return.
        shadowOf(main).receiveResult(tutorial, shadowOf(intro).getResultCode(), null);
        waitForLoad();
        show("after the tutorial: main screen", main, "target/screen-2-main.png");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        System.out.println("second start, tutorial shown: " + (nextStarted(again) != null));
        waitForLoad();
        show("second start: main screen", again, "target/screen-3-second-start.png");
    }

    private static void show(String title, Activity activity, String png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(decor, text);
        System.out.println("== " + title + " ==\n" + text);
        // A decor view that was never laid out can report a width or height of 0, which
        // Bitmap.createBitmap refuses. The max calls keep the picture at least 320×470.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 320), Math.max(decor.getHeight(), 470),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png + ")");
    }

    private static void collect(View view, StringBuilder text) {
        // Hidden views are skipped together with their whole subtree. This covers both INVISIBLE
        // and GONE, so a hidden layout contributes no text even if its children are VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
