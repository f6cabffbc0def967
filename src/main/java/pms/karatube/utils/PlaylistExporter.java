package pms.karatube.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;

import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;

public class PlaylistExporter {

    public void exportAndShare(final Context context, final SongList playlist) {

        File file = new File(context.getFilesDir(), playlist.getFileName());
        if (!file.exists()) return;

        try {
            File f = File.createTempFile("playlist", "");
            final FileWriter fw = new FileWriter(f, false);
            for (Song s : playlist.getSongs()) {
                fw.append(s.toLine(true));
                fw.append("\r\n");
            }
            fw.flush();
            fw.close();

            // random token identifying the uploaded playlist in the shared link
            final int token = new SecureRandom().nextInt(2147483646);

            ((com.d.b.b.b.a_2.c) ((com.d.b.b.b.a_2.c) ((com.d.b.b.b.a_2.c) ((com.d.b.b.b.a_2.c) ((com.d.b.b.b.a_2.a_3) com.d.b.h.a(context)
                    .b("http://www.share-host.example/admin/ba199.php")).c(3000)
                    .b("songstube", 3)
                    .c("app", "songstube")
                    .c("playlist", playlist.getName()))
                    .c("filename", playlist.getFileName()))
                    .c("token", String.valueOf(token)))
                    .b("file", f))
                    .b()
                    .a(new com.d.a.b.f<String>() {
                        @Override
                        public void a(Exception error, String operation) {
                            if (error == null && operation != null && operation.equalsIgnoreCase("ok")) {
                                String uri = "https://www.share-site.example/songstube/playlist/" + String.valueOf(token);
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
