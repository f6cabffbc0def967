// Local replacement of the YouTube Data API v3 search endpoint (GET /youtube/v3/search) for runs
// and tests on this machine; the real service can't be had here. It searches the video titles
// listed in <dataDir>/catalogue.txt, one video a line as "videoId|title".
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers each search with up to 25 items and ignores every parameter but q and pageToken, so
 * maxResults has no effect, while the real endpoint defaults to 5 items; the page token is the
 * decimal index of the next page's first match, and each item has only an id and a snippet title.
 * A title matches when it holds every space-separated word of q, ignoring case, and a missing q
 * matches every title.
 */
public class YouTubeSearchServer extends LocalServer {

    private static final int PAGE = 25;
    private static final String JSON = "application/json; charset=UTF-8";

    private final List<String[]> videos = new ArrayList<String[]>();
    private final AtomicInteger requests = new AtomicInteger();

    public static YouTubeSearchServer start(int port, File dataDir) throws IOException {
        YouTubeSearchServer server = new YouTubeSearchServer();
        for (String line : Files.readAllLines(new File(dataDir, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
            int bar = line.indexOf('|');
            if (bar > 0) {
                server.videos.add(new String[] {line.substring(0, bar).trim(), line.substring(bar + 1).trim()});
            }
        }
        server.listen(port);
        return server;
    }

    /** The requests received so far. */
    public int getRequestCount() {
        return requests.get();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        if (!"/youtube/v3/search".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, JSON, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}".getBytes("UTF-8"));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = params.get("pageToken");
        int start = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        String q = params.get("q");

        List<String[]> matches = new ArrayList<String[]>();
        for (String[] video : videos) {
            if (matches(video[1].toLowerCase(Locale.ROOT), q == null ? "" : q.toLowerCase(Locale.ROOT))) {
                matches.add(video);
            }
        }
        int end = Math.min(matches.size(), start + PAGE);
        StringBuilder json = new StringBuilder("{");
        if (end < matches.size()) {
            json.append("\"nextPageToken\":\"").append(end).append("\",");
        }
        json.append("\"items\":[");
        for (int i = start; i < end; i++) {
            json.append(i > start ? "," : "")
                    .append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"").append(escape(matches.get(i)[0]))
                    .append("\"},\"snippet\":{\"title\":\"").append(escape(matches.get(i)[1])).append("\"}}");
        }
        send(exchange, 200, JSON, json.append("]}").toString().getBytes("UTF-8"));
    }

    /** Whether the title holds every word of q; a word "(a|b)" or "a|b" is held when one of a, b is. */
    private static boolean matches(String title, String q) {
        for (String word : q.trim().split("\\s+")) {
            boolean found = false;
            for (String alternative : word.replaceAll("^\\((.*)\\)$", "$1").split("\\|")) {
                found |= title.contains(alternative);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        YouTubeSearchServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }
}
