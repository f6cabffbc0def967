/*
 * Drives the main screen's song lists through their real views, as a user would with taps, long
 * presses, popup menus and dialogs. It then checks both the shared list store from
 * MainApplication.getPlaylistStore and the files the app writes under getFilesDir. The store's
 * lists are addressed by id in the assertions: 1 behind the Pop tab, 2 behind Rock and 3 behind
 * Folk. Saved lists are checked as files with one song path per line, each ended by "\r\n". An
 * emptied list leaves an empty file. Each test starts from the base class's reset state, so lists
 * created here do not carry over.
 */
package pms.karatube.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pms.karatube.AppTest;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.karatube.utils.Colors;
import pms.songstube.R;

/** Song lists: browse, filter, favourites, playlists, song menu and selection mode. */
public class ListsTest extends AppTest {

    private static String title(RecyclerView list, int position) {
        // row lays the list out again before the lookup, so this also works right after the
        // adapter changed.
        return ((TextView) row(list, position).findViewById(R.id.text_title)).getText().toString();
    }

    private static String file(MainActivity main, String name) throws Exception {
        // Reads the whole file as UTF-8. A missing file throws, which fails the test rather than
        // returning an empty string.
        return new String(Files.readAllBytes(new File(main.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aGenreTabShowsItsSongsInAlternatingRows() {
        MainActivity main = startApp();
        RecyclerView rock = showTab(main, "Rock");
        SongList rockList = MainApplication.getPlaylistStore().getSongList(2);
        assertTrue(rock.getAdapter() instanceof SongAdapter);
        assertEquals(rockList.getSongCount(), rock.getAdapter().getItemCount());
        assertEquals(rockList.getSong(1).getTitle(), title(rock, 1));
        // Rows alternate backgrounds by position. Even rows get a light gray ColorDrawable, and
        // odd rows have no background at all.
        assertEquals(Colors.lightGray, ((ColorDrawable) row(rock, 0).getBackground()).getColor());
        assertNull(row(rock, 1).getBackground());
    }

    @Test
    public void theSearchActionFiltersEveryListByTitleAndArtistIgnoringAccents() {
        MainActivity main = startApp();
        RecyclerView all = showTab(main, "All songs");
        SearchView search = searchView(main);
        // Passing false sets the query without submitting it, so the asserts check filtering that
        // happens as the text changes. "Serenade" matching "Sérénade d'été" shows that accents are
        // ignored.
        search.setQuery("Serenade", false);
        assertEquals(1, all.getAdapter().getItemCount());
        assertEquals("Sérénade d'été", title(all, 0));
        search.setQuery("Traditional", false);
        SongList folk = MainApplication.getPlaylistStore().getSongList(3);
        // The Folk list is checked while the All songs tab is shown. Some, but not all, of its
        // songs match "Traditional", which shows the filter reaches lists other than the visible
        // one.
        assertTrue(folk.getVisibleSongs().size() > 0);
        assertTrue(folk.getVisibleSongs().size() < folk.getSongCount());
        search.setQuery("", false);
        // An empty query brings back every song, so the count equals the store's total again.
        assertEquals(MainApplication.getPlaylistStore().getSongCount(), all.getAdapter().getItemCount());
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteKeptAcrossStarts() throws Exception {
        MainActivity main = startApp();
        RecyclerView pop = showTab(main, "Pop");
        String song = title(pop, 0);
        row(pop, 0).findViewById(R.id.image_favourite).performClick();
        SongList favourites = MainApplication.getPlaylistStore().getFavourites();
        assertEquals(song, favourites.getSong(0).getTitle());
        // The favourites file holds exactly the one path followed by "\r\n".
        assertEquals(favourites.getSong(0).getPath() + "\r\n", file(main, "favourites"));

        // A second startApp builds a new main screen and reads favourites again, so the starred
        // song must come back from what was saved.
        MainActivity again = startApp();
        favourites = MainApplication.getPlaylistStore().getFavourites();
        assertEquals(song, favourites.getSong(0).getTitle());
        pop = showTab(again, "Pop");
        ImageView star = (ImageView) row(pop, 0).findViewById(R.id.image_favourite);
        // getCreatedFromResId shows which drawable resource the star was given, here the filled
        // "yes" icon.
        assertEquals(R.drawable.ic_song_favourite_yes, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(0, favourites.getSongCount());
        // Unstarring the last favourite rewrites the file as empty rather than deleting it.
        assertEquals("", file(again, "favourites"));
    }

    @Test
    public void playlistsAreCreatedRenamedPlayedAndDeleted() throws Exception {
        MainActivity main = startApp();
        RecyclerView pop = showTab(main, "Pop");
        String song = title(pop, 2);
        row(pop, 2).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("New playlist…");
        answerDialog("Party Night");
        SongListManager library = MainApplication.getPlaylistStore();
        SongList party = library.findSongListByName("Party Night");
        assertEquals(song, party.getSong(0).getTitle());
        // Each custom list has an entry in songlists of the form name|id|true.
        assertTrue(file(main, "songlists").contains("Party Night|" + party.getListId() + "|true"));
        // The list's own file is named after the list. "Party Night" becomes party_night, and
        // "Karaoke Night" becomes karaoke_night after the rename.
        assertEquals(party.getSong(0).getPath() + "\r\n", file(main, "party_night"));
        assertNotNull(party.getTab());

        // rename from the drawer
        RecyclerView drawer = main.findViewById(R.id.listview_playlists);
        // The drawer list may not have been laid out in the test window. A measure and an explicit
        // 300×800 layout let row find its view holders.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 300, 800);
        // Drawer positions follow getVisibleSongLists(false), so the row is looked up by the
        // list's index there and not by its id.
        int partyRow = library.getVisibleSongLists(false).indexOf(party);
        // The renamed list keeps the same SongList object, so party is still valid after the
        // rename.
        row(drawer, partyRow).findViewById(R.id.image_raname_playlist).performClick();
        answerDialog("Karaoke Night");
        assertEquals("Karaoke Night", party.getName());
        assertTrue(new File(main.getFilesDir(), "karaoke_night").exists());

        // play it: the queue holds its songs and the player opens at the first one
        row(drawer, partyRow).findViewById(R.id.image_play_playlist).performClick();
        Intent player = nextStarted(main);
        assertEquals(YouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player intent carries the position to start at in the "queue" extra. Here it is 0,
        // the first song.
        assertEquals(0, player.getIntExtra("queue", -1));
        assertEquals(song, library.getQueue().getSong(0).getTitle());

        // the more-menu shuffles and empties a built-in list
        int queueRow = library.getVisibleSongLists(false).indexOf(library.getQueue());
        row(drawer, queueRow).findViewById(R.id.image_more_action).performClick();
        pickMenuItem("Shuffle");
        row(drawer, queueRow).findViewById(R.id.image_delete_playlist).performClick();
        // The delete confirmation has no text field; null skips typing and only presses the
        // positive button.
        answerDialog(null);
        assertEquals(0, library.getQueue().getSongCount());
        // Emptying a built-in list keeps the list and rewrites its file as empty, unlike the
        // custom list deleted next.
        assertEquals("", file(main, "queue"));

        // deleting a custom list removes it, its file and its tab
        row(drawer, partyRow).findViewById(R.id.image_delete_playlist).performClick();
        // Deleting a custom list removes it from the store, deletes its file, and removes its
        // entry from songlists.
        answerDialog(null);
        assertNull(library.findSongListByName("Karaoke Night"));
        assertFalse(new File(main.getFilesDir(), "karaoke_night").exists());
        assertFalse(file(main, "songlists").contains("Karaoke Night"));
    }

    @Test
    public void anEmptyOrUsedPlaylistNameIsRefused() {
        MainActivity main = startApp();
        SongListManager library = MainApplication.getPlaylistStore();
        library.createSongList("Party");
        int lists = library.countSongLists(true);
        RecyclerView pop = showTab(main, "Pop");
        row(pop, 0).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("New playlist…");
        // A name of only spaces is refused with name_empty, so the name is checked after
        // whitespace is taken away.
        answerDialog("  ");
        assertEquals(main.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        row(pop, 0).findViewById(R.id.image_playlist).performClick();
        pickMenuItem("New playlist…");
        // "party" is refused as in use because "Party" already exists, so the comparison ignores
        // case.
        answerDialog("party");
        assertEquals(main.getString(R.string.name_in_use), ShadowToast.getTextOfLatestToast());
        // Neither refusal added a list; countSongLists(true) is unchanged.
        assertEquals(lists, library.countSongLists(true));
    }

    @Test
    public void theSongMenuQueuesAndSharesAndSelectionModeActsOnTickedSongs() {
        MainActivity main = startApp();
        SongListManager library = MainApplication.getPlaylistStore();
        RecyclerView folk = showTab(main, "Folk");
        SongList folkList = library.getSongList(3);
        // A long click on a song row opens the song's popup menu, read back through
        // ShadowPopupMenu.
        row(folk, 0).performLongClick();
        pickMenuItem("Add to queue");
        assertEquals(folkList.getSong(0), library.getQueue().getSong(0));
        row(folk, 0).performLongClick();
        pickMenuItem("Share link");
        // Share link starts a chooser. The send intent sits in its EXTRA_INTENT, and its text is
        // the watch URL built from the song's decrypted path.
        Intent send = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=" + folkList.getSong(0).getDecryptedPath(),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // tick two songs and add them to favourites
        shadowOf(main).clickMenuItem(R.id.action_select);
        // In selection mode each row shows its checkbox. A tap on a row toggles it instead of
        // playing the song.
        CheckBox check = (CheckBox) row(folk, 1).findViewById(R.id.check_song);
        assertEquals(View.VISIBLE, check.getVisibility());
        row(folk, 1).performClick();
        row(folk, 2).performClick();
        assertTrue(check.isChecked());
        shadowOf(main).clickMenuItem(R.id.action_selection_add);
        pickMenuItem("Favourites");
        assertEquals(2, library.getFavourites().getSongCount());
        // Ticked songs are added in list order, so the second Folk song comes first in favourites.
        assertEquals(folkList.getSong(1), library.getFavourites().getSong(0));

        // in the favourites tab, the ticked song is removed
        RecyclerView favourites = showTab(main, "Favourites");
        shadowOf(main).clickMenuItem(R.id.action_select);
        row(favourites, 0).performClick();
        // Remove acts on the ticked rows of the tab being shown, here favourites. Only the first
        // row was ticked, so the third Folk song is left.
        shadowOf(main).clickMenuItem(R.id.action_selection_remove);
        assertEquals(1, library.getFavourites().getSongCount());
        assertEquals(folkList.getSong(2), library.getFavourites().getSong(0));
    }
}
