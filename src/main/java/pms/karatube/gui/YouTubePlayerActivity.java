package pms.karatube.gui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import pms.karatube.audio.Recorder;
import pms.karatube.audio.SaveRecordingTask;
import pms.karatube.gui.helper.DragStartListener;
import pms.karatube.gui.helper.ItemTouchCallback;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.karatube.utils.Analytics;
import pms.karatube.utils.AppUtils;
import pms.karatube.utils.Preferences;
import pms.songstube.R;

/**
 * A GUI activity that contains the Youtube player instance.
 * It shows the list of songs to be sung and allows to switch to the next one.
 */
public class YouTubePlayerActivity extends AppCompatActivity implements View.OnClickListener,
	YouTubePlayer.OnFullscreenListener,
	CompoundButton.OnCheckedChangeListener, DragStartListener {
	private String songName;
	private YouTubePlayerFragment playerFragment;
	private YouTubePlayer youTubePlayer;
	private QueueAdapter queueAdapter;
	private SongAdapter queueModel;
	private SongList queue;
	private boolean fullscreen;
	private Song currentVideo;
	private Song nextVideo;
	private ItemTouchHelper itemTouchHelper = null;
	private ImageView playButton;
	private ImageView nextButton;
	private TextView currentTitleView;
	private TextView nextTitleView;
	private ImageView queueButton;
	private Handler handler;
    private TextView elapsedTimeView;
    private TextView remainingTimeView;
    private SeekBar seekBar;
    private float touchStartY = 0;
    private boolean swiping = false;
    private int swipeDirection = 0;
    private Recorder recorder = null;
    private FileOutputStream recordStream;
    private AudioManager audioManager = null;
    private ImageView recordButton;
    private boolean recording;
    /**
     * Held here so stopRecording can cancel the pulse animation on the record button.
     */
    private Animation pulseAnimation;
    private LinearLayout controlLayout;
    private RecyclerView queueView;
	private RecyclerView.SmoothScroller smoothScroller;
	/**
	 * Music stream volume captured before recording; stopRecording writes it back to STREAM_MUSIC.
	 */
	private int savedVolume;
	private boolean autoRotate = false;
	/**
	 * Auto-rotation state as found on entry; exitActivity turns rotation off only if it was off
	 * then and this activity turned it on.
	 */
	private boolean wasAutoRotate = false;
	private boolean hasRecordPermission = false;
	private boolean hasStoragePermission = false;

	/**
	 * Compute the current progress from the song positions
	 * @param position The song position in milliseconds
	 * @param duration The song duration in milliseconds
	 * @return The progress in percent
	 */
	private int computeProgressPercent(long position, long duration) {
		// Both values are truncated to whole seconds before dividing, so the percent moves in
		// one-second steps. Example: 61500 ms of 200000 ms gives 61 / 200 = 30 percent.
		long currentSecond = position / 1000;
		long totalSecond = duration / 1000;
		// A duration under one second makes totalSecond zero; the double division then yields NaN
		// or infinity, and intValue turns that into 0 or Integer.MAX_VALUE.
		Double percent = ((double)currentSecond / (double)totalSecond) * 100;
		return percent.intValue();
	}

	/**
	 * Format song time with the seekbar time formats, including hours when needed
	 * @param duration position in milliseconds
	 */
    private String formatTime(int duration) {
        // The hour format is used only from 3600000 ms upward. Example: 3725000 ms gives 1 h, 2
        // min, 5 s; 125000 ms gives 2 min, 5 s in the short format.
        if(TimeUnit.MILLISECONDS.toHours(duration) > 0) {
	        return String.format(this.getResources().getString(R.string.seekbar_formattedtime_hour),
	        	TimeUnit.MILLISECONDS.toHours(duration),
	            TimeUnit.MILLISECONDS.toMinutes(duration) %
	                TimeUnit.HOURS.toMinutes(1),
	            TimeUnit.MILLISECONDS.toSeconds(duration) %
	                TimeUnit.MINUTES.toSeconds(1));
        }
        return String.format(this.getResources().getString(R.string.seekbar_formattedtime),
            TimeUnit.MILLISECONDS.toMinutes(duration) %
                TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(duration) %
                TimeUnit.MINUTES.toSeconds(1));
    }

	/**
	 * Animates a view sliding out or in the component.
	 * @param show true (show) or false (hide)
	 * @param showqueue whether to show the queue after hiding
	 */
	private void animateVisibility(final View view, boolean show, final boolean showqueue) {
		if (show) {
			view.setVisibility(View.VISIBLE);
			view.setAlpha(0.0f);
			view.animate()
				.translationY(0)
				.alpha(1.0f)
				.setDuration(300)
				.setListener(null);
		} else {
			// The Y position is saved before the slide so the end listener can put the view back,
			// leaving it at its normal place the next time it is shown.
			final float startY = view.getY();
			view.animate()
				.translationY(view.getHeight())
				.alpha(0.0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The view is reset to its start position at full alpha and then set GONE,
						// so a later show animation starts from a known state.
						view.setY(startY);
						view.setAlpha(1.0f);
						view.setVisibility(View.GONE);
						// When asked, the queue slides in only after the controls have finished
						// sliding out, so both panels never animate at once.
						if (showqueue) YouTubePlayerActivity.this.toggleQueue(true);
					}
				});
		}
	}

	/**
	 * Expand/Contract the queue view. Swap the expand/less
	 * icon and show/hide the queue view.
	 * @param expand true to expand, false to contract
	 */
	private void toggleQueue(boolean expand) {
		if (expand) {
			animateVisibility(queueView, true, false);
			queueButton.setImageResource(R.drawable.ic_control_expand_more);
		} else {
			animateVisibility(queueView, false, false);
			queueButton.setImageResource(R.drawable.ic_control_expand_less);
		}
	}

	/**
	 * Sets whether to rotate with the accelerometer
	 * @param enable whether to enable the accel
	 */
	private void setAutoOrientation(boolean enable) {
		try {
			// Writing a system setting can throw on devices where the app is not allowed to change
			// settings; the failure is logged and the rotation stays as it was.
			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
		} catch (Exception e) {
			Log.e("songstube", "setAutoOrientationEnabled error: " + e.getMessage());
		}
	}

	/**
	 * Initializes the web player. On success play the first selected video.
	 */
	private void initPlayer() {
        // Without the fragment from the layout there is nothing to initialize, and youTubePlayer
        // stays null.
        if (playerFragment == null) return;
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult errorReason) {
                if (errorReason.isUserRecoverableError()) {
                    // let the user resolve the error, request code 1
                    errorReason.getErrorDialog(YouTubePlayerActivity.this, 1).show();
                } else {
                    String errorMessage = "Youtube Player View initialization failed";
                    MainApplication.showToast(errorMessage);
                    Log.e("songstube", errorMessage);
                }
            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer player,
                                                boolean wasRestored) {
            	// wasRestored is true if the player is restored from a stopped state.
                if (!wasRestored) {
                    youTubePlayer = player;
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    youTubePlayer.setPlayerStateChangeListener(playerStateChangeListener);
                    youTubePlayer.setPlaybackEventListener(playbackEventListener);
                    // The value passed depends on whether accelerometer rotation is on in the
                    // system settings.
                    if (autoRotate) {
						youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION
							| YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI
							| YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE
							| YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
					} else {
						youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION
							| YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI
							| YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
					}
					youTubePlayer.setOnFullscreenListener(YouTubePlayerActivity.this);
                    // currentVideo may already be set when onCreate ran playVideo before the
                    // player existed; playVideo returned early then, so the video is started here.
                    if (currentVideo != null) {
	                    if (Preferences.getInstance().getBoolean("key_play_fullscreen", false)) {
		                    player.setFullscreen(true);
	                    }
                    	playVideo(currentVideo);
                    }
                }
            }
        });
    }

	private final YouTubePlayer.PlaybackEventListener playbackEventListener =
		new YouTubePlayer.PlaybackEventListener() {
			@Override
			public void onPlaying() {
				Log.i("songstube", "Youtube onPlaying");
				playButton.setImageResource(R.drawable.ic_control_pause);
				// Starts the 100 ms progress loop; progressUpdater reposts itself until paused or
				// stopped removes it.
				handler.postDelayed(progressUpdater, 100);
			}

			@Override
			public void onPaused() {
				Log.i("songstube", "Youtube onPaused");
				playButton.setImageResource(R.drawable.ic_control_play);
				// Removing the callback ends the self-reposting loop so the seekbar stops updating
				// while paused.
				handler.removeCallbacks(progressUpdater);
			}

			@Override
			public void onStopped() {
				Log.i("songstube", "Youtube onStopped");
				playButton.setImageResource(R.drawable.ic_control_play);
				handler.removeCallbacks(progressUpdater);
			}

			@Override
			public void onBuffering(boolean b) {
			}

			@Override
			public void onSeekTo(int i) {
				// Posts one more update loop after a seek so the seekbar and times catch up at
				// once.
				handler.postDelayed(progressUpdater, 100);
			}
		};

	/**
	 * Start playing the next video and refresh the queue view
	 */
	private void playNext() {
		// With no next video nothing new is played, but the queue view is still refreshed.
		if (nextVideo != null) {
			currentVideo = nextVideo;
			playVideo(currentVideo);
			selectNextVideo();
		}
		queueAdapter.clearItems();
	}

	private final YouTubePlayer.PlayerStateChangeListener playerStateChangeListener =
		new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onLoading() {
				Log.i("songstube", "Youtube onLoading");
				elapsedTimeView.setText(getResources().getString(R.string.seekbar_notime));
				remainingTimeView.setText(getResources().getString(R.string.seekbar_notime));
				// currentVideo is set by playVideo before the video is loaded, so it is not null
				// here.
				currentTitleView.setText(currentVideo.getTitle());
				MainApplication.showToast(R.string.youtube_loading);
			}

			@Override
			public void onAdStarted() {

			}

			@Override
			public void onVideoStarted() {
				Log.i("songstube", "Youtube onVideoStarted");
			}

			@Override
			public void onVideoEnded() {
				Log.i("songstube", "Youtube onVideoEnd");
				// When a recording is running the video end stops the recording and does not
				// advance to the next song.
				if (recording) {
					stopRecording();
				} else {
					if (Preferences.getInstance().getBoolean("key_auto_next", true)) {
						playNext();
					}
				}
			}

			@Override
			public void onLoaded(String s) {
				Log.i("songstube", "Youtube onLoaded");
			}

			@Override
			public void onError(YouTubePlayer.ErrorReason error) {
				// Display a generic error message
				MainApplication.showToast(R.string.youtube_generic_error);
				Log.d("songstube", "Player Error: " + error.toString());
			}
	};

	/**
	 * stop recording, pause video, show next and queue button controls
	 */
	private void stopRecording() {
		// Clears the flag even when there is no recorder, so the UI does not stay in recording
		// mode.
		if (!recording || recorder == null) {
			recording = false;
			return;
		}
		// exit fullscreen if needed
		if (youTubePlayer != null && fullscreen) {
			youTubePlayer.setFullscreen(false);
		}
		pulseAnimation.cancel();
		youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
		recordButton.setVisibility(View.VISIBLE);
		recordButton.setImageResource(R.drawable.ic_mic_none_black_24dp);
		queueButton.setEnabled(true);
		playButton.setEnabled(true);
		playButton.setImageResource(R.drawable.ic_control_play);
		nextTitleView.setTextColor(currentTitleView.getTextColors().getDefaultColor());
		// The player is paused before the recorder stops, so no more audio plays while the
		// recording closes.
		youTubePlayer.pause();
		recorder.stop();
		try {
			if (recordStream != null) recordStream.close();
			// Reset to null even before a failed close could be reported, so a later stop does not
			// close the stream twice.
			recordStream = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Gives back the music volume that was saved when recording began.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		recording = false;
		// log to analytics
		Analytics.getInstance().logSongEvent("song_recorded", currentVideo);
		// start the task that writes the mp3 recording
		new SaveRecordingTask(this, songName, this.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" +
			AppUtils.recordFileName() + ".mp3").execute();
	}

	/**
	 * Apply system ui flags for immersive mode when going/exiting fullscreen
	 */
	private void applySystemUiFlags() {
        View decorView;
        int flags;
		// Both modes hide the status bar; only fullscreen also hides the navigation bar.
		if (fullscreen) {
			decorView = this.getWindow().getDecorView();
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			decorView = this.getWindow().getDecorView();
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		decorView.setSystemUiVisibility(flags);
	}

	/**
	 * Update the seekbar with the song elapsed and total time and progress
	 * position
	 */
	private void updateProgress() {
		if (youTubePlayer != null) {
			elapsedTimeView.setText(formatTime(youTubePlayer.getCurrentTimeMillis()));
			// Remaining time is total minus elapsed, both in milliseconds from the player.
			remainingTimeView.setText(formatTime(youTubePlayer.getDurationMillis() - youTubePlayer.getCurrentTimeMillis()));
			int percent = computeProgressPercent(youTubePlayer.getCurrentTimeMillis(), youTubePlayer.getDurationMillis());
			seekBar.setProgress(percent);
		} else {
			elapsedTimeView.setText(getResources().getString(R.string.seekbar_notime));
			remainingTimeView.setText(getResources().getString(R.string.seekbar_notime));
			seekBar.setProgress(0);
		}
	}

	/**
	 * Restore the queue's view, refresh the lists, pause the player,
	 * restore auto-rotation and finish
	 */
	private void exitActivity() {
		// The queue's original view model is put back so the list shown outside this activity
		// updates again.
		queue.setView(queueModel);
		queue.refreshView();
		MainApplication.getPlaylistStore().getSearchResults().refreshView();
		if (youTubePlayer != null) youTubePlayer.pause();
		// Rotation is turned off only when it was off on entry and this activity enabled it, so a
		// user who had it on keeps it.
		if (!wasAutoRotate && autoRotate) {
			setAutoOrientation(false);
		}
		finish();
	}

	/**
	 * Shows a dialog about the missing record/storage permissions that
	 * offers to open the app's settings.
	 */
	private void showPermissionDialog() {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(getString(R.string.no_permission_record_storage))
			.setCancelable(false)
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					YouTubePlayerActivity.this.startActivity(intent);
				}
			})
			.show();
	}

	/**
	 * Sets the next video to be played if available. The current video must be
	 * selected prior to this call. This selects the video that comes after
	 * current video in the queue.
	 */
	public void selectNextVideo() {
		Song next = null;
		if (currentVideo != null) {
			// indexOf returns -1 when the current video is no longer in the queue, so the first
			// song becomes next.
			int currentIndex = queue.getSongs().indexOf(currentVideo);
			// The last song in the queue has no successor, so next becomes null.
			if (currentIndex < queue.getSongs().size() - 1) {
				next = queue.getSong(currentIndex + 1);
			}
		}
		setNextVideo(next);
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	/**
	 * View callback to display the recording dialog
	 * @param recording the mp3 file path
	 */
	public void showRecordingDialog(String recording) {
		AudioPlayerDialog dialog = new AudioPlayerDialog(this, currentVideo, recording, false);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// The next video is chosen only after the recording dialog closes, and immersive
				// flags are reapplied because the dialog can bring back the system bars.
				selectNextVideo();
				applySystemUiFlags();
			}
		});
		dialog.show();
	}

	/**
	 * Starts playing a video and puts it on top of the recently played
	 * list, which keeps at most 100 songs. Pass null to clear the current video.
	 * @param video The video to start playing, or null to clear the current video
	 */
	public void playVideo(Song video) {
		currentVideo = video;
		// currentVideo is stored even when the player is not ready, so initPlayer can start it
		// once initialization succeeds.
		if (currentVideo == null || playerFragment == null || youTubePlayer == null) return;
		Analytics.getInstance().logSongEvent("play_video_full", currentVideo);
		// Stops playback in the main activity so two players do not sound at once.
		MainApplication.getMainActivity().stopPlayback();
		youTubePlayer.loadVideo(currentVideo.getDecryptedPath(),video.getYear() * 1000);

		LinearLayoutManager layoutManager = (LinearLayoutManager)queueView.getLayoutManager();
		int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
		// Jumps without animation when the list is at its top or the target is more than 100 items
		// from the first visible one; shorter distances scroll smoothly.
		if(firstVisibleIndex == 0 || Math.abs(firstVisibleIndex - queue.getSongs().indexOf(currentVideo)) > 100) {
			queueView.scrollToPosition(queue.getSongs().indexOf(currentVideo));
		} else {
			smoothScroller.setTargetPosition(queue.getSongs().indexOf(currentVideo));
			queueView.getLayoutManager().startSmoothScroll(smoothScroller);
		}
	
		// since the video has started playing, put it on top of the list
		SongList history = MainApplication.getPlaylistStore().getHistory();
		// remove it if it already exists
		if (history.containsSong(currentVideo)) {
			history.removeSong(currentVideo, true);
		}
		// add it on top
		history.insertSong(0, currentVideo, true);
		// if more than 100 songs in the list
		// remove the last one
		if (history.getSongCount() > 100) {
			Song last = history.getSong(history.getSongCount() - 1);
			history.removeSong(last, true);
		}
		history.refreshView();
	}

	/**
	 * On fullscreen mode change show/hide the video controls
	 * @param isFullscreen true when the video is being fullscreen
	 */
	@Override
	public void onFullscreen(boolean isFullscreen) {
		// Ignores repeated callbacks with the same state so layout and flags are not applied
		// twice.
		if(fullscreen == isFullscreen) return;
		fullscreen = isFullscreen;
		if (fullscreen) {
			applySystemUiFlags();
			if (playerFragment != null) {
                ViewGroup.LayoutParams params = playerFragment.getView().getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
			queueView.setVisibility(View.GONE);
			controlLayout.setVisibility(View.GONE);
			queueButton.setImageResource(R.drawable.ic_control_expand_less);
		} else {
			applySystemUiFlags();
			if (playerFragment != null) {
                ViewGroup.LayoutParams params = playerFragment.getView().getLayoutParams();
				// Width 0 lets the layout weight size the player again after fullscreen.
				params.width = 0;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
			controlLayout.setVisibility(View.VISIBLE);
			// While recording the queue is shown again on leaving fullscreen, because the queue
			// button is not available then.
			if (recording) {
				queueView.setVisibility(View.VISIBLE);
				queueButton.setImageResource(R.drawable.ic_control_expand_more);
			}
		}
	}

	public Song getCurrentVideo() {
		return currentVideo;
	}

	/**
	 * Update the next title and buttons.
	 * @param nextVideo a Song that will be next
	 */
	public void setNextVideo(Song nextVideo) {
		this.nextVideo = nextVideo;
		if (this.nextVideo != null) {
			nextTitleView.setText(getResources().getString(R.string.next_title, this.nextVideo.getTitle()));
			nextButton.setEnabled(true);
		} else {
			nextTitleView.setText("");
			nextButton.setEnabled(false);
		}
	}

	public Song getNextVideo() {
		return nextVideo;
	}

	/**
	 * Should call this on a tap or swipe event. It either show the control
	 * layout (seekbar, play/recording controls, progress and next song) or
	 * the queue, based on active modes.
	 */
	public void showControls() {
		if (fullscreen) {
			if (controlLayout.getVisibility() == View.GONE &&
				queueView.getVisibility() == View.GONE) {
				// show the controls if everything is hidden
				animateVisibility(controlLayout, true, false);
			} else if (!recording && controlLayout.getVisibility() == View.VISIBLE &&
				queueView.getVisibility() == View.GONE) {
				// hide it if the first layout is visible
				// show queue after
				animateVisibility(controlLayout, false, true);
			} else if (controlLayout.getVisibility() == View.GONE &&
				queueView.getVisibility() == View.VISIBLE) {
				// queue is shown, so hide it
				toggleQueue(false);
			}
		} else {
			if (queueView.getVisibility() == View.GONE) {
				// show the queue in non fullscreen mode
				toggleQueue(true);
			} else {
				// hide the queue in non fullscreen mode
				toggleQueue(false);
			}
		}
	}

	/**
	 * Hide the control layout (queue, next song progress, seekbar and
	 * play/recording controls)
	 */
	public void hideControls() {
		if (fullscreen) {
			if (controlLayout.getVisibility() == View.VISIBLE &&
				queueView.getVisibility() == View.GONE) {
				// control layout displayed => hide only this
				animateVisibility(controlLayout, false, false);
			} else if (controlLayout.getVisibility() == View.GONE &&
				queueView.getVisibility() == View.VISIBLE) {
				// queue list shown hide it
				toggleQueue(false);
			}
		} else {
			if (queueView.getVisibility() == View.VISIBLE) {
				toggleQueue(false);
			}
		}
	}

	/**
	 * The share request is passed on to the main activity as the "share" action.
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share request is handled; other codes only reach the superclass.
        switch (requestCode) {
            case MainActivity.REQUEST_SHARE:
                MainApplication.getMainActivity().handleReturn("share");
                break;
        }
    }

	@Override
	public void onBackPressed() {
		// Back first stops a recording, then leaves fullscreen, and only after that exits the
		// activity.
		if (recording) {
			stopRecording();
		} else if (fullscreen) {
            if (youTubePlayer != null) {
				youTubePlayer.setFullscreen(false);
			}
        }  else {
			exitActivity();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.play_video:
				if (youTubePlayer != null) {
					// Play and pause do nothing during a recording, so the recorded song is not
					// interrupted.
					if (!recording && !youTubePlayer.isPlaying()) {
						youTubePlayer.play();
					} else if (!recording && youTubePlayer.isPlaying()) {
						youTubePlayer.pause();
					}
				}
				break;
			case R.id.show_queue:
				if (recording) return;
				if (queueView.getVisibility() == View.GONE) {
					showControls();
				} else {
					toggleQueue(false);
				}
				break;
			case R.id.next_video:
				if (recording) return;
				playNext();
				break;
			case R.id.fullscreen_video:
				if (youTubePlayer != null) {
					youTubePlayer.setFullscreen(!fullscreen);
				}
				break;
			case R.id.start_record:
				break;
		}
	}

	/**
	 * start/stop viewing the video in fullscreen
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Portrait always leaves fullscreen and landscape always enters it; other orientations
		// change nothing.
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
			youTubePlayer != null) {
			youTubePlayer.setFullscreen(false);
		}
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
			youTubePlayer != null) {
			youTubePlayer.setFullscreen(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_player);

		// Applied before the views are looked up so the layout is drawn with the right system bar
		// flags.
		applySystemUiFlags();

		// widgets
		controlLayout = findViewById(R.id.layout_control);
		queueView = findViewById(R.id.recycler_queue);
		queueView.setHasFixedSize(true);

		// setup the queue recycler view
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		queueView.setLayoutManager(layoutManager);

		// setup the queue adapter and add it to the view
		queue = MainApplication.getPlaylistStore().getQueue();
		// The queue's own view is kept so exitActivity can give it back when the activity ends.
		queueModel = (SongAdapter)queue.getView();
		queueAdapter = new QueueAdapter(this, queue, this);
		queueView.setAdapter(queueAdapter);

		ItemTouchCallback callback =
			new ItemTouchCallback(queueAdapter, false, true);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(queueView);

		playButton = findViewById(R.id.play_video);
		nextButton = findViewById(R.id.next_video);
		currentTitleView = findViewById(R.id.current_title);
		nextTitleView = findViewById(R.id.next_title);
		queueButton = findViewById(R.id.show_queue);
		ImageView fullscreenButton = findViewById(R.id.fullscreen_video);
		remainingTimeView = findViewById(R.id.remaining_time);
		elapsedTimeView = findViewById(R.id.elapsed_time);
		seekBar = findViewById(R.id.video_seekbar);
		recordButton = findViewById(R.id.start_record);

		// get the youtube fragment
		playerFragment = (YouTubePlayerFragment) getFragmentManager()
			.findFragmentById(R.id.youtube_player_fragment);

		pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		recordButton.setVisibility(View.GONE);

		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		queueButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(seekListener);

		// audio manager to restore the music volume
		audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		// check permissions for displaying gui stuff for records
		hasRecordPermission = AppUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO);
		hasStoragePermission = AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!hasRecordPermission || !hasStoragePermission) {
			MainApplication.showToast(R.string.no_permission_record_storage);
		}

		recorder = Recorder.getInstance();

		// scrolls the queue to the playing song
		smoothScroller = new LinearSmoothScroller(this) {
			@Override
			protected int getHorizontalSnapPreference() {
				return LinearSmoothScroller.SNAP_TO_START;
			}
		};

		// for handling player updates
		handler = new Handler();

		// default state
		fullscreen = false;

		// Reads the system rotation again after trying to enable it, because the write can fail
		// and autoRotate must match the real setting.
		autoRotate = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		// keep the original state to restore later
		wasAutoRotate = autoRotate;
		if (!autoRotate && Preferences.getInstance().getBoolean("key_autorotate_player", false)) {
			setAutoOrientation(true);
			autoRotate = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		}
		// Starts with the player filling the screen; the player itself enters fullscreen once it
		// is initialized.
		if (Preferences.getInstance().getBoolean("key_play_fullscreen", false)) {
			queueView.setVisibility(View.GONE);
			controlLayout.setVisibility(View.GONE);
			if (playerFragment != null) {
				ViewGroup.LayoutParams params = playerFragment.getView().getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}

		// initialize the player
		initPlayer();

		if (queue.getSongs().size() > 0) {
			Bundle extra = this.getIntent().getExtras();
			// The queue index comes from the starting intent; -1 or a missing value starts no
			// video.
			int index = extra.getInt("queue", -1);
			if (index >= 0) {
				playVideo(queue.getSong(index));
				selectNextVideo();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Either denied permission shows the dialog that offers the app settings; the
				// success message needs exactly two grants.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED ||
					grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
					Log.i("songstube", "onRequestPermissionsResult: " + grantResults[0]);
					showPermissionDialog();
				}
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
					grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					new AlertDialog.Builder(this)
						.setMessage(MainApplication.getAppResources().getString(R.string.now_can_recording))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, null).show();
				}
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = event.getY();
				swiping = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float diff = event.getY() - touchStartY;
				// A move counts as a swipe only after 150 pixels of vertical travel; smaller moves
				// stay taps.
				if (Math.abs(diff) > 150) {
					swiping = true;
					// Downward travel hides the controls, upward travel shows them.
					if (diff > 0) {
						swipeDirection = 0;
					} else {
						swipeDirection = 1;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					swiping = false;
					if (swipeDirection == 1) {
						showControls();
					} else {
						hideControls();
					}
				}
				break;
		}
		// Returning false does not consume the event.
		return false;
	}

	private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 100);
        }
    };

	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek; updates from updateProgress set fromUser false and do not
			// start a seek loop.
			if(youTubePlayer != null && fromUser) {
				// Maps the 0 to 100 seekbar value to milliseconds. Example: progress 25 on a
				// 200000 ms video seeks to 50000 ms.
				long current = (youTubePlayer.getDurationMillis() * progress) / 100;
				youTubePlayer.seekToMillis((int)current);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
}
