/*
 * Shares a song list by uploading its songs as a text file and, once the server confirms, passing
 * a link built from a random token to the share chooser. exportAndShare writes one line per song
 * to a temporary file and posts it through Ion as a multipart request, together with the list's
 * name, file name and token. The reply is handled in an asynchronous callback that deletes the
 * temporary file.
 */
package pms.karatube.utils;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;

import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;

public class PlaylistExporter {

    /**
     * Returns at once when the list's saved file is missing from the app's files directory. The
     * uploaded content still comes from the songs in memory, not from that file.
     */
    public void exportAndShare(final Context context, final SongList playlist) {

        File file = new File(context.getFilesDir(), playlist.getFileName());
        if (!file.exists()) return;

        try {
            final File f = File.createTempFile("playlist", "");
            // Opened without append, so the temporary file holds only this export, with CRLF line
            // ends. If a write fails, the IOException is printed and nothing is uploaded.
            final FileWriter fw = new FileWriter(f, false);
            for (Song s : playlist.getSongs()) {
                fw.append(s.toLine(true));
                fw.append("\r\n");
            }
            fw.flush();
            fw.close();

            // random token identifying the uploaded playlist in the shared link
            final int token = new SecureRandom().nextInt(2147483646);

            // The request times out after 3000 ms. The link is shared only when there is no error
            // and the body equals ok in any letter case; any other outcome shows nothing to the
            // user.
            Ion.with(context)
                    .load("http://www.share-host.example/admin/ba199.php").setTimeout(3000)
                    .setLogging("songstube", Log.DEBUG)
                    .setMultipartParameter("app", "songstube")
                    .setMultipartParameter("playlist", playlist.getName())
                    .setMultipartParameter("filename", playlist.getFileName())
                    .setMultipartParameter("token", String.valueOf(token))
                    .setMultipartFile("file", f)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception error, String result) {
                            // the upload has ended, so the temporary copy is no longer needed
                            f.delete();
                            if (error == null && result != null && result.equalsIgnoreCase("ok")) {
                                String uri = "https://www.share-site.example/songstube/playlist/" + String.valueOf(token);
                                // Analytics must have been initialised, or getInstance throws
                                // inside this callback.
                                Analytics.getInstance().logStringEvent("share_playlist", "");
                                ShareUtils.shareText(context, uri);
                            }
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
