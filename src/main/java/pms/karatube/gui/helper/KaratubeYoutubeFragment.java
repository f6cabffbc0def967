/*
 * Wraps the YouTube player's view in a FrameLayout that detects vertical swipes and shows or hides
 * the controls of the hosting YouTubePlayerActivity. A swipe is judged when the finger lifts or
 * the gesture is cancelled. A downward swipe calls hideControls and an upward one calls
 * showControls.
 */
package pms.karatube.gui.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pms.karatube.gui.YouTubePlayerActivity;

public class KaratubeYoutubeFragment extends com.google.android.youtube.player.YouTubePlayerFragment {

  public void onSwipeUp() {
    // Requires the fragment to be hosted by a YouTubePlayerActivity; any other host throws
    // ClassCastException here, as in onSwipeDown.
    YouTubePlayerActivity activity = (YouTubePlayerActivity) getActivity();
    activity.showControls();
  }

  public void onSwipeDown() {
    YouTubePlayerActivity activity = (YouTubePlayerActivity) getActivity();
    activity.hideControls();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View base = super.onCreateView(inflater, container, savedInstanceState);
    // watches vertical swipes over the player without consuming the touch events
    FrameLayout frameLayout = new FrameLayout(getActivity()) {

      // Per-gesture state: the y where the finger went down, whether the threshold was passed, and
      // the latest direction (0 down, 1 up).
      float touchY;
      boolean weSwiped = false;
      int direction;

      @Override
      public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Clears any earlier swipe so that each gesture is judged on its own.
            touchY = event.getY();
            weSwiped = false;
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // Acts only if some move passed the threshold; after firing, the flag is cleared so
            // the next up event cannot fire again.
            if (weSwiped) {
              if (direction==0) {
                onSwipeDown();
              } else {
                onSwipeUp();
              }
            } else {
              return false;
            }
            weSwiped = false;
            break;
          case MotionEvent.ACTION_MOVE:
            float diff = event.getY() - touchY;
            // The threshold is 150 pixels from the down point. For example, down at y=400 and a
            // move to y=600 gives diff 200, a downward swipe with direction 0. Once the threshold
            // is passed the flag stays set, but direction follows the latest move that went past
            // it.
            if (Math.abs(diff) > 150) {
              weSwiped = true;
              if (diff > 0) {
                direction = 0;
              } else {
                direction = 1;
              }
            }
      }
      return false;
    }

    };
    frameLayout.addView(base);
    return frameLayout;
  }
}
