package pms.karatube.audio;

import android.media.MediaRecorder;

/**
 * Holds the microphone recording of the player, one for the process. Nothing in the app starts a
 * recording yet, so stop only has work to do once a recorder has been set up.
 */
public class Recorder {

    private static Recorder instance = null;

    private MediaRecorder mediaRecorder = null;

    public static synchronized Recorder getInstance() {
        if (instance == null) {
            instance = new Recorder();
        }
        return instance;
    }

    public void stop() {
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
