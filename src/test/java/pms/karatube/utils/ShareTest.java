/*
 * Runs the whole share flow against a local share server: two Pop songs go into a new custom
 * playlist through the row menus, the drawer's share button uploads it, and the app then opens a
 * chooser holding a send intent. The server writes each upload into the temporary folder as a
 * properties file of form fields plus a token-named text file of song lines, which the test reads
 * back. The server is started before and stopped after each test, and the app reaches it through
 * the proxy preference.
 */
package pms.karatube.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import localserver.ShareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pms.karatube.AppTest;
import pms.karatube.gui.MainActivity;
import pms.karatube.gui.MainApplication;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

/** A custom playlist is uploaded to the share server and its link shared. */
public class ShareTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShareServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server take any free port, read back with getPort for the proxy setting.
        server = ShareServer.start(0, folder.getRoot());
        // Ion reaches the fixed share address through this proxy
        prefs().edit().putString("key_proxy", "127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theShareButtonUploadsAPlaylistAndSharesItsLink() throws IOException {
        MainActivity main = startApp();
        RecyclerView pop = showTab(main, "Pop");
        row(pop, 0).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("New playlist…");
        answerDialog("Party Night");
        row(pop, 1).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("Party Night");
        SongList party = MainApplication.getPlaylistStore().findSongListByName("Party Night");
        assertEquals(2, party.getSongCount());

        RecyclerView drawer = main.findViewById(R.id.listview_playlists);
        // The drawer is measured and laid out by hand so its rows exist as child views before one
        // is clicked.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 300, 800);
        // The row is found from the playlist's position among visible lists rather than a fixed
        // index.
        int partyRow = MainApplication.getPlaylistStore().getVisibleSongLists(false).indexOf(party);
        row(drawer, partyRow).findViewById(R.id.image_share_playlist).performClick();
        // The upload finishes in the background; the chooser being started marks that it is done.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        File[] uploads = folder.getRoot().listFiles((dir, name) -> name.endsWith(".properties"));
        assertEquals(1, uploads.length);
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(uploads[0])) {
            fields.load(in);
        }
        String token = fields.getProperty("token");
        assertEquals("songstube", fields.getProperty("app"));
        assertEquals("Party Night", fields.getProperty("playlist"));
        // The file name is the playlist name lower-cased with its space turned into an underscore,
        // so Party Night gives party_night.
        assertEquals("party_night", fields.getProperty("filename"));
        // Each song line is written with CRLF endings, including after the last song.
        assertEquals(party.getSong(0).toLine(true) + "\r\n" + party.getSong(1).toLine(true) + "\r\n",
                new String(Files.readAllBytes(new File(folder.getRoot(), token + ".txt").toPath()), StandardCharsets.UTF_8));

        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://www.share-site.example/songstube/playlist/" + token, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
