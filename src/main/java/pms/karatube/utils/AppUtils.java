/*
 * Helpers for app-wide tasks: ids, text cleanup, file names, cache and zip handling, fonts,
 * permissions, search queries and song-list files. Song-list files hold pipe-separated lines, with
 * the id first and one name per language after it. readSongList turns each valid line into
 * "localizedName|id". writeSongList and syncSongs both take that reordered form, so they must
 * split it with the name first and the id second. syncSongs merges the file into a
 * SongListManager, and withKeywords and localizeDescription read the preferences and the device
 * language.
 */
package pms.karatube.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

import pms.karatube.gui.MainApplication;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.songstube.R;

public class AppUtils {
	
	public static String randomId() {
		// A UUID string is 36 characters with four dashes, so the result is 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String stripAccents(String s) {
		// After accents are stripped, spaces and commas are removed too, so "Caffè, blu" becomes
		// "Caffeblu".
		s = StringUtils.stripAccents(s);
		s = StringUtils.replace(s, "à", "a");
		s = StringUtils.replace(s, "é", "e");		
		s = StringUtils.replace(s, "è", "e");
		s = StringUtils.replace(s, "ì", "i");
		s = StringUtils.replace(s, "ò", "o");
		s = StringUtils.replace(s, "ù", "u");
		s = StringUtils.replace(s, " ", "");
		return StringUtils.replace(s, ",", "");
	}
	
	public static void clearCache(Context context) {
		try {
		    final File cache = context.getCacheDir();
		    // This deletes the cache directory itself as well as its contents, and any failure is
		    // silently ignored.
		    deleteRecursively(cache);
		} catch (Exception ex) { }
	}

	public static void overrideTypeface(Context context, String typefaceName, String assetPath) {
		try {
			final Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			// typefaceName must name a static Typeface field, because set(null, …) writes a
			// static; if it does not, the catch logs the font that could not be applied.
			final Field typefaceField = Typeface.class.getDeclaredField(typefaceName);
			typefaceField.setAccessible(true);
			typefaceField.set(null, customTypeface);
		} catch (Exception e) {
			Log.e("songstube", "Can not set custom font " + assetPath + " instead of " + typefaceName);
		}
	}
	
	public static void writeSongList(File filePath, File file) throws IOException {
		try (FileWriter output = new FileWriter(filePath)) {
			// Every written line is marked as having subtitles.
			boolean subtitles = true;
		
			// readSongList has already swapped the fields, so each line is written as
			// "listName|id|true", not in the source file's order.
			for (final String songListStr : readSongList(file)) {
			
				//Read the line
				final String[] songList = songListStr.split("\\|");
			
				int x = 0;
			
				//Save title
				output.append(songList[x++]).append("|");
				//Save id
				output.append(songList[x++]).append("|");
				//Save has subtitles
				output.append(Boolean.toString(subtitles));
				// Lines end with CRLF.
				output.append("\r\n");
			}
		
			output.flush();
		}
	}
	
