// Local replacement of the playlist share server for runs and tests on this machine; the real
// service can't be had here. A multipart/form-data POST with the fields app, playlist, filename,
// token and a file part "file" stores the file as <dataDir>/<token>.txt and the fields as
// <dataDir>/<token>.properties; GET /songstube/playlist/<token> gives the stored file back.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareServer extends LocalServer {

    private static final String PLAYLIST_PATH = "/songstube/playlist/";
    private static final String TEXT = "text/plain; charset=UTF-8";
    // the tokens name files in the data directory: no path separators or dots
    private static final String TOKEN = "[\\w-]+";
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final File dataDir;

    private ShareServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static ShareServer start(int port, File dataDir) throws IOException {
        ShareServer server = new ShareServer(dataDir);
        server.listen(port);
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String token = path.startsWith(PLAYLIST_PATH) ? path.substring(PLAYLIST_PATH.length()) : "";
        File file = new File(dataDir, token + ".txt");
        if (token.matches(TOKEN) && file.isFile()) {
            send(exchange, 200, TEXT, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, TEXT, "not found".getBytes("UTF-8"));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = parts(exchange);
        Properties fields = new Properties();
        for (String name : new String[] {"app", "playlist", "filename", "token"}) {
            if (parts.get(name) == null) {
                send(exchange, 400, TEXT, "error".getBytes("UTF-8"));
                return;
            }
            fields.setProperty(name, new String(parts.get(name), "UTF-8"));
        }
        String token = fields.getProperty("token");
        if (parts.get("file") == null || !token.matches(TOKEN)) {
            send(exchange, 400, TEXT, "error".getBytes("UTF-8"));
            return;
        }
        Files.write(new File(dataDir, token + ".txt").toPath(), parts.get("file"));
        FileOutputStream out = new FileOutputStream(new File(dataDir, token + ".properties"));
        try {
            fields.store(out, "playlist share upload");
        } finally {
            out.close();
        }
        send(exchange, 200, TEXT, "ok".getBytes("UTF-8"));
    }

    /** The parts of a multipart/form-data body by name; none when it has no boundary. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 keeps every byte as one char, so binary content survives the string handling
        String body = "\r\n" + bytes.toString("ISO-8859-1");
        for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), part.substring(headersEnd + 4).getBytes("ISO-8859-1"));
            }
        }
        return parts;
    }

    public static void main(String[] args) throws IOException {
        ShareServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }
}
