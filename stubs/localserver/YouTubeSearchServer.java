// Local replacement of the YouTube Data API v3 search endpoint (GET /youtube/v3/search) for runs
// and tests on this machine; the real service can't be had here. It searches the video titles
// listed in <dataDir>/catalogue.txt, one video a line as "videoId|title".
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YouTubeSearchServer {

    private static final String SEARCH_PATH = "/youtube/v3/search";
    private static final int DEFAULT_MAX_RESULTS = 25;
    private static final int LIMIT_MAX_RESULTS = 50;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File catalogue;

    private YouTubeSearchServer(HttpServer server, ExecutorService executor, File catalogue) {
        this.server = server;
        this.executor = executor;
        this.catalogue = catalogue;
    }

    public static YouTubeSearchServer start(int port, File dataDir) throws IOException {
        File catalogue = new File(dataDir, "catalogue.txt");
        if (!catalogue.isFile()) {
            throw new IOException("missing " + catalogue);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        final YouTubeSearchServer result = new YouTubeSearchServer(server, executor, catalogue);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                result.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return result;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!SEARCH_PATH.equals(exchange.getRequestURI().getPath())) {
                sendError(exchange, 404, "Not Found");
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Method Not Allowed");
                return;
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            int maxResults = DEFAULT_MAX_RESULTS;
            int start = 0;
            try {
                String max = params.get("maxResults");
                if (max != null && max.length() > 0) {
                    maxResults = Integer.parseInt(max);
                }
                String token = params.get("pageToken");
                if (token != null && token.length() > 0) {
                    start = Integer.parseInt(token);
                }
            } catch (NumberFormatException e) {
                sendError(exchange, 400, "Invalid maxResults or pageToken");
                return;
            }
            if (maxResults < 1 || maxResults > LIMIT_MAX_RESULTS || start < 0) {
                sendError(exchange, 400, "Invalid maxResults or pageToken");
                return;
            }

            String q = params.get("q");
            List<String[]> matches = search(q == null ? "" : q);
            int end = Math.min(matches.size(), start + maxResults);

            StringBuilder json = new StringBuilder("{");
            if (end < matches.size()) {
                json.append("\"nextPageToken\":\"").append(end).append("\",");
            }
            json.append("\"items\":[");
            for (int i = start; i < end; i++) {
                String[] video = matches.get(i);
                if (i > start) {
                    json.append(',');
                }
                json.append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"")
                        .append(escape(video[0]))
                        .append("\"},\"snippet\":{\"title\":\"")
                        .append(escape(video[1]))
                        .append("\"}}");
            }
            json.append("]}");
            send(exchange, 200, json.toString());
        } finally {
            exchange.close();
        }
    }

    /** Returns the catalogue videos (id, title) whose title matches every word of q, in catalogue order. */
    private List<String[]> search(String q) throws IOException {
        List<String[]> words = new ArrayList<String[]>();
        for (String word : q.trim().split("\\s+")) {
            if (word.length() == 0) {
                continue;
            }
            if (word.length() >= 2 && word.startsWith("(") && word.endsWith(")")) {
                word = word.substring(1, word.length() - 1);
            }
            List<String> alternatives = new ArrayList<String>();
            for (String alternative : word.split("\\|")) {
                if (alternative.length() > 0) {
                    alternatives.add(alternative.toLowerCase(Locale.ROOT));
                }
            }
            if (!alternatives.isEmpty()) {
                words.add(alternatives.toArray(new String[0]));
            }
        }

        List<String[]> matches = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(catalogue), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int bar = line.indexOf('|');
                if (bar <= 0) {
                    continue;
                }
                String id = line.substring(0, bar).trim();
                String title = line.substring(bar + 1).trim();
                if (matchesAll(title.toLowerCase(Locale.ROOT), words)) {
                    matches.add(new String[] {id, title});
                }
            }
        } finally {
            reader.close();
        }
        return matches;
    }

    private static boolean matchesAll(String title, List<String[]> words) {
        for (String[] alternatives : words) {
            boolean found = false;
            for (String alternative : alternatives) {
                if (title.contains(alternative)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + escape(message) + "\"}}");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: YouTubeSearchServer PORT DATA_DIR");
            System.exit(2);
        }
        YouTubeSearchServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }
}