	public static void unzip(InputStream is, File unzipPath) {
		final String outPath = unzipPath.getAbsolutePath() + File.separatorChar;
		ZipEntry entry;
		File outFile;
		try (ZipInputStream zis = new ZipInputStream(is)) {
			// Each entry's canonical path must be the target directory or lie inside it; any other
			// entry is skipped, so names such as "../x" cannot write outside unzipPath.
			final String canonicalBase = unzipPath.getCanonicalPath();
			while ((entry = zis.getNextEntry()) != null) {
				outFile = new File(outPath + entry.getName());
				final String canonicalOut = outFile.getCanonicalPath();
				if (!canonicalOut.equals(canonicalBase)
						&& !canonicalOut.startsWith(canonicalBase + File.separator)) {
					continue;
				}
				
                // A directory entry is only made, where it is missing; it is never opened as a file.
                if (entry.isDirectory() || !outFile.exists()) {					
					if (entry.isDirectory()) {
						outFile.mkdirs();
						continue;
					}
                } else {
                    // An existing file is deleted before its entry is written again.
                    outFile.delete();
                }
				
				final byte[] buffer = new byte[4096];
			    int count;
				try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile), 4096)) {
					while ((count = zis.read(buffer, 0, 4096)) != -1) {
						os.write(buffer, 0, count);
					}
					os.flush();
				}
			}
		} catch (Exception e) {
			// Errors are only printed, so entries extracted before a failure stay on disk.
			e.printStackTrace();
		}
	}
	
	public static boolean fileExists(Context context, String path) {
		// The path is resolved inside the app's private files directory.
		final File file = context.getFileStreamPath(path);
		return file != null && file.exists();
	}
	
	public static boolean syncSongs(SongListManager songListManager, File file) throws IOException {
		final String[] songListLines = readSongList(file);
		boolean changed = false;
		String title;
		int id;
		
		for (final String songListStr : songListLines) {
			
			//Read the line
			final String[] songList = songListStr.split("\\|");
			int x = 0;
			
			//Read title
			title = songList[x++];
			//Read id
			id = Integer.parseInt(songList[x++]);
			
			// A list id missing from the manager is added, with its index taken from
			// countSongLists(true); an existing list is only renamed when its name differs
			// ignoring case.
			final SongList existing = songListManager.getSongList(id);
			if (existing == null) {
				//Add song list
				SongList newSongList = new SongList(songListManager.countSongLists(true), id, title, true);
				songListManager.addSongList(newSongList);
			} else {
				if (existing.getName().equalsIgnoreCase(title)) {
					continue;
				}
				existing.setName(title);
			}
			
			changed = true;
		}
		int i, max;
		// Second pass: each non-custom list whose id is absent from the file is marked ephemeral
		// rather than removed.
		for (final Map.Entry<Integer, SongList> entry : songListManager.getSongLists().entrySet()) {
			if (entry.getValue().isCustom()) //Never remove custom songs lists
				continue;
			
			boolean found = false;
			for (i = 0, max = songListLines.length; i < max; i++) {
				// The lines are already in "name|id" form, so the id is at index 1.
				if (Integer.valueOf(songListLines[i].split("\\|")[1]).equals(entry.getKey())) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				entry.getValue().setEphemeral(true);
				changed = true;
			}
			
		}
		// True when any list was added, renamed or marked ephemeral.
		return changed;
	}
	
	public static String[] readSongList(File file) throws IOException {
		String nextLine;
		final ArrayList<String> songLists = new ArrayList<String>();
		
		try (BufferedReader input = new BufferedReader(new FileReader(file))) {
			while ((nextLine = input.readLine()) != null) {
				//Skip invalids
				if (nextLine.trim().length() < 20)
					continue;
			
				final String[] fields = nextLine.split("\\|");
				final String id = fields[0];
				String songListName = fields[1];

				//Check locale
				final String lang = Locale.getDefault().getLanguage();	
				if (lang.equalsIgnoreCase(Locale.ITALIAN.toString())) {	
					songListName = fields[2];
				} else if (lang.equalsIgnoreCase(Locale.GERMAN.toString())) {
					songListName = fields[3];
				} else if (lang.equalsIgnoreCase(Locale.FRENCH.toString())) {
					songListName = fields[4];
				}

				// The order is reversed here: "id|name|..." becomes "localizedListName|id".
				songLists.add(songListName + "|" + id);
			}
		}
		return songLists.toArray(new String[] { });
	}
	
	public static String recordFileName() {
		// Yields "rec_" and a 14-digit local timestamp, with one-second resolution.
		return "rec_" + DateFormat.format("yyyyMMddHHmmss", new Date());
	}

	public static String sanitizeFileName(String string) {
		// Every character except ASCII letters, digits, dots and hyphens becomes "_", so "My
		// Song!.mp4" becomes "my_song_.mp4".
		string = string.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
		return string.toLowerCase();
	}
	
	public static boolean hasPermission(Context context, String permission) {
		final int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Children are deleted before their directory, and the first failure stops the walk and
	 * returns false; for null or a missing path it returns false.
	 */
	private static boolean deleteRecursively(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        final String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            final boolean success = deleteRecursively(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	        return dir.delete();
	    }
	    
	    if (dir != null && dir.isFile()) {
	    	return dir.delete();
	    }
	    
	    return false;
	}
	
	public static String withKeywords(String query) {
		// The user's keyword preference falls back to the search_terms resource.
		final String keywords = Preferences.getInstance().getStringWithDefault("key_karaoke_keywords", MainApplication.getAppResources().getString(R.string.search_terms));
		if (keywords != null) {
			// Whitespace-separated keywords become an OR group ahead of the query: with "karaoke
			// lyrics" and "queen", the result is "(karaoke|lyrics) queen".
			query = "(" + keywords.trim().replaceAll("\\s+", "|") + ") " + query;
		}		
		return query;
	}
	
	public static String localizeDescription(String titles) {
		if (titles == null || titles.trim().equals("")) {
			return "";
		}
		
		String[] titlesArray = titles.split("\\|");
		final String[] fixedTitlesArray = new String[8];
		final int size = titlesArray.length;
		// The first seven slots are filled, and any missing translation is padded with the entry
		// at index 1.
		for (int i = 0; i < 7; i++) {
			if (i < size) {
				fixedTitlesArray[i] = titlesArray[i];
			} else {
				fixedTitlesArray[i] = titlesArray[1];
			}
		}
		titlesArray = fixedTitlesArray;
		
		// The index choice matches readSongList: 2, 3 and 4 for Italian, German and French, and 1
		// otherwise.
		final String lang = Locale.getDefault().getLanguage();	
		if (lang.equalsIgnoreCase(Locale.ITALIAN.toString())) {	
			titles = titlesArray[2];
		} else if (lang.equalsIgnoreCase(Locale.GERMAN.toString())) {
			titles = titlesArray[3];
		} else if (lang.equalsIgnoreCase(Locale.FRENCH.toString())) {
			titles = titlesArray[4];
		} else {
			titles = titlesArray[1];
		}

		// Each "- " starts a new line, so dash-separated items are shown one per line.
		titles = titles.replaceAll("- ", "\r\n- ");
		return titles;
	}
	
}
