/*
 * Holds one named song list: its songs in display order, an index from path to song for lookups,
 * and a filtered view built from the searchable flags that SongListManager sets. The numeric list
 * id decides the list's role (all songs, favourites, queue, history, downloads, user list or
 * custom), and that role changes how songs are added, removed, saved and loaded. Mutating methods
 * can write the list to a file in the app's files directory through save. load rebuilds the list,
 * resolving most stored paths against the all-songs list, so that list has to be filled first. The
 * list also carries the tab, fragment, menu item and adapter that display it.
 */
package pms.karatube.playlist;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import pms.karatube.gui.MainApplication;
import pms.karatube.gui.helper.DraggableRecyclerAdapter;
import pms.karatube.utils.AppUtils;

public class SongList implements  Comparable{
    public static int TYPE_NONE = 0;
    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;
    public static int TYPE_THREE = 3;
    public static int TYPE_FOUR = 4;
    public static int TYPE_FIVE = 5;
	private Fragment fragment;
	private final int listId;
	private final ArrayList<Song> songs;
	private final ArrayList<Song> filteredSongs;
	/**
	 * Maps a path to a song in songs. When duplicates are allowed, the last song added with that
	 * path is the one indexed, and removeSong keeps the key while any equal song remains.
	 */
	private final HashMap<String, Song> songIndex;
	private String name;
    private String fileName = "";
	private TabLayout.Tab tab;
	private DraggableRecyclerAdapter view;
	/**
	 * Sort key used by compareTo and by the manager's sorted views; the manager renumbers it from
	 * zero after a list is removed.
	 */
	private int order; 
    private boolean expandable;
    private boolean ephemeral;
    private boolean filtered;
    private MenuItem menuItem;

    public SongList(int order, int listId, String name, boolean expandable) {
        this.listId = listId;
        this.name = name;
        this.order = order;
        this.expandable = expandable;
        this.filteredSongs = new ArrayList<>();
        // Id 0 is the all-songs list, so it gets larger initial capacities; these only avoid
        // regrowth and do not limit the size.
        if (listId == 0) {
            // all songs
            this.songs = new ArrayList<>(100000);
            this.songIndex = new HashMap<>(100000);
        } else {
            this.songs = new ArrayList<>(10000);
            this.songIndex = new HashMap<>(10000);
        }
    }

    private int getOrder() {
        return order;
    }

    private Song findSong(String songPath) {
        return songIndex.get(songPath);
    }

    private boolean containsPath(String songPath) {
        return songIndex.containsKey(songPath);
    }

    private void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * Returns an empty list with the same order, id, name and expandable flag; songs, file name
     * and display references are not carried over.
     */
    public SongList copy() {
        return new SongList(getOrder(), getListId(), getName(), isExpandable());
    }

    public Fragment getFragment() {
    	return fragment;
    }
    
    public void shuffle() {
        // Reorders songs in place with a fresh Random for each call; songIndex needs no change
        // because it is keyed by path.
        long seed = System.nanoTime();
        Collections.shuffle(getSongs(), new Random(seed));
    }
    
    public boolean isEphemeral() {
    	return ephemeral;
    }

    public ArrayList<Song> getSongs() {
    	return songs;
    }

    public Song getSong(int index) {
    	// Returns null for an index at or past the end instead of throwing; a negative index still
    	// throws from ArrayList.get.
    	return index < getSongs().size() ? getSongs().get(index) : null;
    }
    
    public void insertSong(int position, Song track, boolean save) {
        // position must lie in 0..size, or ArrayList.add throws before the index is updated.
        getSongs().add(position, track);
        songIndex.put(track.getPath(), track);
        // Songs in the favourites list carry selected = true, which removeSong and clearSongs
        // undo.
        if (isFavourites()) {
            track.setSelected(true);
        }
        if (save) {
            save();
        }
	}

	public void setTab(TabLayout.Tab tab) {
		this.tab = tab;
	}

