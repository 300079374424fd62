/*
 * Holds the tier of this server and asks the license server for it. load starts every key at Free.
 * check activates the key once, keeping the activation id in license.properties, and then validates
 * it; only a 2xx validate reply with "status":"granted" gives Pro. deactivate releases the seat.
 * Requests are JSON POSTs written and read by hand, to an address that Telemetry.endpoint has
 * accepted; the texts come from the message files through words.
 */
package fyi.coolapps.uncast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The license of this server: Free until the license server grants the key, and what was last
 * heard from it.
 */
final class License {

    // Default license server; -Duncast.licenseUrl overrides it (https, or http on loopback only).
    static final String DEFAULT_ENDPOINT = "https://license.example/api/uncast";

    enum Tier {
        FREE("free", "Free"),
        PRO("pro", "Pro");

        /** Reported by telemetry. */
        final String id;
        /** Shown in the banner and the status. */
        final String label;

        Tier(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private static final Pattern KEY =
            Pattern.compile("UCPRO-[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");

    private final File file;
    private final Logger log;
    private final String version;
    // The address without a trailing slash, or null when it was refused: then nothing is sent.
    private final String base;
    private volatile Function<String, String> words;

    // Written by check and deactivate off the main thread and by load on it, hence volatile.
    private volatile String key = "";
    private volatile String activation = "";
    private volatile Tier tier = Tier.FREE;
    // The message key of why() and the value of its {when} or {detail}.
    private volatile String why = "license.why-no-key";
    private volatile String whyValue = "";

    License(File home, Logger log, String version) {
        this.file = new File(home, "license.properties");
        this.log = log;
        this.version = version;
        URI u = Telemetry.endpoint(System.getProperty("uncast.licenseUrl", DEFAULT_ENDPOINT));
        this.base = u == null ? null : u.toString().replaceAll("/+$", "");
    }

    void words(Function<String, String> words) {
        this.words = words;
    }

    static String normalize(String key) {
        // Quotes come along when a key is copied from YAML or a web page: "UCPRO-..." or 'ucpro-...'.
        return key == null ? "" : key.trim().replaceAll("^[\"']+|[\"']+$", "").trim().toUpperCase(Locale.ROOT);
    }

    static boolean wellFormed(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /** UCPRO-, the dashes and the last four characters; everything else becomes '*'. */
    static String mask(String key) {
        String k = key == null ? "" : key;
        int head = k.startsWith("UCPRO-") ? 6 : 0;
        // The tail shows only when eight or more characters stay hidden, so a short or mistyped
        // key is not given away whole.
        int tail = k.length() - head >= 12 ? 4 : 0;
        return k.substring(0, head) + k.substring(head, k.length() - tail).replaceAll("[^-]", "*")
                + k.substring(k.length() - tail);
    }

    /** Starts over for this key: Free, with the activation id kept for this same key, if any. */
    void load(String key) {
        String k = normalize(key);
        // The same key keeps its state: a reload that changed only the language must not cost Pro.
        if (k.equals(this.key)) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException | RuntimeException e) {
            // Missing or unreadable: nothing was activated, so the next check activates.
        }
        this.key = k;
        activation = !k.isEmpty() && k.equals(p.getProperty("key")) ? p.getProperty("activation-id", "") : "";
        state(k, Tier.FREE, k.isEmpty() ? "license.why-no-key" : "license.why-unchecked", "");
    }

    boolean pro() {
        return tier == Tier.PRO;
    }

    Tier tier() {
        return tier;
    }

    String why() {
        return text(why).replace("{when}", whyValue).replace("{detail}", whyValue);
    }

    /**
     * Activates the key when this server holds no activation for it, then validates it, and returns
     * the one-line result. Synchronized so that the start-up check and an activate command can't
     * both activate, which would take two seats.
     */
    synchronized String check(String key, String label, int timeoutSeconds) {
        String k = normalize(key);
        // A key saved by the command reaches check before any load; it starts from its own state.
        load(k);
        if (k.isEmpty()) {
            return text("license.why-no-key");
        }
        try {
            String id = activation;
            if (id.isEmpty()) {
                Reply r = post("/activate", timeoutSeconds, "key", k, "label", label);
                id = r.ok() ? field(r.body, "id") : null;
                if (id == null || id.isBlank()) {
                    return refused(k, r);
                }
                if (k.equals(this.key)) {
                    activation = id;
                    keep(k, id);
                }
            }
            Reply r = post("/validate", timeoutSeconds, "key", k, "activation_id", id);
            if (!r.ok() || !"granted".equals(field(r.body, "status"))) {
                return refused(k, r);
            }
            state(k, Tier.PRO, "license.why-granted",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
            return text("license.granted");
        } catch (IOException e) {
            // Unreachable: the tier stays whatever it was, so a short outage costs no Pro server
            // its features, and a Free one gains nothing.
            state(k, tier, "license.why-offline", "");
            return text("license.no-connection");
        }
    }

    /**
     * Releases this server's seat and forgets the key and its activation, leaving Free. Null when
     * the license server released it, else the problem.
     */
    synchronized String deactivate(int timeoutSeconds) {
        String k = key;
        String id = activation;
        String problem = null;
        if (id.isEmpty()) {
            problem = text("license.nothing-activated");
        } else {
            try {
                Reply r = post("/deactivate", timeoutSeconds, "key", k, "activation_id", id);
                if (!r.ok()) {
                    problem = text("license.refused").replace("{detail}", detail(r));
                }
            } catch (IOException e) {
                problem = text("license.no-connection");
            }
            // Forgotten even when the release failed: the admin asked for it, and config.yml no
            // longer holds the key. A seat left taken can be freed on the license server.
            keep("", "");
        }
        load("");
        return problem;
    }

    private void state(String k, Tier t, String whyKey, String value) {
        // A check that ends after load moved to another key must not decide that key's tier.
        if (k.equals(key)) {
            tier = t;
            why = whyKey;
            whyValue = value;
        }
    }

    private String refused(String k, Reply r) {
        String d = detail(r);
        state(k, Tier.FREE, "license.why-refused", d);
        return text("license.refused").replace("{detail}", d);
    }

    private String text(String messageKey) {
        Function<String, String> f = words;
        String t = f == null ? null : f.apply(messageKey);
        return t == null ? messageKey : t;
    }

    /** The reply's "detail", cleaned for a chat line, or the HTTP status when it has none. */
    private static String detail(Reply reply) {
        String d = field(reply.body, "detail");
        StringBuilder b = new StringBuilder();
        for (int i = 0; d != null && i < d.length() && b.length() < 200; i++) {
            // A control character would break the one-line result.
            if (!Character.isISOControl(d.charAt(i))) {
                b.append(d.charAt(i));
            }
        }
        String t = b.toString().trim();
        return t.isEmpty() ? "HTTP " + reply.status : t;
    }

    /**
     * POSTs the name-value pairs as a JSON object. Redirects are not followed, so the address rule
     * of Telemetry.endpoint holds for every request; a 3xx counts as refused.
     */
    private Reply post(String path, int timeoutSeconds, String... pairs) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            body.put(pairs[i], pairs[i + 1]);
        }
        if (base == null) {
            throw new IOException("no usable license address");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            int ms = Math.max(1, timeoutSeconds) * 1000;
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(ms);
            c.setReadTimeout(ms);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Uncast/" + version);
            byte[] out = Telemetry.json(body).getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream o = c.getOutputStream()) {
                o.write(out);
            }
            int status = c.getResponseCode();
            InputStream in = status / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream i = in) {
                    // 64 KB is far more than any reply needs, and bounds what a wrong server sends.
                    text = new String(i.readNBytes(65_536), StandardCharsets.UTF_8);
                }
            }
            return new Reply(status, text);
        } finally {
            c.disconnect();
        }
    }

    /**
     * The string value of a top-level field of a JSON object, or null when it is missing, not a
     * string, or the text is broken. Nested objects and arrays are skipped. The update check reads
     * its feed with it too.
     */
    static String field(String json, String name) {
        int depth = 0;
        // True right after the top-level key name and its colon, until the value is passed.
        boolean named = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',') {
                named = false;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                i = string(json, i + 1, s);
                if (i < 0) {
                    return null;
                }
                if (depth != 1) {
                    continue;
                }
                int j = i + 1;
                while (j < json.length() && Character.isWhitespace(json.charAt(j))) {
                    j++;
                }
                if (j < json.length() && json.charAt(j) == ':') {
                    named = s.toString().equals(name);
                    i = j;
                } else if (named) {
                    return s.toString();
                }
            }
        }
        return null;
    }

    // Reads a JSON string whose opening quote is just before start into out; returns the index of
    // the closing quote, or -1 when the string is broken.
    private static int string(String json, int start, StringBuilder out) {
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                return i;
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (++i >= json.length()) {
                return -1;
            }
            char e = json.charAt(i);
            if (e == 'u') {
                int v = 0;
                for (int k = 1; k <= 4; k++) {
                    int d = i + k < json.length() ? Character.digit(json.charAt(i + k), 16) : -1;
                    if (d < 0) {
                        return -1;
                    }
                    v = v * 16 + d;
                }
                out.append((char) v);
                i += 4;
                continue;
            }
            // \" \\ \/ and any other escaped character stand for themselves.
            out.append(switch (e) {
                case 'b' -> '\b';
                case 'f' -> '\f';
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                default -> e;
            });
        }
        return -1;
    }

    /** The HTTP status and up to 64 KB of text of a reply. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean ok() {
            return status / 100 == 2;
        }
    }

    // Keeps the activation id with the key it belongs to; empty values forget it.
    private void keep(String k, String id) {
        Properties p = new Properties();
        if (!id.isEmpty()) {
            p.setProperty("key", k);
            p.setProperty("activation-id", id);
        }
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, "Uncast: this server's activation of the license key (deleting it takes a new seat).");
            }
        } catch (IOException e) {
            log.warning("Could not save " + LicenseFolder.shown(file) + ": " + e.getMessage());
        }
    }
}
