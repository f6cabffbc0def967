/*
 * Exercises the options-menu update of the song database against a local update server that serves
 * a descriptor and a zip archive from stubs data. The update helper sets the descriptor address in
 * preferences, picks the menu item and waits for the final toast and an idle main looper;
 * downloadDialog then finds the progress dialog by its message. Tests cover a successful update to
 * version 2, a checksum that fails, an unreachable descriptor and an already current version, plus
 * AppUtils.unzip on its own. Each test starts a fresh update server, and the extra descriptor
 * server is stopped only if a test made one.
 */
package pms.karatube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pms.karatube.AppTest;
import pms.karatube.gui.MainActivity;
import pms.karatube.gui.MainApplication;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.songstube.R;

/** The song database update from the local update server. */
public class UpdateTest extends AppTest {

    private UpdateServer server;
    private HttpServer descriptorServer;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port; the data folder is resolved against the working directory of
        // the test run.
        server = UpdateServer.start(0, new File("stubs/localserver/data/update"));
    }

    @After
    public void stopServers() {
        server.stop();
        if (descriptorServer != null) {
            descriptorServer.stop(0);
        }
    }

    /** Picks "Update" in the options menu with the given descriptor address, and waits for its last message. */
    private static void update(MainActivity main, String descriptorUrl, int lastMessage) {
        prefs().edit().putString("key_custom_link", descriptorUrl).commit();
        shadowOf(main).clickMenuItem(R.id.action_update);
        // Waiting for an idle main looper as well as the toast lets work posted alongside the
        // message finish before the asserts run.
        waitUntil(() -> main.getString(lastMessage).equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(android.os.Looper.getMainLooper()).isIdle());
    }

    /**
     * Returns null when no shown dialog is the download progress dialog, as when an update stops
     * before downloading.
     */
    private static ProgressDialog downloadDialog(MainActivity main) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && main.getString(R.string.playlist_indownload)
                    .equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    /** Makes the custom list "Party Night" holding the first Pop song. */
    private static SongList makePlaylist(MainActivity main) {
        RecyclerView pop = showTab(main, "Pop");
        row(pop, 0).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("New playlist…");
        answerDialog("Party Night");
        return MainApplication.getPlaylistStore().findSongListByName("Party Night");
    }

    @Test
    public void anUpdateAddsAGenreRenamesOneAndKeepsTheCustomLists() {
        MainActivity main = startApp();
        SongList party = makePlaylist(main);
        String partySong = party.getSong(0).getTitle();

        update(main, server.descriptorUrl(), R.string.up_to_date);
        ProgressDialog download = downloadDialog(main);
        // Robolectric keeps dismissed dialogs in its shown list, so the final progress of 100 can
        // still be read after the dialog closes.
        assertEquals(100, download.getProgress());
        assertFalse(download.isShowing());
        // The version preference, read with a default of 1, moves to 2 only after a successful
        // update.
        assertEquals(2, prefs().getInt("key_songlist_version", 1));
        SongListManager library = MainApplication.getPlaylistStore();
        // The 61 shipped songs become 69, and the custom list survives the update with the same
        // song in it.
        assertEquals(69, library.getSongCount());
        assertEquals(8, library.getSongList(5).getSongCount());
        List<String> tabs = tabNames(main);
        assertTrue(tabs.toString(), tabs.contains("Christmas") && tabs.contains("Rock classics") && !tabs.contains("Rock"));
        assertTrue(tabs.contains("Party Night"));
        assertEquals(partySong, library.findSongListByName("Party Night").getSong(0).getTitle());
        // No data.zip is left in the files directory afterwards.
        assertFalse(new File(main.getFilesDir(), "data.zip").exists());
    }

    @Test
    public void unzipPassesADirectoryThatExistsAndWritesTheRest() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("extra/"));
            out.putNextEntry(new ZipEntry("genres"));
            out.write("0|All songs|Tutte le canzoni|Alle Lieder|Toutes les chansons".getBytes(StandardCharsets.UTF_8));
        }
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The directory is made beforehand so unzip meets an existing directory entry and must
        // pass over it without failing.
        new File(dir, "extra").mkdir();
        AppUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), dir);
        assertTrue(new File(dir, "extra").isDirectory());
        assertEquals("0|All songs|Tutte le canzoni|Alle Lieder|Toutes les chansons",
                new String(Files.readAllBytes(new File(dir, "genres").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aWrongMd5KeepsTheOldSongs() throws IOException {
        descriptorServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        descriptorServer.createContext("/", exchange -> {
            // The descriptor gives version, archive address and checksum separated by bars; the
            // checksum here must not match, so the version stays 1 and no song changes.
            byte[] descriptor = ("2|http://127.0.0.1:" + server.getPort() + "/data.zip|0123456789abcdef0123456789abcdef")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, descriptor.length);
            exchange.getResponseBody().write(descriptor);
            exchange.close();
        });
        descriptorServer.start();
        MainActivity main = startApp();

        update(main, "http://127.0.0.1:" + descriptorServer.getAddress().getPort() + "/version.txt", R.string.update_failed);
        assertFalse(downloadDialog(main).isShowing());
        assertEquals(1, prefs().getInt("key_songlist_version", 1));
        assertEquals(61, MainApplication.getPlaylistStore().getSongCount());
        assertTrue(tabNames(main).contains("Rock") && !tabNames(main).contains("Christmas"));
        assertFalse(new File(main.getFilesDir(), "data.zip").exists());
    }

    @Test
    public void theUpdateActionSaysWhenTheSongsAreUpToDateOrTheServerFails() {
        prefs().edit().putInt("key_songlist_version", 2).commit();
        MainActivity main = startApp();
        // With the version already at 2, a failed descriptor fetch and then the real descriptor
        // each give exactly one toast.
        update(main, "http://127.0.0.1:9/version.txt", R.string.update_failed);
        update(main, server.descriptorUrl(), R.string.up_to_date);
        assertEquals(2, ShadowToast.shownToastCount());
        // No download dialog appears because neither update got past the version check.
        assertNull(downloadDialog(main));
        assertEquals(61, MainApplication.getPlaylistStore().getSongCount());
    }
}