    public void setFragment(Fragment fragment) {
    	this.fragment = fragment;
    }

    public void setMenuItem(MenuItem menuItem) { 
    	this.menuItem = menuItem;
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    /**
     * Only the first equal song is removed, and its path leaves the index only when no copy
     * remains. For downloads the album field is treated as a local file path and that file is
     * deleted.
     */
    public void removeSong(Song track, boolean save) {
        // The song is removed inside the for-each and the loop breaks at once, so the iterator
        // never advances after the list has changed.
        for (Song t : getSongs()) {
            if (t.equals(track)) {
                if (isFavourites()) {
                    t.setSelected(false);
                }
                if (isDownloads()) {
                    File file = new File(t.getAlbum());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                getSongs().remove(t);
                break;
            }
        }
        // A remaining copy keeps the key: removing a from [a, a] leaves [a], and a stays indexed.
        if (!getSongs().contains(track)) {
            songIndex.remove(track.getPath());
        }
        if (save) {
            save();
        }
    }
    
    public void addSong(Song track, boolean noDuplicates, boolean save) {
        // With noDuplicates false the song is appended even if its path is already present, and
        // songIndex then points to the newest song.
        if (!noDuplicates || !containsSong(track)) {
            getSongs().add(track);
            songIndex.put(track.getPath(), track);
            if (isFavourites()) {
                track.setSelected(true);
            }
            if (save) {
                save();
            }
        }
    }

    public void setView(DraggableRecyclerAdapter view) {
        this.view = view;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public boolean containsSong(Song track) {
        return containsPath(track.getPath());
    }

    public String getName() {
    	return name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setFileName(String fileName) {
        this.fileName = AppUtils.sanitizeFileName(fileName);
    }

    public void applyFilter(boolean filter) {
        // rebuild the filtered songs from the searchable ones
        setFiltered(filter);
        // filteredSongs is emptied either way and stays empty when filter is false;
        // getVisibleSongs then returns songs, because filtered is false.
        getFilteredSongs().clear();
        if (filter) {
            for (Song song : getSongs()) {
                if (song.isSearchable()) {
                    getFilteredSongs().add(song);
                }
            }
        }
    }

    public void clearSongs(boolean save) {
        // Selection flags are cleared only when saving, so clearSongs(false) leaves favourites'
        // songs marked as selected.
        if (save) {
            for (Song song : getSongs()) {
                if (isFavourites()) {
                    song.setSelected(false);
                }
            }
        }
        getSongs().clear();
        songIndex.clear();
        if (save) {
            save();
        }
    }

    public boolean isExpandable() {
        return expandable;
    }

    @Override
    public Object clone() {
        return this.copy();
    }
    
    @Override
    public int compareTo(Object arg0) {
        // Orders by the order field; an argument that is not a SongList throws ClassCastException.
        return Integer.compare(this.getOrder(), ((SongList)arg0).getOrder());
    }

    public void setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
    }

    public boolean isFavourites() {
        return getListId() == 1004;
    }

    public boolean isQueue() {
        return getListId() == 1002;
    }

    public boolean isRecent() {
        return getListId() == 1001;
    }

    public boolean isUserList() {
        return getListId() == 9999;
    }

    public boolean isSearchResults() {
        return getListId() == 1005;
    }

    public boolean isHistory() {
        return getListId() == 1003;
    }

    public boolean isAllSongs() {
        return getListId() == 0;
    }

    public boolean isPinned() {
        return getListId() == 1000;
    }

    public boolean isDownloads() {
        return getListId() == 1006;
    }

    public int getListId() {
        return listId;
    }

    public int getSongCount() {
        return getSongs() == null ? 0 : getSongs().size();
    }

    public ArrayList<Song> getFilteredSongs() {
        return filteredSongs;
    }

    public ArrayList<Song> getVisibleSongs(){
        // The user list and the recent list always show every song, even while a filter is active.
        return this.isFiltered() && !isUserList() && !isRecent() ? filteredSongs : songs;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void save() {
		try {
			// Only queue, favourites, history, custom, user and downloads lists are written; all
			// songs, recent, pinned and search results return here.
			if (!this.isQueue() && !this.isFavourites() && !this.isHistory() && !this.isCustom() &&
                    !isUserList() && !this.isDownloads()) {
				return;
			}
			// With no file name set, nothing is written.
			if(this.getFileName().equals("")) {
				return;
			}
			File dir = MainApplication.getMainActivity().getFilesDir();
            File file = new File(dir, getFileName());
			if (!file.exists()) {
				file.createNewFile();
			}
            // Overwrites the file with one CRLF-ended line per song. User and downloads lists
            // write full toLine records because load parses their metadata; the other lists write
            // only paths.
            FileWriter writer = new FileWriter(file, false);
			for (Song t : getSongs()) {
                writer.append(t.toLine(isUserList() || isDownloads()));
                writer.append("\r\n");
            }
            writer.flush();
            writer.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
    }

    public void deleteFile() {
        // Only custom lists lose their file; built-in lists keep theirs.
        if (!this.isCustom()) {
            return;
        }
        File dir = MainApplication.getMainActivity().getFilesDir();
        File file = new File(dir, this.getFileName());
        if (!file.exists()) {
            return;
        }
        file.delete();
    }

    /**
     * Songs are appended to whatever the list already holds; nothing is cleared first.
     */
    public void load() {
		File dir = MainApplication.getMainActivity().getFilesDir();
        File file = new File(dir, getFileName());
        if (getFileName().equals("")) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        try (InputStreamReader inputStream = new InputStreamReader(new FileInputStream(file));
             BufferedReader reader = new BufferedReader(inputStream)) {
            String line;
            String trackPath;
            Log.i("songstube", "start read " + getName());
            while ((line = reader.readLine())!= null) {
                // User and downloads files hold full records; the files of other lists hold one
                // path per line.
                if (this.isUserList() || this.isDownloads()) {
                    Song track = new Song();
                    track.parseLine(line);
                    if (this.isUserList()) {
                        // User-list records go into all songs unless that path is already there.
                        // The lookup below then adds the all-songs instance to this list, not the
                        // parsed one.
                        MainApplication.getPlaylistStore().getAllSongsList().addSong(track, true, false);
                    } else {
                        // Downloads keep their parsed song objects and skip the all-songs lookup;
                        // a path that is already present is dropped.
                        addSong(track, true, false);
                    }
                    trackPath = track.getPath();
                } else {
                    trackPath = line;
                }
                if (!this.isDownloads()) {
                    // check if the songs stored in the song list still exist in All Songs
                    Song originalTrack = MainApplication.getPlaylistStore().getAllSongsList().findSong(trackPath);
                    if(originalTrack != null) {
                        if (isFavourites()) {
                            originalTrack.setSelected(true);
                        }
                        // There is no duplicate check here, so a path written twice in the file
                        // appears twice, while paths missing from all songs are dropped.
                        addSong(originalTrack, false, false);
                    }
                }
            }
            Log.i("songstube", "end read " + getName());
        } catch(Exception e) {
            // A malformed line ends the read at that point; songs added before it stay.
            e.printStackTrace();
		}
    }

    public String getFileName() {
        return fileName;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public TabLayout.Tab getTab() {
        return tab;
    }

    public boolean isCustom() {
        // Ids of 10000 and up mark custom lists, the range SongListManager.createSongList draws
        // from.
        return getListId() >= 10000;
    }

    public DraggableRecyclerAdapter getView() {
        return view;
    }

    public void refreshView() {
        // Clears the adapter's items when an adapter is attached; with none attached this does
        // nothing.
        if (getView() != null) {
            getView().clearItems();
        }
    }
}
