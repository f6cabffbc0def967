package pms.karatube.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one audio file through MediaPlayer. Every call is ignored until open has prepared a file.
 */
public class AudioPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private boolean prepared = false;

    public boolean open(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            prepared = true;
        } catch (IOException | RuntimeException e) {
            Log.e("songstube", "Can not open " + path + ": " + e.getMessage());
            prepared = false;
        }
        return prepared;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void play() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Stops and frees the player, which plays nothing more after it.
     */
    public void stop() {
        if (prepared) {
            prepared = false;
            mediaPlayer.stop();
        }
        mediaPlayer.release();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }
}
