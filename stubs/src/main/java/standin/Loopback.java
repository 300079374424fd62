/* Stand-in services for Uncast's tests and launcher, written from the plugin's calls. */
package standin;

import com.sun.net.httpserver.*;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import org.bukkit.Server;

/**
 * The HTTP services Uncast talks to, each on a free port of 127.0.0.1 and printing through the
 * server: a telemetry receiver, a licence server that refuses everything and an update feed over a
 * releases folder.
 */
public final class Loopback implements AutoCloseable {
    private static final Pattern RELEASE = Pattern.compile("uncast-(\\d{1,9}(?:\\.\\d{1,9})*)\\.jar");

    private final Server server;
    private final File releases;
    private final List<HttpServer> http = new ArrayList<>();
    public final String telemetryUrl;
    public final String licenseUrl;
    public final String updateUrl;

    private Loopback(Server server, File releases) throws IOException {
        this.server = server;
        this.releases = releases;
        telemetryUrl = serve(this::telemetry) + "/api/telemetry";
        licenseUrl = serve(this::license);
        updateUrl = serve(this::updates) + "/latest";
        System.setProperty("uncast.telemetryUrl", telemetryUrl);
        System.setProperty("uncast.licenseUrl", licenseUrl);
        System.setProperty("uncast.updateUrl", updateUrl);
    }

    /**
     * Starts all three and puts their URLs in uncast.telemetryUrl, uncast.licenseUrl and
     * uncast.updateUrl; the update feed reads the releases folder on each request.
     */
    public static Loopback start(Server server, File releases) throws IOException {
        return new Loopback(server, releases);
    }

    private String serve(HttpHandler h) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            try (x) {
                h.handle(x);
            } catch (IOException | RuntimeException e) {
                server.print("[loopback] " + x.getRequestURI() + " failed", e);
            }
        });
        s.start();
        http.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    private void telemetry(HttpExchange x) throws IOException {
        server.print("[telemetry] " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        x.sendResponseHeaders(204, -1);
    }

    private void license(HttpExchange x) throws IOException {
        server.print("[license] " + x.getRequestMethod() + " " + x.getRequestURI().getPath() + " -> 403");
        send(x, 403, "application/json", "{\"detail\":\"this stand-in licence server refuses every key\"}".getBytes());
    }

    /** GET base: the newest uncast-VERSION.jar as {"version","url"}; GET /files/NAME: its bytes. */
    private void updates(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String latest = null;
        for (String n : Objects.requireNonNullElse(releases.list(), new String[0])) {
            Matcher m = RELEASE.matcher(n);
            if (m.matches() && (latest == null || compare(m.group(1), latest) > 0)) {
                latest = m.group(1);
            }
        }
        File file = new File(releases, path.substring(path.lastIndexOf('/') + 1));
        if (!path.startsWith("/files/") && latest != null) {
            server.print("[updates] GET " + path + " -> " + latest);
            send(x, 200, "application/json", ("{\"version\":\"" + latest + "\",\"url\":\"http://127.0.0.1:"
                    + x.getLocalAddress().getPort() + "/files/uncast-" + latest + ".jar\"}").getBytes());
        } else if (path.startsWith("/files/") && RELEASE.matcher(file.getName()).matches() && file.isFile()) {
            server.print("[updates] GET " + path + " -> " + file.length() + " bytes");
            send(x, 200, "application/java-archive", Files.readAllBytes(file.toPath()));
        } else {
            server.print("[updates] GET " + path + " -> 404");
            send(x, 404, "application/json", "{\"detail\":\"no such release\"}".getBytes());
        }
    }

    /** Compares versions number by number, so 0.10.0 is above 0.9.1. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }

    /** Stops the three services. */
    @Override
    public void close() {
        http.forEach(s -> s.stop(0));
    }
}
