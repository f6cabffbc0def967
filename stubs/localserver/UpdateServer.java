// Local replacement of the song-list update server for runs and tests on this machine; the real
// service can't be had here. At start it zips <dataDir>/genres and <dataDir>/songs into data.zip
// in memory; GET /version.txt answers "VERSION|http://127.0.0.1:PORT/data.zip|MD5" (VERSION from
// <dataDir>/version, MD5 of the zip) and GET /data.zip answers the zip.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the zip and its MD5 once in start(), so changes under the data directory are served only
 * after a restart; the MD5 is the zip's digest as 32 lowercase hex digits, left-padded with zeros
 * by %032x.
 */
public class UpdateServer extends LocalServer {

    private final String version;
    private final byte[] zip;
    private final String md5;

    private UpdateServer(String version, byte[] zip, String md5) {
        this.version = version;
        this.zip = zip;
        this.md5 = md5;
    }

    public static UpdateServer start(int port, File dataDir) throws IOException {
        String version = new String(Files.readAllBytes(new File(dataDir, "version").toPath()), "UTF-8").trim();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : new String[] {"genres", "songs"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(new File(dataDir, name).toPath()));
        }
        zip.close();
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        UpdateServer server = new UpdateServer(version, bytes.toByteArray(),
                String.format("%032x", new BigInteger(1, digest)));
        server.listen(port);
        return server;
    }

    public String descriptorUrl() {
        return "http://127.0.0.1:" + getPort() + "/version.txt";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/version.txt".equals(path)) {
            String descriptor = version + "|http://127.0.0.1:" + getPort() + "/data.zip|" + md5;
            send(exchange, 200, "text/plain; charset=UTF-8", descriptor.getBytes("UTF-8"));
        } else if ("/data.zip".equals(path)) {
            send(exchange, 200, "application/zip", zip);
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes("UTF-8"));
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort());
    }
}
