// Local replacement of the playlist share server for runs and tests on this machine; the real
// service can't be had here. A multipart/form-data POST with the fields app, playlist, filename,
// token and a file part "file" stores the file as <dataDir>/<token>.txt and the fields as
// <dataDir>/<token>.properties; GET /songstube/playlist/<token> gives the stored file back.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareServer {

    private static final String[] REQUIRED_FIELDS = {"app", "playlist", "filename", "token"};
    private static final String PLAYLIST_PATH = "/songstube/playlist/";
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern PARAM = Pattern.compile(
            ";\\s*([A-Za-z*]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;\\s]*)");
    private static final int MAX_BODY = 16 * 1024 * 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;

    private ShareServer(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    public static ShareServer start(int port, File dataDir) throws IOException {
        if (!dataDir.isDirectory()) {
            throw new IOException("missing directory " + dataDir);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        final ShareServer result = new ShareServer(server, executor, dataDir);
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
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                handleUpload(exchange);
            } else if ("GET".equals(method)) {
                handleDownload(exchange);
            } else {
                send(exchange, 405, "error");
            }
        } finally {
            exchange.close();
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange.getRequestBody());
        if (body == null) {
            send(exchange, 413, "error");
            return;
        }
        String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = boundary == null ? null : parseMultipart(body, boundary);
        if (parts == null || !parts.containsKey("file")) {
            send(exchange, 400, "error");
            return;
        }
        Properties fields = new Properties();
        for (String name : REQUIRED_FIELDS) {
            byte[] value = parts.get(name);
            if (value == null) {
                send(exchange, 400, "error");
                return;
            }
            fields.setProperty(name, new String(value, "UTF-8"));
        }
        String token = fields.getProperty("token").trim();
        if (!TOKEN.matcher(token).matches()) {
            send(exchange, 400, "error");
            return;
        }

        synchronized (this) {
            FileOutputStream out = new FileOutputStream(new File(dataDir, token + ".txt"));
            try {
                out.write(parts.get("file"));
            } finally {
                out.close();
            }
            out = new FileOutputStream(new File(dataDir, token + ".properties"));
            try {
                fields.store(out, "playlist share upload");
            } finally {
                out.close();
            }
        }
        send(exchange, 200, "ok");
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path == null || !path.startsWith(PLAYLIST_PATH)) {
            send(exchange, 404, "not found");
            return;
        }
        String token = path.substring(PLAYLIST_PATH.length());
        File file = new File(dataDir, token + ".txt");
        if (!TOKEN.matcher(token).matches() || !file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] content;
        synchronized (this) {
            content = readBody(new FileInputStream(file));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    /** Reads the whole stream and closes it; null when it is larger than MAX_BODY. */
    private static byte[] readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
                if (bytes.size() > MAX_BODY) {
                    return null;
                }
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The boundary parameter of a multipart/form-data Content-Type, or null. */
    private static String boundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
        if (semicolon < 0 || !"multipart/form-data".equalsIgnoreCase(type.trim())) {
            return null;
        }
        String boundary = parameters(contentType.substring(semicolon)).get("boundary");
        return boundary == null || boundary.length() == 0 ? null : boundary;
    }

    /** Parameters like '; name="value"; other=value' of a header, names in lower case. */
    private static Map<String, String> parameters(String header) {
        Map<String, String> params = new HashMap<String, String>();
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2);
            params.put(m.group(1).toLowerCase(), value);
        }
        return params;
    }

    /** Parts of a multipart body by name (first one wins), or null when the body is malformed. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        byte[] headerEnd = {'\r', '\n', '\r', '\n'};
        Map<String, byte[]> parts = new HashMap<String, byte[]>();

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return null;
        }
        pos += delimiter.length;
        while (true) {
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            // rest of the delimiter line (optional whitespace, then CRLF)
            while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) {
                pos++;
            }
            if (pos + 2 > body.length || body[pos] != '\r' || body[pos + 1] != '\n') {
                return null;
            }
            pos += 2;
            int headersEnd;
            if (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                headersEnd = pos;
            } else {
                headersEnd = indexOf(body, headerEnd, pos);
                if (headersEnd < 0) {
                    return null;
                }
            }
            String headers = new String(body, pos, headersEnd - pos, "UTF-8");
            int contentStart = headersEnd == pos ? pos + 2 : headersEnd + 4;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                return null;
            }
            String name = partName(headers);
            if (name != null && !parts.containsKey(name)) {
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name, content);
            }
            pos = contentEnd + nextDelimiter.length;
        }
    }

    /** The name of a form-data part from its header block, or null. */
    private static String partName(String headers) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0 || !"content-disposition".equalsIgnoreCase(line.substring(0, colon).trim())) {
                continue;
            }
            String value = line.substring(colon + 1).trim();
            int semicolon = value.indexOf(';');
            String type = semicolon < 0 ? value : value.substring(0, semicolon);
            if (semicolon < 0 || !"form-data".equalsIgnoreCase(type.trim())) {
                return null;
            }
            return parameters(value.substring(semicolon)).get("name");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ShareServer PORT DATA_DIR");
            System.exit(2);
        }
        ShareServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }
}
