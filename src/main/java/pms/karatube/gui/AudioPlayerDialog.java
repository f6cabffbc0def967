/*
 * Plays back one recorded audio file and lets the user keep, share or discard it. onCreate binds
 * the views and opens an AudioPlayer on the file. Pressing play starts playback and a Handler loop
 * that refreshes the time labels and the seek bar every 100 ms; onCompletion and onStop remove
 * that loop. Dragging the seek bar converts a percentage back to milliseconds and seeks. OK and
 * share add a new recording to the downloads list; the saved flag keeps it from being added twice.
 * Cancel deletes the file of a recording that was never saved.
 */
package pms.karatube.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import pms.karatube.audio.AudioPlayer;
import pms.karatube.playlist.Song;
import pms.karatube.utils.AppUtils;
import pms.karatube.utils.ShareUtils;
import pms.songstube.R;

public class AudioPlayerDialog extends AppCompatDialog implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Used for string resources, date formatting and starting the share.
     */
    private final Context context;

    // true when an already saved recording is played
    private final boolean existing;

    /**
     * File that is opened for playback. For a new recording it is stored as the album of the
     * downloads entry, and cancel deletes it while unsaved.
     */
    private final String path;

    /**
     * Supplies the title and artist. For an existing recording, its album is the file path that
     * share sends.
     */
    private final Song song;

    /**
     * These views are bound in onCreate and are null until then.
     */
    private TextView elapsedTimeView;

    private TextView remainingTimeView;

    private ImageView playButton;

    private SeekBar seekBar;

    /**
     * Null until onCreate opens it. Every use checks for null first.
     */
    private AudioPlayer player = null;

    /**
     * Created in onCreate. It runs progressUpdater on the thread that created it.
     */
    private Handler handler;

    // true once the recording has been added to the downloads list
    private boolean saved = false;

    /**
     * An existing recording starts as saved. OK and share then never add it again, and cancel
     * never deletes its file.
     */
    public AudioPlayerDialog(Context context, Song song, String path, boolean existing) {
        super(context);
        this.context = context;
        this.song = song;
        this.path = path;
        this.existing = existing;
        if (this.existing) {
            this.saved = true;
        }
    }

    // percentage of the total, computed in whole seconds
    private int percentage(long progress, long total) {
        int secondsProgress = (int) (progress / 1000);
        int secondsTotal = (int) (total / 1000);
        // Example: progress 45,300 ms and total 180,900 ms become 45 s and 180 s, giving 25.0,
        // which is returned as 25.
        double percent = (double) secondsProgress / secondsTotal * 100;
        return Double.valueOf(percent).intValue();
    }

    /**
     * Minutes are taken modulo 60, so 3,725,000 ms gives 62 minutes and 5 seconds and is formatted
     * with 2 and 5.
     */
    private String formatTime(int position) {
        int totalSecs = position / 1000;
        int totalMins = totalSecs / 60;
        int secsIn   = totalSecs % 60;
        int minsIn   = totalMins % 60;
        return context.getResources().getString(R.string.seekbar_formattedtime, minsIn, secsIn);
    }

    /**
     * Maps the 0 to 100 seek bar range onto the playback position.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. updateProgress calls setProgress every 100 ms, and those calls
            // must not jump the playback.
            if (player != null && fromUser) {
                int duration = player.getDuration();
                // Example: a duration of 200,000 ms at progress 30 seeks to 60,000 ms.
                long value = duration * progress / 100;
                player.seekTo((int) value);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing
        }
    };

    /**
     * Reposts itself after every run, so it keeps updating until handler.removeCallbacks is called
     * in onCompletion or onStop.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * With no player, both labels show the no-time placeholder and the bar goes to 0.
     */
    private void updateProgress() {
        if (player != null) {
            elapsedTimeView.setText(formatTime(player.getCurrentPosition()));
            remainingTimeView.setText(formatTime(player.getDuration() - player.getCurrentPosition()));
            int percentPlayed = percentage(player.getCurrentPosition(), player.getDuration());
            seekBar.setProgress(percentPlayed);
        } else {
            elapsedTimeView.setText(context.getResources().getString(R.string.seekbar_notime));
            remainingTimeView.setText(context.getResources().getString(R.string.seekbar_notime));
            seekBar.setProgress(0);
        }
    }

    /**
     * Stops the player but keeps the reference. Later updateProgress calls still read from it.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped before the dialog is dismissed.
        stopPlayback();
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The dialog closes after the click unless a case sets this to false. Play, share and
        // existing-recording cancel set it to false.
        boolean dismiss = true;
        switch (v.getId()) {

            // Toggles between play and pause and swaps the icon to show the next action. The
            // update loop starts 100 ms after play.
            case R.id.play_video:
                if (player != null && !player.isPlaying()) {
                    player.play();
                    playButton.setImageResource(R.drawable.ic_control_pause);
                    handler.postDelayed(progressUpdater, 100);
                } else if (player != null && player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(R.drawable.ic_control_play);
                }
                dismiss = false;
                break;

            // OK and share both pause playback and save a new recording before they split below.
            case R.id.button_ok:
            case R.id.button_share:
                if (player != null) {
                    player.pause();
                    playButton.setImageResource(R.drawable.ic_control_play);
                }
                // saved is set before the entry is built. A second OK or share then adds no
                // duplicate.
                if (!existing && !saved) {
                    // add the new recording to the downloads list
                    saved = true;
                    ArrayList<Song> songs = new ArrayList<>();
                    // The long date and the time of saving go into the notes. RecordingsAdapter
                    // shows them in the info line.
                    String now = DateFormat.getLongDateFormat(this.context).format(new Date()) + " " + DateFormat.getTimeFormat(this.context).format(new Date());
                    Song download = new Song();
                    // The entry gets a random id as its path. Album holds the file path and
                    // position holds the duration in milliseconds. RecordingsAdapter reads these
                    // to share the file and to show its length.
                    download.setPath(AppUtils.randomId());
                    download.setTitle(song.getTitle());
                    download.setArtist(song.getArtist());
                    download.setAlbum(path);
                    download.setPosition(player.getDuration());
                    download.setNotes(now);
                    download.setLoaded(true);
                    songs.add(download);
                    MainApplication.getMainActivity().addSongsToPlaylist(null,
                            MainApplication.getPlaylistStore().getDownloads(),
                            songs,
                            true);
                }
                // OK stops playback before the interstitial and the dismiss.
                if (v.getId() == R.id.button_ok) {
                    if (player != null) {
                        player.stop();
                    }
                    MainApplication.getMainActivity().showInterstitial("recording");
                } else {
                    // Existing recordings keep their file path in the song's album. New ones use
                    // the path given to the constructor.
                    String filePath = existing ? song.getAlbum() : path;
                    ShareUtils.shareFile(context, filePath);
                    // The dialog stays open after sharing, so the user can still press OK or
                    // cancel.
                    dismiss = false;
                }
                break;

            case R.id.button_cancel:
                // Cancel does nothing for an existing recording; onCreate also hides that button.
                if (existing) {
                    dismiss = false;
                    break;
                }
                if (player != null) {
                    player.stop();
                }
                File out = new File(path);
                // Only an unsaved new recording is deleted. Once OK or share has saved it, the
                // downloads entry points at this file, so the file is kept.
                if (!saved && out.exists()) {
                    out.delete();
                }
                break;

            default:
                dismiss = false;
                break;
        }
        if (dismiss) {
            this.dismiss();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stops the 100 ms loop and shows the play icon again, so the next tap restarts playback.
        handler.removeCallbacks(progressUpdater);
        playButton.setImageResource(R.drawable.ic_control_play);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById can bind the views below.
        setContentView(R.layout.dialog_audio_player);
        Window w = getWindow();
        w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.CENTER);
        setTitle(R.string.save_share_audio);
        playButton = findViewById(R.id.play_video);
        TextView songTitle = findViewById(R.id.current_title);
        remainingTimeView = findViewById(R.id.remaining_time);
        elapsedTimeView = findViewById(R.id.elapsed_time);
        seekBar = findViewById(R.id.video_seekbar);
        Button cancelButton = findViewById(R.id.button_cancel);
        Button shareButton = findViewById(R.id.button_share);
        Button okButton = findViewById(R.id.button_ok);
        playButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekListener);
        songTitle.setText(song.getTitle());

        if (existing) {
            cancelButton.setVisibility(View.INVISIBLE);
        }

        // The handler and the player are created after the views exist, because updateProgress and
        // the listeners use both.
        handler = new Handler();
        player = new AudioPlayer();
        player.open(path);
        // The dialog itself receives completion events, which stop the update loop.
        player.getMediaPlayer().setOnCompletionListener(this);

        // Shows the starting times and bar position before any playback.
        updateProgress();
    }

    @Override
    protected void onStop() {
        // Removes pending updates so that none run after the dialog is no longer visible, and stops
        // and frees the player however the dialog was closed, an outside tap included.
        handler.removeCallbacks(progressUpdater);
        stopPlayback();
        super.onStop();
    }
}
