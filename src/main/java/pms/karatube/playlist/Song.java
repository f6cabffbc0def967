/*
 * Holds one track's metadata and display state, and converts it to and from the pipe-separated
 * lines that song lists store on disk. The artist and title setters also keep accent-stripped
 * copies, which matchesFilter searches, so those two fields should change only through their
 * setters. Paths can be stored through AesCipher with setEncryptedPath and read back with
 * getDecryptedPath. A song's identity is its stored path alone, and SongList uses that same path
 * as its index key.
 */
package pms.karatube.playlist;

import pms.karatube.utils.AppUtils;
import pms.karatube.utils.AesCipher;

public class Song {
	private String path;
	private String title;
	private String artist;
	private String album;
	private int duration;
	private int year;
	private int position;
	private String notes;
	private boolean hasVideo;
    private boolean marked;
    private boolean filtered;
	/**
	 * SongList sets this to true for songs in the favourites list and clears it when they leave
	 * that list.
	 */
	private boolean selected;
	private boolean playing;
	private boolean loaded;
    /**
     * Set by SongListManager.filter for each song in the all-songs list; SongList.applyFilter
     * keeps only the songs where it is true.
     */
    private boolean searchable;
    /**
     * Accent-stripped forms of artist and title, rebuilt by setArtist and setTitle; matchesFilter
     * searches these rather than the displayed strings.
     */
    private String artistTokens;
    private String titleTokens;

	public Song() {
        this.path = "";
		this.title = "";
		this.artist = "";
        this.album = "";
		this.duration = 0;
		this.year = 0;
		this.position = 0;
		this.notes = "";
		this.hasVideo = false;
        this.marked = false;
        this.filtered = false;
		this.selected = false;
		this.playing = false;
		this.loaded = false;
        this.searchable = false;
        this.artistTokens = "";
        this.titleTokens = "";
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	/**
	 * If decrypt throws, the stack trace is printed and the stored path is returned unchanged.
	 */
	public String getDecryptedPath() {
		AesCipher cipher = new AesCipher();
		String result = path;
		try {
			result = cipher.decrypt(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The stored path is replaced only when encryption succeeds; after an exception the previous
	 * path stays.
	 */
	public void setEncryptedPath(String path) {
		AesCipher cipher = new AesCipher();
		try {
			path = cipher.encrypt(path);
			setPath(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Compares by substring against the stripped tokens, so the filter must already have its
	 * accents stripped, as SongListManager.filter does. With both flags false nothing matches.
	 */
	public boolean matchesFilter(String filter, boolean includeTitle, boolean includeArtist){
		return (includeTitle && this.titleTokens.contains(filter)) ||
                (includeArtist && this.artistTokens.contains(filter));
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

    public String getTitle() {
		return title;
	}

	/**
	 * Without notes only the path is written. With notes, nine fields follow in the order
	 * parseLine reads them, each ending in "|", e.g. p|1999|A|T|240|true|Al|N|3|.
	 */
	public String toLine(boolean includeNotes){
		StringBuilder ret = new StringBuilder();
		if(!includeNotes){
			ret.append(getPath());
		}else{
			ret.append(getPath());
			ret.append("|").append(getYear());
			ret.append("|").append(getArtist());
			ret.append("|").append(getTitle());
			ret.append("|").append(getDuration());
			ret.append("|").append(hasVideo());
			ret.append("|").append(getAlbum());
			ret.append("|").append(getNotes());
			ret.append("|").append(getPosition());
			ret.append("|");
		}
		return ret.toString();
	}

	public void setTitle(String title) {
		// Null becomes the empty string, so titleTokens is never null when matchesFilter calls
		// contains on it.
		if(title == null) {
			title = "";
		}
		this.title = title;
		this.titleTokens = AppUtils.stripAccents(title);
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		if(artist == null) {
			artist = "";
		}
		this.artist = artist;
		this.artistTokens = AppUtils.stripAccents(artist);
	}

    public void setSearchable(boolean searchable) {
	    this.searchable = searchable;
    }

	public int getDuration() {
		return duration;
	}

    public void setAlbum(String album){
        this.album = album;
    }

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

    public int getYear() {
		return year;
	}

	/**
	 * Needs at least six fields or the indexing throws, and year, duration and position must be
	 * integers or parseInt throws. String.split drops trailing empty strings, so "p|0|A|T|0|true|"
	 * yields 6 parts and album, notes and position keep their defaults.
	 */
	public void parseLine(String track) {
		String[] parts = track.split("\\|");
		int count = parts.length;
		this.setPath(parts[0]);
		this.setYear(Integer.parseInt(parts[1]));
		this.setArtist(parts[2]);
		this.setTitle(parts[3]);
		this.setDuration(Integer.parseInt(parts[4]));
		// toLine writes the flag as "true"/"false"
		this.setHasVideo(parts[5].equals("1") || parts[5].equals("true"));
		if(count > 6) {
			this.setAlbum(parts[6]);
		}
		if(count > 7) {
			this.setNotes(parts[7]);
		}
        if(count > 8) {
            this.setPosition(Integer.parseInt(parts[8]));
        }
	}

	public void setLoaded(boolean _loaded){
		loaded = _loaded;
	}

	public void setNotes(String _notes){
		notes = _notes;
	}

	public boolean hasVideo() {
		return hasVideo;
	}

	/**
	 * Equal when the other object is a Song or a subclass with the same path string; every other
	 * field is ignored, so two entries with one path count as the same song.
	 */
	@Override
	public boolean equals(Object value){
		if(value == null) {
            return false;
        }
		if(!(Song.class.isAssignableFrom(value.getClass()))){
			return false;
		}
		Song comparable = (Song)value;
		return this.path.equals(comparable.path);
	}

    public String getAlbum(){
        return album;
    }

	public boolean isSelected() {
		return selected;
	}

	public boolean isFiltered() {
		return filtered;
	}

    public boolean isSearchable() {
		return searchable;
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isLoaded(){
		return loaded;
	}

    public int getPosition(){
        return position;
    }

	public String getNotes(){
		return notes;
	}

	@Override
	public String toString(){
		return title;
	}
}
