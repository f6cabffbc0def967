/*
 * Downloads a zipped song database in the background, checks it against an expected MD5 and
 * unpacks it into the app's files directory. While it runs, a horizontal progress dialog is shown
 * and a partial wake lock is held. execute takes three strings: the URL, the new version number
 * and the expected MD5 hex. A successful run stores the version and an update flag in Preferences
 * and asks the MainActivity context to reload the song data. Any failure message makes
 * onDownloadComplete show a toast instead.
 */
package pms.karatube.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pms.karatube.gui.MainActivity;
import pms.karatube.gui.MainApplication;
import pms.songstube.R;

/**
 * Helper class used to download and unpack the database in background
 * Showing a process dialog with the downloading progress
 *
 */

public class SongDownloader extends AsyncTask<String, Integer, String> {

    /**
     * Must be a MainActivity for the success path, which casts it; its files directory receives
     * data.zip and the unpacked files.
     */
    private final Context context;
    private PowerManager.WakeLock wakeLock;

    private ProgressDialog progressDialog;
    /**
     * Handed to MainActivity.loadSongData after a successful download.
     */
    private final boolean openPlaylist;

    public SongDownloader(Context context, boolean openPlaylist) {
        this.context = context;
        this.openPlaylist = openPlaylist;
    }

    /**
     * Returns the empty string on success. On failure it returns the HTTP response message, "MD5
     * mismatch" or the exception text. The cache is cleared before anything else, even if the
     * download later fails. A second parameter that is not an integer fails before any connection
     * is made.
     */
    protected String downloadDatabase(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        String result = "";

        try {
            AppUtils.clearCache(context);
            URL url = new URL(params[0]);
            int version = Integer.parseInt(params[1]);
            Log.w("songstube", "Staring connection version #" + version);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            Log.w("songstube", "connected");

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("songstube", "error connection " + connection.getResponseMessage());
                result = connection.getResponseMessage();
            } else {
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.w("songstube", "Remote file size " + fileLength);
                // A missing (-1) or zero length falls back to a fixed estimate, so the percentage
                // never divides by zero; with that estimate the reported value can pass 100.
                if (fileLength <= 0) {
                    fileLength = 3500000;
                }

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(context.getFileStreamPath("data.zip"));

                byte data[] = new byte[32768];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                File localFile = new File(context.getFilesDir(), "data.zip");
                // An empty or null expected hash makes verifyFileMd5 false, so the result is "MD5
                // mismatch" and nothing is unpacked.
                boolean valid = AesCipher.verifyFileMd5(params[2], localFile);
                if (valid) {
                    // Unzip file
                    AppUtils.unzip(new FileInputStream(context.getFileStreamPath("data.zip")), context.getFilesDir());
                    // Reached only when unzip returns without throwing, so a failed unpack leaves
                    // the stored version unchanged.
                    Preferences.getInstance().putInt("key_songlist_version", version);
                    Preferences.getInstance().putBoolean("key_songlist_is_update", true);
                } else {
                    result = "MD5 mismatch";
                }

                context.getFileStreamPath("data.zip").delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Runs on the UI thread. The lock and dialog are released before the result is checked, so
     * they end on failure too.
     */
    protected void onDownloadComplete(String result) {
        wakeLock.release();
        progressDialog.dismiss();
        // a failed download or check leaves the song database as it was
        if (!result.isEmpty()) {
            MainApplication.showToast(R.string.update_failed);
            return;
        }
        ((MainActivity) context).loadSongData(openPlaylist, true);
    }

    /**
     * The first progress value switches the dialog from indeterminate to a 0–100 bar.
     */
    protected void updateDownloadProgress(Integer... values) {
        super.onProgressUpdate(values);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected String doInBackground(String... params) {
        return downloadDatabase(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadComplete(result);
    }

    /**
     * The dialog stays indeterminate until the first chunk arrives, and it cannot be cancelled
     * while the download runs.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.playlist_indownload));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Prevent sleep during the process
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateDownloadProgress(values);
    }

}
