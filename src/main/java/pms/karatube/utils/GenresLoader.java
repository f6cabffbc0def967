/*
 * Loads the song database from a text stream on a background thread, while a non-cancelable
 * spinner dialog shows progress and a partial wake lock keeps the CPU running. onPreExecute
 * creates the dialog and the lock. doInBackground parses one song per line into the library's
 * lists. onPostExecute releases the lock, dismisses the dialog and hands control back to the
 * MainActivity that must be the context. The flags decide whether lists are cleared first, whether
 * the queue is reloaded, and which follow-up the activity runs.
 */
package pms.karatube.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import pms.karatube.gui.MainActivity;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.karatube.playlist.SongListManager;
import pms.songstube.R;

/**
 * Helper class used to load the database in background (start and update)
 * Showing a process dialog during the execution
 *
 */

public class GenresLoader extends AsyncTask<String, String, String> {

    /**
     * Must be a MainActivity, because onLoadComplete casts it.
     */
    private final Context context;
    private final InputStream input;
    private final SongListManager library;
    /**
     * When set, the saved queue is not reloaded, and onLoadComplete picks an update follow-up.
     */
    private final boolean updateMode;
    /**
     * When set, clearSongs is called on every song list before any line is read, so the lists are
     * filled from the new data only.
     */
    private final boolean reloadAll;
    /**
     * Takes priority in onLoadComplete: the activity updates its navigation header and handles its
     * view intent, and nothing else runs.
     */
    private final boolean showResult;
    /**
     * Acquired in onPreExecute and released in onLoadComplete, so onLoadComplete relies on
     * onPreExecute having run.
     */
    private PowerManager.WakeLock wakeLock;

    private ProgressDialog progressDialog;

    public GenresLoader(Context context, InputStream input, SongListManager library, boolean updateMode, boolean reloadAll, boolean showResult) {
        this.context = context;
        this.input = input;
        this.library = library;
        this.updateMode = updateMode;
        this.reloadAll = reloadAll;
        this.showResult = showResult;
    }

    /**
     * Each line becomes a Song. It is added to the all-songs list and to the list found by its
     * getDuration() value, and counted, only when that list exists and is expandable. Songs with
     * video also go to the pinned list, even when they were skipped. Afterwards the user,
     * favourites and history lists, the queue (only outside updateMode) and every custom list are
     * loaded. Any exception is only printed, and the result is always the empty string.
     */
    protected String loadDatabase(String... params) {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
                + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        // The database stream is closed however the loading ends.
        try (InputStream database = input) {
            if (input != null) {
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(isr);
                String mLine;
                int count = 0;
                publishProgress(context.getString(R.string.task_read_db, count));
                long start = System.currentTimeMillis();
                Log.i("songstube", "start read db");
                SongList all = library.getAllSongsList();

                if (reloadAll) {
                    for (Map.Entry<Integer, SongList> p : library.getSongLists().entrySet()) {
                        SongList s = p.getValue();
                        s.clearSongs(false);
                    }
                }

                while ((mLine = reader.readLine()) != null) {

                    Song so = new Song();
                    so.parseLine(mLine);

                    SongList pl = library.getSongList(so.getDuration());
                    if (pl != null && pl.isExpandable()) {
                        all.addSong(so, false, false);
                        pl.addSong(so,false, false);
                        count++;
                    }

                    if (so.hasVideo()) {
                        library.getPinned().addSong(so, false, false);
                    }

                    // The check runs on every line. While count stays at a multiple of 2000
                    // because lines are being skipped, including 0 at the start, each such line
                    // publishes the same message again.
                    if (count % 2000 == 0) {
                        publishProgress(context.getString(R.string.task_read_db, count));
                    }
                }

                publishProgress(context.getString(R.string.task_read_custom));
                library.getUserList().load();
                library.getFavourites().load();
                library.getHistory().load();
                if (!updateMode) {
                    library.getQueue().load();
                }

                for (Map.Entry<Integer, SongList> p : library.getSongLists().entrySet()) {
                    SongList s = p.getValue();
                    if (s.isCustom()) {
                        s.load();
                    }
                }

                Log.i("songstube", "end read db (" + (System.currentTimeMillis() - start) + ")");

                reader.close();
                isr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Traced by flag: showResult ends after the header and intent handling. updateMode without
     * reloadAll asks for an update check. updateMode with reloadAll shows the tip and then also
     * reaches showUpToDate. Without updateMode, only showUpToDate runs.
     */
    protected void onLoadComplete(String result) {
        wakeLock.release();
        progressDialog.dismiss();
        ((MainActivity) context).refreshUi();
        if (showResult) {
            ((MainActivity) context).updateNavigationHeader();
            ((MainActivity) context).handleViewIntent();
            return;
        }
        if (updateMode) {
            if (!reloadAll) {
                ((MainActivity) context).checkForUpdates(true);
                return;
            }
            ((MainActivity) context).showTip(0, null);
            if (!reloadAll) return;
        }
        ((MainActivity) context).showUpToDate();
    }

    /**
     * Only the first string of each publishProgress call becomes the dialog message.
     */
    protected void updateProgress(String... pd) {
        super.onProgressUpdate(pd);
        progressDialog.setMessage(pd[0]);
    }

    @Override
    protected String doInBackground(String... params) {
        return loadDatabase(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onLoadComplete(result);
    }

    /**
     * Runs on the UI thread before doInBackground. The first message matches the zero-count
     * message that loadDatabase publishes first.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.task_read_db, 0));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Prevent sleep
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Tagged with the class name; onLoadComplete must release it, or the CPU stays awake.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... pd) {
        updateProgress(pd);
    }
}
