// Local replacement of the song-list update server for runs and tests on this machine; the real
// service can't be had here. At start it zips <dataDir>/genres and <dataDir>/songs into data.zip
// in memory; GET /version.txt answers "VERSION|http://127.0.0.1:PORT/data.zip|MD5" (VERSION from
// <dataDir>/version, MD5 of the zip) and GET /data.zip answers the zip.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    private static final String[] ENTRIES = {"genres", "songs"};
    // a fixed entry time keeps the zip, and so its MD5, the same on every start
    private static final long FIXED_TIME = 1700000000000L;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String version;
    private final byte[] zip;
    private final String md5;

    private UpdateServer(HttpServer server, ExecutorService executor, String version, byte[] zip, String md5) {
        this.server = server;
        this.executor = executor;
        this.version = version;
        this.zip = zip;
        this.md5 = md5;
    }

    public static UpdateServer start(int port, File dataDir) throws IOException {
        String version = new String(readFile(new File(dataDir, "version")), "UTF-8").trim();
        try {
            Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new IOException("version file does not hold a number: " + version);
        }
        byte[] zip = buildZip(dataDir);
        String md5 = md5Hex(zip);

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        final UpdateServer result = new UpdateServer(server, executor, version, zip, md5);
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

    public String getMd5() {
        return md5;
    }

    public String descriptorUrl() {
        return baseUrl() + "/version.txt";
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain; charset=UTF-8", "Method Not Allowed".getBytes("UTF-8"));
            } else if ("/version.txt".equals(path)) {
                String descriptor = version + "|" + baseUrl() + "/data.zip|" + md5;
                send(exchange, 200, "text/plain; charset=UTF-8", descriptor.getBytes("UTF-8"));
            } else if ("/data.zip".equals(path)) {
                send(exchange, 200, "application/zip", zip);
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] buildZip(File dataDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : ENTRIES) {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(FIXED_TIME);
            zip.putNextEntry(entry);
            zip.write(readFile(new File(dataDir, name)));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: UpdateServer PORT DATA_DIR");
            System.exit(2);
        }
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }
}
