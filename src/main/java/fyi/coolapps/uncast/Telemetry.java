/*
 * Collects a few counters and version strings into a flat JSON object and posts it to the
 * configured endpoint. setEnabled starts a main-thread timer. Each tick builds the payload there,
 * because it reads server state, and then hands the HTTP POST to an async task. The outcome of
 * every attempt lands in the volatile last field. A random id and a notice-shown flag persist in
 * identity.properties, and onJoin feeds a per-player last-join map that players24h counts and
 * prunes; without a usable endpoint the timer never starts.
 */
package fyi.coolapps.uncast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anonymous usage statistics: a small JSON report, first about a minute after start and then once an hour.
 * Only counters and versions travel, never names or addresses. A random id in identity.properties names
 * the reports.
 */
final class Telemetry implements Listener {

    static final int SCHEMA = 1;
    static final String PLUGIN = "uncast";
    // Default endpoint; -Duncast.telemetryUrl overrides it (https, or http on loopback only).
    static final String DEFAULT_ENDPOINT = "https://telemetry.example/api/telemetry";
    /**
     * Counted at the nominal 20 ticks per second: 1200 ticks is one minute, and INTERVAL_TICKS,
     * 72000, is one hour.
     */
    static final long FIRST_DELAY_TICKS = 20L * 60;
    static final long INTERVAL_TICKS = 20L * 3600;
    static final long DAY_MILLIS = 86_400_000L;

    /**
     * The same keys, in the same order, that payload writes into the report.
     */
    static final List<String> FIELDS =
            Collections.unmodifiableList(
                    Arrays.asList(
                            "schema",
                            "id",
                            "plugin",
                            "plugin_version",
                            "server_software",
                            "minecraft_version",
                            "java_version",
                            "os_name",
                            "os_arch",
                            "server_port",
                            "players_online",
                            "players_max",
                            "players_24h",
                            "language",
                            "license_tier",
                            "license_provider",
                            "license_key_id",
                            "uptime_minutes"));

    /**
     * DELIVERED means any 2xx reply and REFUSED any other status. NETWORK is an I/O failure, and
     * SKIPPED a payload that could not be built.
     */
    enum Result {
        DELIVERED,
        REFUSED,
        NETWORK,
        SKIPPED
    }

    /**
     * Snapshot of the latest attempt. status stays 0 unless a reply arrived, and json is empty for
     * a skipped attempt.
     */
    static final class Last {
        final long at;
        final Result result;
        final int status;
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final Uncast plugin;
    private final URI endpoint;
    private final Properties identity = new Properties();
    private final File identityFile;
    // When each player was last seen joining, for the 24-hour count.
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();
    private BukkitTask task;
    private long nextAt;
    /**
     * volatile because send writes it from an async task, while last() is read elsewhere.
     */
    private volatile Last last;

