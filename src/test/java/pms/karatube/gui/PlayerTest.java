/*
 * Drives YouTubePlayerActivity, started from the intent the main screen issues, and checks
 * playback, the queue, the history and their files. Playback advances only as the paused main
 * looper's clock is moved with idle. So elapsed time, video end and auto-advance are all stepped
 * in milliseconds, and the tests treat each video as three minutes (180000 ms) long. playPop and
 * openPlayer set up a player on the Pop list, and queueRow brings a queue row on screen before it
 * is tapped. The queue and history are read back as files with one path per line, newest first for
 * history.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pms.karatube.AppTest;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.songstube.R;

public class PlayerTest extends AppTest {

    /** Starts the player that the main screen asked for and lets it load its first video. */
    private YouTubePlayerActivity openPlayer(MainActivity main) {
        // nextStarted consumes the pending start, so each intent the main screen issued can be
        // opened only once.
        Intent intent = nextStarted(main);
        assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
        // Idling the main looper lets the player load and show its first video before the caller
        // checks it.
        ShadowLooper.idleMainLooper();
        return player;
    }

    /** Plays the Pop list from its first song. */
    private YouTubePlayerActivity playPop(MainActivity main) {
        main.playPlaylist(MainApplication.getPlaylistStore().getSongList(1));
        return openPlayer(main);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task due in that time.
        // Playback progress, video end and animations all depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The queue row at index, scrolled to the start of the queue and laid out. */
    private static View queueRow(YouTubePlayerActivity player, int index) {
        RecyclerView queue = player.findViewById(R.id.recycler_queue);
        ((LinearLayoutManager) queue.getLayoutManager()).scrollToPositionWithOffset(index, 0);
        idle(20);
        return queue.findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> lines(String name) throws Exception {
        // Files.readAllLines drops line endings, so lines compare directly with song paths even
        // though the files use "\r\n".
        return Files.readAllLines(new File(MainApplication.getMainActivity().getFilesDir(), name).toPath());
    }

    @Test
    public void playsPausesAndAutoAdvancesKeepingHistory() throws Exception {
        MainActivity main = startApp();
        SongListManager library = MainApplication.getPlaylistStore();
        SongList pop = library.getSongList(1);
        Song first = pop.getSong(0);
        Song second = pop.getSong(1);
        // a full history: 100 entries of songs outside the Pop list
        SongList history = library.getHistory();
        List<Song> all = library.getAllSongsList().getSongs();
        // This fills history up to exactly 100 entries, wrapping over all songs with i % size and
        // skipping Pop songs. That way any Pop song found in history later came from playback.
        for (int i = 0; history.getSongCount() < 100; i++) {
            Song song = all.get(i % all.size());
            if (!pop.containsSong(song)) {
                history.addSong(song, false, false);
            }
        }

        YouTubePlayerActivity player = playPop(main);
        assertEquals(first.getTitle(), text(player, R.id.current_title));
        assertEquals("Next: " + second.getTitle(), text(player, R.id.next_title));
        // History stays at 100 after the first song is added. It is capped, with the newest entry
        // at index 0 and the oldest dropped.
        assertEquals(100, history.getSongCount());
        assertEquals(first, history.getSong(0));

        idle(10500);
        // The time is shown in whole seconds, truncated, so 10.5 s reads 0:10.
        assertEquals("0:10", text(player, R.id.elapsed_time));
        player.findViewById(R.id.play_video).performClick(); // pause
        idle(10000);
        // Paused for 10 s, the clock does not advance.
        assertEquals("0:10", text(player, R.id.elapsed_time));
        player.findViewById(R.id.play_video).performClick(); // play
        idle(5000);
        // After resuming, 10.5 + 5 = 15.5 s, which reads 0:15.
        assertEquals("0:15", text(player, R.id.elapsed_time));

        // the video ends: the next one plays and goes on top of the history
        idle(180000 - 15500 + 200);
        assertEquals(second.getTitle(), text(player, R.id.current_title));
        assertEquals(pop.getSong(2).getTitle(), player.getNextVideo().getTitle());
        assertEquals(100, history.getSongCount());
        assertEquals(second, history.getSong(0));
        assertEquals(first, history.getSong(1));
        List<String> saved = lines("history");
        // The saved history also holds 100 lines, newest first, matching the list in memory.
        assertEquals(100, saved.size());
        assertEquals(second.getPath(), saved.get(0));
        assertEquals(first.getPath(), saved.get(1));
    }

    @Test
    public void autoNextOffStaysOnTheEndedVideo() {
        prefs().edit().putBoolean("key_auto_next", false).commit();
        MainActivity main = startApp();
        SongList pop = MainApplication.getPlaylistStore().getSongList(1);
        YouTubePlayerActivity player = playPop(main);

        // Playing past the end of the first video with auto-next off keeps it current. It still
        // enters history, and "Next:" still names the second song.
        idle(180000 + 200);
        assertEquals(pop.getSong(0).getTitle(), text(player, R.id.current_title));
        assertEquals("Next: " + pop.getSong(1).getTitle(), text(player, R.id.next_title));
        assertEquals(pop.getSong(0), MainApplication.getPlaylistStore().getHistory().getSong(0));
    }

    @Test
    public void nextButtonAndSeekBar() {
        MainActivity main = startApp();
        SongList pop = MainApplication.getPlaylistStore().getSongList(1);
        YouTubePlayerActivity player = playPop(main);

        player.findViewById(R.id.next_video).performClick();
        idle(200);
        assertEquals(pop.getSong(1).getTitle(), text(player, R.id.current_title));
        assertEquals("Next: " + pop.getSong(2).getTitle(), text(player, R.id.next_title));

        // a tap in the middle of the seek bar jumps to half of the three minutes
        View seekBar = player.findViewById(R.id.video_seekbar);
        // x is the middle of the track inside the padding, so the tap aims at 50% of 180 s = 90 s.
        // The 85–95 range allows for the thumb and rounding.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        idle(200);
        int elapsed = seconds(text(player, R.id.elapsed_time));
        assertTrue("elapsed " + elapsed, elapsed >= 85 && elapsed <= 95);
    }

    private static int seconds(String time) {
        // Parses "m:ss" as minutes × 60 + seconds; for example, "1:30" gives 90. There is no hours
        // part.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Test
    public void bookAndDeleteQueuedSongs() throws Exception {
        MainActivity main = startApp();
        SongList queue = MainApplication.getPlaylistStore().getQueue();
        SongList pop = MainApplication.getPlaylistStore().getSongList(1);
        Song third = pop.getSong(2);
        Song fourth = pop.getSong(3);
        YouTubePlayerActivity player = playPop(main);

        // The image_next button on row 3 books the fourth Pop song as next. It shows a toast and
        // updates the "Next:" label.
        queueRow(player, 3).findViewById(R.id.image_next).performClick();
        assertEquals("\"" + fourth.getTitle() + "\" will play next", ShadowToast.getTextOfLatestToast());
        assertEquals("Next: " + fourth.getTitle(), text(player, R.id.next_title));

        // After the booking, the test still expects row 2 to hold the third Pop song. Deleting it
        // removes that song from both the queue and the queue file.
        queueRow(player, 2).findViewById(R.id.image_delete).performClick();
        assertFalse(queue.containsSong(third));
        assertEquals(pop.getSongCount() - 1, queue.getSongCount());
        assertFalse(lines("queue").contains(third.getPath()));

        // the booked song plays next, then the one after it
        player.findViewById(R.id.next_video).performClick();
        assertEquals(fourth.getTitle(), text(player, R.id.current_title));
        // After the booked song plays, play goes on from it, to the fifth Pop song.
        assertEquals("Next: " + pop.getSong(4).getTitle(), text(player, R.id.next_title));
    }

    @Test
    public void theCurrentVideoCannotBeDeleted() {
        MainActivity main = startApp();
        SongList queue = MainApplication.getPlaylistStore().getQueue();
        YouTubePlayerActivity player = playPop(main);
        Song current = queue.getSong(0);

        View delete = queueRow(player, 0).findViewById(R.id.image_delete);
        // Row 0 is the song playing. Its delete button is hidden, and a click on it still leaves
        // the queue unchanged.
        assertEquals(View.INVISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(current, queue.getSong(0));
        assertEquals(MainApplication.getPlaylistStore().getSongList(1).getSongCount(), queue.getSongCount());
    }

    @Test
    public void dragBooksTheDroppedSongNext() {
        MainActivity main = startApp();
        SongList queue = MainApplication.getPlaylistStore().getQueue();
        SongList pop = MainApplication.getPlaylistStore().getSongList(1);
        Song second = pop.getSong(1);
        Song third = pop.getSong(2);
        YouTubePlayerActivity player = playPop(main);
        RecyclerView queueView = player.findViewById(R.id.recycler_queue);

        // long press the third row and drag it left over the second
        queueRow(player, 1);
        View row = queueView.findViewHolderForAdapterPosition(2).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        queueView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.performLongClick();
        // just past the left edge of the second row
        float to = x + queueView.findViewHolderForAdapterPosition(1).itemView.getLeft() - row.getLeft() - 2;
        for (int step = 1; step <= 3; step++) {
            // Three MOVE events 20 ms apart go a third, two thirds, and all of the way to the
            // target. The idle after the UP lets the drop settle.
            queueView.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE,
                    x + (to - x) * step / 3, y, 0));
        }
        queueView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, to, y, 0));
        idle(500);

        assertEquals(third, queue.getSong(1));
        assertEquals(second, queue.getSong(2));
        // The dropped song now sits right after the current one, so it becomes the next video.
        assertEquals("Next: " + third.getTitle(), text(player, R.id.next_title));
    }

    @Test
    public void noNextVideoAtTheEndOfTheQueue() {
        MainActivity main = startApp();
        SongList all = MainApplication.getPlaylistStore().getAllSongsList();
        RecyclerView list = (RecyclerView) all.getFragment().getView().findViewById(R.id.listview_songlist);
        // Tapping one song in All songs leaves a queue of that single song, as asserted below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        YouTubePlayerActivity player = openPlayer(main);
        Song song = MainApplication.getPlaylistStore().getQueue().getSong(0);
        assertEquals(1, MainApplication.getPlaylistStore().getQueue().getSongCount());
        assertEquals(song.getTitle(), text(player, R.id.current_title));

        assertEquals("", text(player, R.id.next_title));
        // With nothing after the current song, the "Next:" label is empty and the next button is
        // disabled. Neither a click nor the video's end changes the current song.
        assertFalse(player.findViewById(R.id.next_video).isEnabled());
        player.findViewById(R.id.next_video).performClick();
        idle(180000 + 200);
        assertEquals(song, player.getCurrentVideo());
        assertEquals(song.getTitle(), text(player, R.id.current_title));
    }

    @Test
    public void fullscreenSwipesAndBack() {
        MainActivity main = startApp();
        SongList queue = MainApplication.getPlaylistStore().getQueue();
        queue.getTab().select();
        ShadowLooper.idleMainLooper();
        Object queueView = queue.getView();
        // Before the player opens, the queue list shows the main screen's SongAdapter. While the
        // player is open it shows a QueueAdapter, and the same SongAdapter object must come back
        // when the player finishes.
        assertTrue(queueView instanceof SongAdapter);
        YouTubePlayerActivity player = playPop(main);
        View controls = player.findViewById(R.id.layout_control);
        View queueList = player.findViewById(R.id.recycler_queue);
        assertTrue(queue.getView() instanceof QueueAdapter);

        // swipes outside fullscreen hide and show the queue
        swipe(player, 200);
        assertEquals(View.GONE, queueList.getVisibility());
        swipe(player, -200);
        assertEquals(View.VISIBLE, queueList.getVisibility());

        // Fullscreen hides both the controls and the queue, and swipes then cycle between them as
        // shown below.
        player.findViewById(R.id.fullscreen_video).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, queueList.getVisibility());
        // up shows the controls, up again swaps them for the queue, down hides it
        swipe(player, -200);
        assertEquals(View.VISIBLE, controls.getVisibility());
        swipe(player, -200);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, queueList.getVisibility());
        swipe(player, 200);
        assertEquals(View.GONE, queueList.getVisibility());

        // back leaves fullscreen first, then the player, giving the queue its view back
        player.onBackPressed();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertSame(queueView, queue.getView());
    }

    /** A vertical swipe starting over the video; a negative distance goes up. */
    private static void swipe(YouTubePlayerActivity player, float distance) {
        long now = SystemClock.uptimeMillis();
        float x = 100;
        // Up swipes start at y 100 and down swipes at y 20. With ±200 they end at -100 and 220.
        // The 500 ms idle lets the show and hide take effect before the caller checks visibility.
        float y = distance < 0 ? 100 : 20;
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + distance, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + distance, 0));
        idle(500);
    }
}
