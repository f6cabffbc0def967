/*
 * Keeps every SongList in a map keyed by list id, and saves the set of lists to a "songlists" file
 * of name|id|expandable lines, while each list stores its own songs. Display order comes from each
 * list's order field through sortAndFilter, and the accessors at the end fetch built-in lists by
 * fixed id. filter marks each song in the all-songs list as searchable or not, then has every list
 * rebuild its filtered view and refresh its adapter. load also assigns the fixed file names of the
 * favourites, history, queue and user lists, so those lists must be in the map by the time it
 * reaches that step.
 */
package pms.karatube.playlist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pms.karatube.gui.MainApplication;
import pms.karatube.utils.AppUtils;

public class SongListManager {
    private final HashMap<Integer, SongList> songLists;
    private String filterText;
    public SongListManager() {
        songLists = new HashMap<>();
    }

    /**
     * Sorts entries with SongList.compareTo, i.e. by order, so orders 2, 0, 1 become 0, 1, 2, and
     * copies them into a LinkedHashMap that keeps that order. Unless all is set, only expandable
     * lists are kept; the cast requires V to be SongList at run time.
     */
    private <K, V extends Comparable<? super V>> Map<K, V> sortAndFilter(Map<K, V> map, boolean all) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            if (all || ((SongList) entry.getValue()).isExpandable()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private ArrayList<Song> getAllSongs() {
        return getAllSongsList().getSongs();
    }

    public int countSongLists(boolean all) {
        if (all) {
            return getSongLists().size();
        } else {
            int count = 0;
            for (Map.Entry<Integer, SongList> entry : getSongLists().entrySet()) {
                SongList list = entry.getValue();
                if(list.isExpandable()) {
                    count++;
                }
            }
            return count;
        }
    }
    public HashMap<Integer, SongList> getSongLists() {
        return songLists;
    }

    public SongList getSongList(Integer listId) {
        return getSongLists().get(listId);
    }

    public SongList findSongListByName(String name) {
        // The name has every other character replaced with an underscore and is lowercased, so "My
        // List!" becomes "my_list_". It is then compared with file names set through
        // AppUtils.sanitizeFileName, so a match needs both to produce the same text. Only custom
        // lists are searched.
        name = name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_").toLowerCase();
        for (Map.Entry<Integer, SongList> entry : getSongLists().entrySet()) {
            SongList list = entry.getValue();
            if (list.isCustom() && name.equals(list.getFileName())){
                return list;
            }
        }
        return null;
    }
    public void filter(String filterText, boolean includeTitle, boolean includeArtist, boolean force) {
        try {
            // Accents are stripped before the comparison, in the same way as the tokens that each
            // song keeps.
            filterText = AppUtils.stripAccents(filterText);
            // The pass is skipped when the stripped text equals the previous filter, unless force
            // is set.
            if (force || this.filterText == null || !this.filterText.equals(filterText)) {
                this.filterText = filterText;
                Log.i("songstube", "start filtering: " + this.filterText);
                // Blank text turns matching off: every song becomes unsearchable and each list's
                // filtered flag goes false, so every list shows all its songs. Non-blank text is
                // matched untrimmed.
                boolean match = !this.filterText.trim().equals("");
                for (Song song : getAllSongs()) {
                    // match the filter against artist and/or title
                    if (!match || !song.matchesFilter(filterText, includeTitle, includeArtist)) {
                        song.setSearchable(false);
                    } else {
                        song.setSearchable(true);
                    }
                }
                // apply filter to all lists
                for (Map.Entry<Integer, SongList> entry : getSongLists().entrySet()) {
                    SongList list = entry.getValue();
                    list.applyFilter(match);
                    if (list.getView() != null) {
                        list.getView().refreshItems();
                    }
                }
                Log.i("songstube", "end filtering");
            }
        } catch (Exception e) {
            // Any exception stops the pass and is printed; lists already processed keep their new
            // state.
            e.printStackTrace();
        }
    }

    public void addSongList(SongList list) {
        // A list whose id is already in the map replaces the earlier one.
        getSongLists().put(list.getListId(), list);
    }

    public void renameSongList(SongList songList, String newName) {
        if (songList == null || !songList.isCustom()) {
            return;
        }
        // if there is already a song list with the new name, return
        if (findSongListByName(newName) != null) {
            return;
        }
		// The name and file change only when the old file exists; the index is saved either way.
		File dir = MainApplication.getMainActivity().getFilesDir();
        File prev = new File(dir, songList.getFileName());
        if (prev.exists()) {
            songList.setName(newName);
            songList.setFileName(newName);
            prev.renameTo(new File(dir, songList.getFileName()));
        }
        save();
    }

    public ArrayList<SongList> getSortedSongLists(boolean all) {
        Map<Integer, SongList> songListsSorted = sortAndFilter(songLists, all);
        return new ArrayList<>(songListsSorted.values());
    }

    public SongList createSongList(String listName) {
        if (findSongListByName(listName) != null) {
            return null;
        }
        // Custom ids fall in 10000..19999, which keeps isCustom true for every created list. Ids
        // are random; one already in use is drawn again, so no list replaces another in the map.
        int listId = 10000 + (int) (Math.random() * 10000);
        while (getSongList(listId) != null) {
            listId = 10000 + (int) (Math.random() * 10000);
        }
        // The new list's order is the current list count, which places it last when orders run
        // 0..n-1.
        SongList list = new SongList(countSongLists(true), listId, listName, true);
        list.setFileName(listName);
        // Writes an empty file for the list before registering it, then saves the index so the
        // list is read back on the next load.
        list.save();
        addSongList(list);
        save();
        return list;
    }

    /**
     * Overwrites songlists with one line per non-ephemeral list in order, e.g. Party|12345|true.
     * load reads the first field back as both the name and the file name.
     */
    public void save() {
        try {
			File dir = MainApplication.getMainActivity().getFilesDir();
			File file = new File(dir, "songlists");
			if (!file.exists()) {
				file.createNewFile();
			}
            FileWriter writer = new FileWriter(file, false);
            ArrayList<SongList> lists = getSortedSongLists(true);
            for (SongList list : lists) {
                if(!list.isEphemeral()) {
                    writer.append(list.getName());
                    writer.append("|").append(String.valueOf(list.getListId()));
                    writer.append("|").append(Boolean.toString(list.isExpandable()));
                    writer.append("\r\n");
                }
            }
            writer.flush();
            writer.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void removeSongList(SongList list) {
        if (list == null) {
            return;
        }
        getSongLists().remove(list.getListId());

        list.deleteFile();
        // Remaining lists are renumbered from zero in their current order, e.g. orders 0, 1, 2, 3
        // with order 1 removed become 0, 1, 2.
        int order = 0;
        for (SongList l : getSortedSongLists(true)) {
            l.setOrder(order);
            order++;
        }
        save();
    }

    public int countVisibleSongLists(boolean all) {
        int result = 0;
        for (Map.Entry<Integer, SongList> entry : getSongLists().entrySet()) {
            SongList l = entry.getValue();
            // Counts custom, favourites, queue, history and downloads lists; with all false, only
            // the expandable ones.
            if (l.isCustom() || l.isFavourites() || l.isQueue() || l.isHistory() || l.isDownloads()) {
                if (all || l.isExpandable()) {
                    result++;
                }
            }
        }
        return result;
    }

    public void load() {
        File dir = MainApplication.getMainActivity().getFilesDir();
        File file = new File(dir, "songlists");
        if (!file.exists()) {
            return;
        }
        try (InputStreamReader inputStream = new InputStreamReader(new FileInputStream(file));
             BufferedReader reader = new BufferedReader(inputStream)) {
            String line;
            while ((line = reader.readLine())!= null) {
                // Each line needs three fields with an integer id, or the read stops there. Lists
                // get orders in file order, after any lists already in the map.
                String[] parts = line.split("\\|");
                int songListId = Integer.parseInt(parts[1]);
                SongList list = new SongList(countSongLists(true), songListId, parts[0], Boolean.valueOf(parts[2]));
                list.setFileName(parts[0]);
                // The user list is never expandable, whatever flag was stored for it.
                if (list.isUserList()) {
                    list.setExpandable(false);
                }
                addSongList(list);
            }

            // These four lists must already be in the map; a missing one throws, and the reader is
            // closed all the same.
            getFavourites().setFileName("favourites");
            getHistory().setFileName("history");
            getQueue().setFileName("queue");
            getUserList().setFileName("user");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getSongCount() {
        return getAllSongs().size();
    }

    public ArrayList<SongList> getVisibleSongLists(boolean all) {
        ArrayList<SongList> sortedLists = getSortedSongLists(all);

        ArrayList<SongList> visibleLists = new ArrayList<>();
        // Queue, history and favourites come first in that fixed order, then custom lists by
        // order; downloads and the other built-in lists are not added here.
        if (all || getQueue().isExpandable()) {
            visibleLists.add(getQueue());
        }
        if (all || getHistory().isExpandable()) {
            visibleLists.add(getHistory());
        }
        if (all || getFavourites().isExpandable()) {
            visibleLists.add(getFavourites());
        }

        for (SongList l : sortedLists) {
            if (l.isCustom() && (all || l.isExpandable())) {
                visibleLists.add(l);
            }
        }
        return visibleLists;
    }
    public SongList getAllSongsList() {
        // Id 0 is the all-songs list that filter and SongList.load read from.
        return getSongLists().get(0);
    }
    public SongList getFavourites() {
        return getSongLists().get(1004);
    }
    public SongList getSearchResults() {
        return getSongLists().get(1005);
    }
    public SongList getUserList() {
        return getSongLists().get(9999);
    }
    public SongList getHistory() {
        return getSongLists().get(1003);
    }
    public SongList getQueue() {
        return getSongLists().get(1002);
    }
    public SongList getRecent() {
        return getSongLists().get(1001);
    }
    public SongList getPinned() {
        return getSongLists().get(1000);
    }
    public SongList getDownloads() {
        return getSongLists().get(1006);
    }
}
