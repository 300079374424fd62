/*
 * Asks the update feed, a JSON object with "version" and "url", whether a newer Uncast is out.
 * check runs off the main thread and keeps a newer version in a volatile field; with download the
 * jar goes to plugins/update under the running jar's name, which the server swaps in at its next
 * restart. onJoin tells admins while a newer version is known.
 */
package fyi.coolapps.uncast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** The update check, and the download of a newer jar for the next restart. */
final class Updates implements Listener {

    // Default feed; -Duncast.updateUrl overrides it (https, or http on loopback only).
    static final String DEFAULT_FEED = "https://updates.example/uncast/latest.json";
    /** Plain numbers only: the version reaches chat and the log. */
    private static final Pattern VERSION_TEXT = Pattern.compile("\\d{1,9}(\\.\\d{1,9}){0,3}");

    private final Uncast plugin;
    /** Null when the address was refused; check then only says so. */
    private final URI feed;
    /** Written by check off the main thread, read by onJoin and the timer on it. */
    private volatile String newer;

    Updates(Uncast plugin) {
        this.plugin = plugin;
        feed = Telemetry.endpoint(System.getProperty("uncast.updateUrl", DEFAULT_FEED));
    }

    String newer() {
        return newer;
    }

    /** One English line for the log: what the feed said and what was done. */
    String check(boolean download) {
        if (feed == null) {
            return "Update check: the feed address was refused (https, or http on loopback only).";
        }
        String reply;
        HttpURLConnection c = null;
        try {
            c = open(feed);
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                return "Update check: " + feed.getHost() + " refused it (HTTP " + status + ").";
            }
            try (InputStream in = c.getInputStream()) {
                // Capped, so a broken feed cannot fill memory.
                reply = new String(in.readNBytes(65_536), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "Update check: no connection to " + feed.getHost() + " (" + why(e) + ").";
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        String v = License.field(reply, "version");
        if (v == null || !VERSION_TEXT.matcher(v).matches()) {
            return "Update check: the reply from " + feed.getHost() + " has no version.";
        }
        if (compare(v, Uncast.VERSION) <= 0) {
            newer = null;
            return "Uncast " + Uncast.VERSION + " is the newest version.";
        }
        // Set before any download, so admins hear of it even when the download fails.
        newer = v;
        String head = "Uncast " + v + " is out (this server runs " + Uncast.VERSION + ")";
        String raw = License.field(reply, "url");
        URI url = Telemetry.endpoint(raw);
        if (url == null) {
            return head + ", but its download address " + (raw == null ? "is missing"
                    : "\"" + Telemetry.text(raw) + "\" was refused") + ".";
        }
        if (!download) {
            return head + "; get it from " + url + ".";
        }
        try {
            save(url);
            return head + "; downloaded to plugins/update/" + plugin.jarName()
                    + ", swapped in at the next restart.";
        } catch (IOException e) {
            return head + ", but the download failed (" + why(e) + "); get it from " + url + ".";
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String v = newer;
        if (v != null && event.getPlayer().hasPermission("uncast.admin")) {
            event.getPlayer().sendMessage(plugin.msg("update-available", "version", v));
        }
    }

    // Moved into place only once complete, so the server never swaps in half a jar.
    private void save(URI url) throws IOException {
        File folder = new File(plugin.getDataFolder().getParentFile(), "update");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        Path part = File.createTempFile("uncast-", ".part", folder).toPath();
        HttpURLConnection c = null;
        try {
            c = open(url);
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException(url.getHost() + " refused it with HTTP " + status);
            }
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            Path target = new File(folder, plugin.jarName()).toPath();
            Files.move(part, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (c != null) {
                c.disconnect();
            }
            // A no-op after the move.
            Files.deleteIfExists(part);
        }
    }

    // Redirects are followed by HttpURLConnection only within the same scheme, so https stays https.
    private static HttpURLConnection open(URI u) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestProperty("User-Agent", "Uncast/" + Uncast.VERSION);
        return c;
    }

    private static String why(IOException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : Telemetry.text(e.getMessage());
    }

    /** Number by number, missing parts 0: 0.10.0 is newer than 0.9.1. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
