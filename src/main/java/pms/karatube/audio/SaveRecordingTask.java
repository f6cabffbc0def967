package pms.karatube.audio;

import android.os.AsyncTask;

import java.io.File;

import pms.karatube.gui.YouTubePlayerActivity;

/**
 * Runs after a recording stopped: once the recorded file is at its path, the player shows the
 * dialog that plays it back and saves or shares it.
 */
public class SaveRecordingTask extends AsyncTask<Void, Void, Boolean> {

    private final YouTubePlayerActivity activity;
    private final String path;

    public SaveRecordingTask(YouTubePlayerActivity activity, String songName, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved && !activity.isFinishing()) {
            activity.showRecordingDialog(path);
        }
    }
}
