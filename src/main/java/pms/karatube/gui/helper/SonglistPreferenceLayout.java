/*
 * Preference row with two buttons: one opens SonglistPreferenceActivity, and the other resets the
 * display order and the expandable state of song lists. The reset reads the "genres" file from the
 * main activity's files directory. It numbers the lists named there from 0 in file order, then
 * continues the numbering across the custom lists in the playlist store. Finally it flags the main
 * activity, saves the store and shows a toast.
 */
package pms.karatube.gui.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import pms.karatube.gui.MainApplication;
import pms.karatube.gui.SonglistPreferenceActivity;
import pms.karatube.playlist.SongList;
import pms.karatube.utils.AppUtils;
import pms.songstube.R;

public class SonglistPreferenceLayout extends Preference {

  public SonglistPreferenceLayout(Context context) {
    super(context);
  }

  public SonglistPreferenceLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SonglistPreferenceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SonglistPreferenceLayout(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    // The base view is built but discarded; the inflated layout below fully replaces it.
    super.onCreateView(parent);
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is false because the preference list attaches the returned view itself.
    View layout = inflater.inflate(R.layout.pref_songlist, parent, false);
    layout.findViewById(R.id.button_pref_songlits).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), SonglistPreferenceActivity.class);
        getContext().startActivity(intent);
      }
    });
    layout.findViewById(R.id.button_reset_songlits).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // re-order genres list (displayed order)
        String[] genres = new String[0];
        // On a read failure nothing is renumbered or saved, and no reset is reported.
        try {
          genres = AppUtils.readSongList(new File(MainApplication.getMainActivity().getFilesDir(), "genres"));
        } catch (IOException e) {
          e.printStackTrace();
          return;
        }
        int current_order = 0;
        for (int i = 0; i < genres.length; i++) {
          // Each line is split on "|" and its second field is parsed as the song list id, so a
          // line such as "x|7" renumbers list 7.
          String[] flds = genres[i].split("\\|");
          SongList songList = MainApplication.getPlaylistStore().getSongList(Integer.parseInt(flds[1]));
          songList.setOrder(current_order++);
          // Genre lists become expandable only when they are not user lists.
          songList.setExpandable(!songList.isUserList());
        }
        // re-order user created custom genres (not in displayed order)
        Map<Integer,SongList> playlists = MainApplication.getPlaylistStore().getSongLists();
        for (Map.Entry<Integer, SongList> entry : playlists.entrySet()) {
          SongList songList = entry.getValue();
          if (songList.isCustom()) {
            // Numbering carries on after the genres, so with 5 genre lines the first custom list
            // gets order 5; the map's iteration order decides the order among custom lists.
            songList.setOrder(current_order++);
            songList.setExpandable(true);
          }
        }
        // Marks the song lists as changed on the main activity, then persists the new orders and
        // flags.
        MainApplication.getMainActivity().setSonglistChanged(true);

        MainApplication.getPlaylistStore().save();
        MainApplication.showToast(R.string.songlist_reset);
      }
    });
    return layout;
  }

}
