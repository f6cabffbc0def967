/*
 * Tests the YouTube tab's search against a local search server that answers from stubs data,
 * reached through the root address preference. The search helper sets a query on the search view
 * and waits until the first song of the recent list changes or a new toast appears; results land
 * both in the tab's adapter and in that recent list. Paging is driven by scrolling the last row
 * into view, and searches counts the search_youtube analytics events to tell how many searches
 * were made. Other tests cover favourites, a slow server, error answers, empty results and path
 * encoding.
 */
package pms.karatube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import localserver.UpdateServer;
import localserver.YouTubeSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pms.karatube.AppTest;
import pms.karatube.gui.MainActivity;
import pms.karatube.gui.MainApplication;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

/** A query on the YouTube tab searches the local YouTube search server. */
public class YouTubeSearchTest extends AppTest {

    private YouTubeSearchServer server;

    @Before
    public void startServer() throws IOException {
        server = YouTubeSearchServer.start(0, new File("stubs/localserver/data/youtube"));
        prefs().edit().putString("key_youtube_root_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SongList recent() {
        // The store's recent list receives the search results and is read by the search helper and
        // the paging checks.
        return MainApplication.getPlaylistStore().getRecent();
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text_title)).getText().toString();
    }

    private static int star(RecyclerView list, int position) {
        ImageView star = (ImageView) row(list, position).findViewById(R.id.image_favourite);
        // Reads back the drawable resource id behind the star, which tells the favourite icon from
        // the plain one.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    /** Types the query in the search action and waits for new rows or a message. */
    private static void search(MainActivity main, String query) {
        int toasts = ShadowToast.shownToastCount();
        // Identity, not equality, is compared, so a repeated search with the same results still
        // counts as new rows.
        Object before = recent().getSong(0);
        searchView(main).setQuery(query, true);
        // A new toast also ends the wait, for queries that give no results or fail.
        waitUntil(() -> recent().getSong(0) != before || ShadowToast.shownToastCount() > toasts);
    }

    private static long searches() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("search_youtube ")).count();
    }

    @Test
    public void aQueryWithTheKaraokeKeywordsFillsTheYouTubeTabWithFavouritesStarred() {
        MainActivity main = startApp();
        RecyclerView list = showTab(main, "YouTube");
        // the keywords leave out "Danny Boy - Bagpipe Instrumental"
        search(main, "danny boy");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Traditional - Danny Boy (Karaoke Version)", title(list, 0));
        assertEquals("Danny Boy - Traditional (Karaoke with Lyrics)", title(list, 1));
        assertEquals(R.drawable.ic_song_favourite_no, star(list, 0));
        // the thumbnail shows its placeholder while it loads (here it can't)
        ImageView thumbnail = (ImageView) row(list, 0).findViewById(R.id.image_youtube);
        assertEquals(R.drawable.no_thumbnail, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        // One click puts the video in favourites, so repeating the same query must show it
        // starred.
        row(list, 0).findViewById(R.id.image_favourite).performClick();
        assertEquals(1, MainApplication.getPlaylistStore().getFavourites().getSongCount());

        // a new search brings new rows, the favourite one starred
        search(main, "danny boy");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_song_favourite_yes, star(list, 0));
        assertEquals(R.drawable.ic_song_favourite_no, star(list, 1));
    }

    @Test
    public void showingTheLastRowLoadsTheNextPage() {
        MainActivity main = startApp();
        RecyclerView list = showTab(main, "YouTube");
        search(main, "lantern");
        // The first page holds 25 videos; the second, fetched once row 24 shows, adds 7 for a
        // total of 32.
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("The Lantern Singers - Oh Susanna (Karaoke)", title(list, 0));
        list.scrollToPosition(24);
        assertEquals("The Lantern Singers - Old Joe Clark (Karaoke)", title(list, 24));
        waitUntil(() -> list.getAdapter().getItemCount() == 32);
        // Recent keeps the whole run of results in order, so index 25 is the first video of page
        // 2.
        assertEquals("The Lantern Singers - Oh Susanna (Karaoke)", recent().getSong(0).getTitle());
        assertEquals("The Lantern Singers - Buffalo Gals (Karaoke)", recent().getSong(25).getTitle());
    }

    @Test
    public void theLastPageOnScreenAsksForAtMostOneMorePage() {
        MainActivity main = startApp();
        RecyclerView list = showTab(main, "YouTube");
        search(main, "lantern");
        list.scrollToPosition(24);
        row(list, 24);
        waitUntil(() -> list.getAdapter().getItemCount() == 32);

        // the last row stays on screen: there is no next page to ask for
        list.scrollToPosition(31);
        long end = System.currentTimeMillis() + 1500;
        // Keeps the last row on screen for at least 1.5 seconds so that any extra page request has
        // time to reach the server.
        waitUntil(() -> row(list, 31) != null && System.currentTimeMillis() > end);
        // Two pages were loaded, so a bound of three leaves room for at most one further request.
        assertTrue("requests: " + server.getRequestCount(), server.getRequestCount() <= 3);
        assertEquals(32, list.getAdapter().getItemCount());
        assertEquals("The Lantern Singers - Buffalo Gals (Karaoke)", title(list, 25));
    }

    @Test
    public void aNewQueryWhileAPageLoadsShowsTheNewQuerysFirstPage() throws IOException {
        // a slow network: each answer of the search server comes a third of a second late
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The delay makes the second query arrive while page 2 of the first query is still
                // in flight.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] answer;
            // Forwards the same path and query to the stub search server and relays its body.
            try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + exchange.getRequestURI()).openStream()) {
                answer = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        slow.start();
        prefs().edit().putString("key_youtube_root_url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/").commit();
        MainActivity main = startApp();
        RecyclerView list = showTab(main, "YouTube");
        // 53 videos: page 2 is not the last
        search(main, "karaoke");
        list.scrollToPosition(24);
        row(list, 24);
        search(main, "danny boy");
        // The slow server is stopped only once the second search has its rows; the asserts then
        // check that no late karaoke page was mixed in.
        slow.stop(0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Traditional - Danny Boy (Karaoke Version)", title(list, 0));
    }

    @Test
    public void aServiceErrorWithoutDetailsCountsAsNoResults() throws IOException {
        // a server without the search endpoint: its error answer is plain text
        UpdateServer other = UpdateServer.start(0, new File("stubs/localserver/data/update"));
        prefs().edit().putString("key_youtube_root_url", "http://127.0.0.1:" + other.getPort() + "/").commit();
        MainActivity main = startApp();
        showTab(main, "YouTube");
        search(main, "lantern");
        other.stop();
        // That plain-text error carries no details, and it gives the same no_results toast as an
        // empty result.
        assertEquals(main.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPathOutsideAsciiIsEncryptedWhole() {
        Song song = new Song();
        // setEncryptedPath and getDecryptedPath round-trip a path holding characters outside ASCII
        // unchanged.
        song.setEncryptedPath("Ça-ira_über");
        assertEquals("Ça-ira_über", song.getDecryptedPath());
    }

    @Test
    public void noResultsShowAMessageAndStopPagingUntilANewQuery() {
        MainActivity main = startApp();
        RecyclerView list = showTab(main, "YouTube");
        search(main, "zzyzx");
        assertEquals(main.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());

        // a new query searches again; its next page fails (no server), which counts as no results
        search(main, "lantern");
        assertEquals(25, list.getAdapter().getItemCount());
        // Pointing the root at a closed port makes the next page request fail, while the first
        // page's 25 rows stay.
        prefs().edit().putString("key_youtube_root_url", "http://127.0.0.1:9/").commit();
        int toasts = ShadowToast.shownToastCount();
        list.scrollToPosition(24);
        row(list, 24);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        assertEquals(25, list.getAdapter().getItemCount());

        // showing the last row again asks for no more: three searches in all
        list.scrollToPosition(0);
        row(list, 0);
        list.scrollToPosition(24);
        row(list, 24);
        // Three search events in all: zzyzx, lantern's first page and its failed second page;
        // showing the last row again after the failure makes none.
        assertEquals(3, searches());
    }
}
