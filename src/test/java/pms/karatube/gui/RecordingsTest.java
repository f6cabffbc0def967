/*
 * Tests the recordings tab end to end under Robolectric. A setup step writes two short WAV files
 * into the app's files directory. It lists them in the `downloads` file in the pipe-separated form
 * the app reads, and registers their length with the shadow media player. Each test starts the
 * app, selects the last tab, reaches a row through the downloads list's fragment and drives it
 * with clicks and touch events. It then checks the views, dialogs, toasts and the rewritten
 * `downloads` file. Time moves only when the main looper is idled, so the player's elapsed time
 * follows the idle durations.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pms.karatube.AppTest;
import pms.karatube.audio.AudioPlayer;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

public class RecordingsTest extends AppTest {

    /**
     * Length of each recording in milliseconds. The WAV size, the length column of the downloads
     * file and the shadow media info all use it, so the three agree; 10000 shows as 0:10.
     */
    private static final int LENGTH_MS = 10000;

    private File first;
    private File second;

    /** Two recordings on disk and in the downloads list, as the player dialog saves them. */
    @Before
    public void writeRecordings() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        first = writeWav(new File(dir, "rec-1.wav"));
        second = writeWav(new File(dir, "rec-2.wav"));
        // Each record has nine pipe-separated fields plus a trailing empty one, ending in CRLF.
        // The seventh field is the file path and the ninth the length in milliseconds, which the
        // row shows after the date as m:ss.
        String lines = "3b1f0c9e8d7a4b6c9e2f1a0b3c4d5e6f|0|Nora Vale|Glass Balloons|0|false|" + first.getPath() + "|12 March 2024 10:00|" + LENGTH_MS + "|\r\n"
                + "9a8b7c6d5e4f40312233445566778899|0|Maple Street Band|Paper Boats|0|false|" + second.getPath() + "|13 March 2024 18:30|" + LENGTH_MS + "|\r\n";
        // Written before the app starts, so the store loads exactly these two records as its
        // downloads list.
        Files.write(new File(dir, "downloads").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        for (File file : new File[] {first, second}) {
            // Without media info the shadow player has no duration for the path. Registering
            // LENGTH_MS lets it prepare the file and advance its position as the looper clock
            // moves.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        }
    }

    /** Ten seconds of 8 kHz 8-bit mono silence. */
    private static File writeWav(File file) throws IOException {
        // One byte a sample at 8000 samples a second: 8000 * 10000 / 1000 = 80000 data bytes.
        int samples = 8000 * LENGTH_MS / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: 4 for "WAVE", 24 for the fmt chunk
        // with its header, 8 for the data header, plus the samples, so 36 + samples.
        writeInt(out, 36 + samples);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // Size of the fmt chunk body for plain PCM, which the six fields below fill exactly
        // (2+2+4+4+2+2).
        writeInt(out, 16);
        writeShort(out, 1);     // PCM
        writeShort(out, 1);     // mono
        writeInt(out, 8000);    // sample rate
        writeInt(out, 8000);    // byte rate
        writeShort(out, 1);     // block align
        writeShort(out, 8);     // bits a sample
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            out.write(128);
        }
        // The header and samples are built in memory first and written to the file in one go.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
        return file;
    }

    /**
     * Writes little-endian as WAV requires, low half first. For example 80036 = 0x138A4 becomes
     * the bytes A4 38 01 00.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    /**
     * Low byte first; the masks drop anything above 16 bits, so only the low two bytes of value
     * are written.
     */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due. This is what
     * moves both the shadow player's position and the dialog's time labels.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app and shows the Recordings tab, the last one. */
    private MainActivity openRecordings() {
        // Selecting by tab count minus one reaches the last tab however many lists come before it.
        // The idle lets the fragment attach and bind its rows.
        MainActivity main = startApp();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static View row(int index) {
        // The RecyclerView is found through the downloads list's own fragment, not the activity,
        // so it is the recordings list even when other tabs share the layout id.
        SongList downloads = MainApplication.getPlaylistStore().getDownloads();
        RecyclerView list = (RecyclerView) downloads.getFragment().getView().findViewById(R.id.listview_recordingslist);
        // Idling first lets the adapter lay out its holders; an index with no laid-out holder
        // would make the next line throw a NullPointerException.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> downloadsFile() throws IOException {
        return Files.readAllLines(new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads").toPath());
    }

    @Test
    public void playsARecordingUntilThePlayerStarts() {
        MainActivity main = openRecordings();
        View row = row(1);
        assertEquals("Paper Boats", text(row, R.id.text_title));
        assertEquals("Maple Street Band", text(row, R.id.text_artist));
        // The info line joins the stored date with the length field formatted as m:ss, so 10000 ms
        // becomes 0:10.
        assertEquals("13 March 2024 18:30 / 0:10", text(row, R.id.text_info));

        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AudioPlayerDialog);
        assertEquals("Paper Boats", text(dialog.getWindow().getDecorView(), R.id.current_title));
        // The cancel button is hidden when the dialog plays a recording.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.button_cancel).getVisibility());
        assertEquals("0:00", text(dialog.getWindow().getDecorView(), R.id.elapsed_time));
        assertEquals("0:10", text(dialog.getWindow().getDecorView(), R.id.remaining_time));

        View play = dialog.findViewById(R.id.play_video);
        play.performClick();
        // After 3500 ms, elapsed is 3.5 s and remaining 6.5 s. They show as 0:03 and 0:06, so both
        // labels drop the fraction of a second.
        idle(3500);
        assertEquals("0:03", text(dialog.getWindow().getDecorView(), R.id.elapsed_time));
        assertEquals("0:06", text(dialog.getWindow().getDecorView(), R.id.remaining_time));
        // A second click on the same button pauses, so 3000 more idle milliseconds leave elapsed
        // at 0:03.
        play.performClick(); // pause
        idle(3000);
        assertEquals("0:03", text(dialog.getWindow().getDecorView(), R.id.elapsed_time));

        // a tap at the end of the seek bar's first fifth jumps to two seconds
        View seekBar = dialog.findViewById(R.id.video_seekbar);
        // One fifth of the track width from its left padding. One fifth of 10 s is 2 s, which the
        // check after resuming expects.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 5f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap; half the height keeps it inside the
        // bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        // Playback resumes from the new position, so 200 ms later elapsed still reads 0:02.
        play.performClick();
        idle(200);
        assertEquals("0:02", text(dialog.getWindow().getDecorView(), R.id.elapsed_time));
        assertTrue(dialog.isShowing());

        // the YouTube player stops the recording
        main.playPlaylist(MainApplication.getPlaylistStore().getSongList(1));
        Robolectric.buildActivity(YouTubePlayerActivity.class, nextStarted(main)).setup();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTapOutsideTheDialogStopsAndFreesThePlayer() throws Exception {
        openRecordings();
        row(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.play_video).performClick();
        // The dialog keeps its AudioPlayer in a private `player` field, read by reflection to
        // reach the underlying MediaPlayer.
        Field field = AudioPlayerDialog.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = ((AudioPlayer) field.get(dialog)).getMediaPlayer();
        assertTrue(player.isPlaying());

        dialog.cancel(); // what a tap outside the dialog does
        assertFalse(dialog.isShowing());
        // END is the media player state after release(), so cancelling frees the player rather
        // than only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void sharesTheFileThroughTheFileProvider() {
        MainActivity main = openRecordings();
        row(0).findViewById(R.id.image_share_song).performClick();

        // The share icon starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered as a content URI under the app's provider authority, not as a file
        // path, and the URI ends with the file name.
        assertEquals("content", uri.getScheme());
        assertEquals("pms.songstube.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/rec-1.wav"));
    }

    @Test
    public void renamesARecording() throws IOException {
        openRecordings();
        row(0).findViewById(R.id.image_rename_record).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's input is found by walking its view tree; it is prefilled with the
        // current title.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertEquals("Glass Balloons", input.getText().toString());
        input.setText("Balloons at Night");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Balloons at Night", text(row(0), R.id.text_title));
        // Only the title field of that record is rewritten; the leading fields before it stay as
        // they were.
        assertTrue(downloadsFile().get(0).startsWith("3b1f0c9e8d7a4b6c9e2f1a0b3c4d5e6f|0|Nora Vale|Balloons at Night|"));
    }

    @Test
    public void anEmptyNameIsRefused() throws IOException {
        openRecordings();
        row(0).findViewById(R.id.image_rename_record).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A name of spaces only counts as empty.
        findEditText(dialog.getWindow().getDecorView()).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertEquals("Glass Balloons", text(row(0), R.id.text_title));
        // A refused name leaves both the shown title and the stored record unchanged.
        assertTrue(downloadsFile().get(0).startsWith("3b1f0c9e8d7a4b6c9e2f1a0b3c4d5e6f|0|Nora Vale|Glass Balloons|"));
    }

    /**
     * Depth-first search in child order that returns the first EditText under root, or null when
     * there is none.
     */
    private static EditText findEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deletesARecordingAndItsFile() throws IOException {
        openRecordings();
        row(0).findViewById(R.id.image_delete_song).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message quotes the recording's title.
        assertEquals("Delete \"Glass Balloons\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SongList downloads = MainApplication.getPlaylistStore().getDownloads();
        assertEquals(1, downloads.getSongCount());
        // Deleting removes the WAV file as well as the record; the other recording's file stays.
        assertFalse(first.exists());
        assertTrue(second.exists());
        List<String> lines = downloadsFile();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("9a8b7c6d5e4f40312233445566778899|"));
        // The former second row moves up to position 0.
        assertEquals("Paper Boats", text(row(0), R.id.text_title));
    }

    @Test
    public void selectionModeTicksRows() {
        MainActivity main = openRecordings();
        // Selection mode is turned on through the options menu; it shows each row's check box,
        // unticked.
        shadowOf(main).clickMenuItem(R.id.action_select);
        ShadowLooper.idleMainLooper();
        View row = row(1);
        CheckBox check = row.findViewById(R.id.check_song);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertFalse(check.isChecked());

        // In selection mode a click toggles the tick and marks the song filtered instead of
        // opening the player dialog; a second click unticks it.
        row.performClick();
        assertTrue(check.isChecked());
        assertTrue(MainApplication.getPlaylistStore().getDownloads().getSong(1).isFiltered());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AudioPlayerDialog);
        row.performClick();
        assertFalse(check.isChecked());
    }
}
