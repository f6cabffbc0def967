/*
 * Builds ACTION_SEND intents and shows the system chooser for three kinds of share: plain text, a
 * YouTube watch link for a song, and an audio recording exposed through a FileProvider content
 * URI. The song and file shares log a share_recording analytics event first, so Analytics must be
 * initialised before they run.
 */
package pms.karatube.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import pms.karatube.gui.MainActivity;
import pms.karatube.gui.YouTubePlayerActivity;
import pms.karatube.playlist.Song;
import pms.songstube.R;

/**
 * Helper used to handle share actions.
 * Supports sharing text, YouTube links and audio recordings
 *
 */

public class ShareUtils {

    public static void shareText(final Context context, final String message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_kataube_promusic));
        shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_kataube_promusic));
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
    }

    public static void shareSong(Context context, Song song) {
        Analytics.getInstance().logStringEvent("share_recording", song.getTitle());
        // The song's decrypted path is used as the video id after v=.
        shareText(context, "https://www.youtube.com/watch?v=" + song.getDecryptedPath());
    }

    public static void shareFile(Context context, String fileName) {

        Analytics.getInstance().logStringEvent("share_recording", fileName);

        // The authority is the application's package name plus .provider and must match the
        // provider declared for the app. getUriForFile throws IllegalArgumentException when the
        // file lies outside the paths that provider serves.
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider",
                new File(fileName));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Grants read access on the content URI to the app that receives the intent.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("audio/mp3");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_kataube_promusic));
        shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_recorded));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_playstore));

        // The chooser result comes back under REQUEST_SHARE. Any context that is not a
        // MainActivity is cast to YouTubePlayerActivity, so any other context throws
        // ClassCastException.
        if (context instanceof MainActivity) {
            ((MainActivity) context).startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.share_with)), MainActivity.REQUEST_SHARE);
        } else {
            ((YouTubePlayerActivity) context).startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.share_with)), MainActivity.REQUEST_SHARE);
        }
    }
}