    Telemetry(Uncast plugin, File dataFolder) {
        this.plugin = plugin;
        // A rejected address leaves endpoint null, which keeps setEnabled from ever starting the
        // timer.
        endpoint = endpoint(System.getProperty("uncast.telemetryUrl", DEFAULT_ENDPOINT));

        identityFile = new File(dataFolder, "identity.properties");
        if (identityFile.exists()) {
            try (InputStream in = new FileInputStream(identityFile)) {
                identity.load(in);
            } catch (IOException ignored) {
                // Not readable: a fresh id is made below if needed.
            }
        }
        // Only the lower-case 8-4-4-4-12 form passes. A missing, unreadable or hand-altered id is
        // therefore replaced and saved at once.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }

        // Players already on when Uncast starts count as seen "right now".
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now);
        }
    }

    /**
     * It is static, so it is initialized with the class, before the constructor above first runs.
     */
    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    static URI endpoint(String raw) {
        try {
            // A null or blank value yields a URI without a host, which is rejected just below.
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // Addresses that carry user info, a query or a fragment are refused outright.
            if (host.isEmpty()
                    || u.getRawUserInfo() != null
                    || u.getRawQuery() != null
                    || u.getRawFragment() != null) {
                return null;
            }
            boolean loopback =
                    host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            // https is kept on any host, and plain http only on the three loopback names. Anything
            // else, including a missing scheme, gives null.
            return !scheme.equals("https") && (!scheme.equals("http") || !loopback) ? null : u;
        } catch (Exception e) {
            // Malformed text also ends here, so callers only ever see a checked URI or null.
            return null;
        }
    }

    private void saveIdentity() {
        try {
            // The result of mkdirs is ignored; a folder that still can't be written surfaces as
            // the IOException below.
            identityFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(
                        out,
                        "Uncast: random identifiers of this installation. telemetry-id names the usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    String id() {
        return identity.getProperty("telemetry-id");
    }

    URI endpoint() {
        return endpoint;
    }

    boolean running() {
        return task != null;
    }

    long nextAt() {
        return nextAt;
    }

    Last last() {
        return last;
    }

    // Starts when on and an endpoint exists, otherwise stops.
    void setEnabled(boolean on) {
        // Turning telemetry off always stops the timer, even when no endpoint exists.
        if (!on || endpoint == null) {
            stop();
            return;
        }
        // Already running: a repeated call must not stack a second timer.
        if (task != null) {
            return;
        }
        // The notice is logged once per installation. The flag is saved next to the id, so later
        // starts skip it.
        if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
            plugin.getLogger()
                    .info(
                            "Anonymous usage statistics are on: about a minute after start and then once an hour this server sends "
                                    + endpoint.getHost()
                                    + " a short report (plugin, server, Minecraft and Java versions, player counts, the license tier), never player names, UUIDs or IPs. /uncast telemetry shows it. To turn it off, set telemetry.enabled to false in config.yml and run /uncast reload.");
            identity.setProperty("telemetry-notice-shown", "true");
            saveIdentity();
        }
        // Only an estimate of the first tick for display; tick moves it an hour ahead each time it
        // runs.
        nextAt = System.currentTimeMillis() + 60_000;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, FIRST_DELAY_TICKS, INTERVAL_TICKS);
    }

    void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        // A value of 0 marks that nothing is scheduled.
        nextAt = 0;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    // Distinct seen players still inside the last 24 hours, pruning the older ones as it scans.
    int players24h(long now) {
        int n = 0;
        Iterator<Long> it = seen.values().iterator();
        while (it.hasNext()) {
            // Example: a join exactly 86_400_000 ms before now is dropped, while one a millisecond
            // later is counted. Removing through the values iterator also deletes the map entry.
            if (now - it.next() >= DAY_MILLIS) {
                it.remove();
                continue;
            }
            n++;
        }
        return n;
    }

    private void tick() {
        // Set before any work, so even a skipped report shows the next slot.
        nextAt = System.currentTimeMillis() + 3_600_000;
        String json;
        try {
            // payload reads Bukkit state, so it is built here on the main thread; only the network
            // call moves off it.
            json = payload();
        } catch (RuntimeException e) {
            // A failed build is recorded as SKIPPED, and nothing is sent until the next tick.
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    String payload() {
        Server s = Bukkit.getServer();
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", Uncast.VERSION);
        // Free-text values go through text, which trims them, drops control characters and caps
        // them at 64 characters.
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // A negative port or max-players value is sent as 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());
        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // Every tier other than free reports the one fixed provider name.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        o.put("license_key_id", null);
        // JVM uptime in whole minutes, truncated: 119_999 ms gives 1.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60_000);
        return json(o);
    }

    private void send(String json) {
        Result result;
        int status = 0;
        HttpURLConnection c = null;
        try {
            // endpoint is non-null here, because setEnabled never schedules the timer without one.
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Uncast/" + Uncast.VERSION + " (telemetry.example)");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length and skips buffering the body; it has
            // to be set before getOutputStream.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            status = c.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and counts as delivered,
            // while 429 gives 4 and is refused.
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            // A timeout or refused connection lands here, with status left at 0.
            result = Result.NETWORK;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    static String serverSoftware(Server s) {
        String name;
        try {
            // Each probe is guarded on its own, so a failing getName just leaves an empty name.
            name = s.getName();
        } catch (RuntimeException e) {
            name = null;
        }
        boolean spigot;
        try {
            // The presence of this class, looked up without initializing it, marks a Spigot-based
            // server.
            Class.forName(
                    "org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            spigot = false;
        }
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            return spigot ? "Spigot" : "";
        }
        // A server that names itself CraftBukkit but carries the Spigot class is reported as
        // Spigot; any other name passes through unchanged.
        return n.equalsIgnoreCase("CraftBukkit") && spigot ? "Spigot" : n;
    }

    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }
        int dash = bukkitVersion.indexOf('-');
        // Keeps the text before the first dash, so a-b-c gives a. With no dash, or a dash at index
        // 0, the whole string is kept.
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();
        // The cap counts only kept characters, so control characters removed along the way don't
        // use it up.
        for (int i = 0; i < t.length() && b.length() < 64; i++) {
            if (!Character.isISOControl(t.charAt(i))) {
                b.append(t.charAt(i));
            }
        }
        return b.toString();
    }

    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            quote(b, e.getKey()).append(':');
            Object v = e.getValue();
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, String.valueOf(v));
            }
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                // Control characters below 0x20 become escapes, so a tab becomes the escape for
                // 0009. Every other character, including non-ASCII, is written as it is.
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"');
    }
}
