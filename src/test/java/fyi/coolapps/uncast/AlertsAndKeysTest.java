/* Rules behind alerts, service addresses and the licence key line of config.yml. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The quiet window of alerts, which addresses Telemetry.endpoint accepts, and saveKey's edit. */
class AlertsAndKeysTest extends Harness {

    private static final String KEY = "UCPRO-0123ABCD-4567-89AB-CDEF-0123456789AB";

    /**
     * Both reports come from the same owner inside one quiet window, so only one line reaches the
     * console and the moderator, even though two reports were made.
     */
    @Test
    void alertsFoldQuietHitsIntoTries() throws Exception {
        enable();
        server.join("mod", "uncast.alerts");
        UUID owner = UUID.randomUUID();
        Alerts alerts = plugin.alerts();
        List<String> out = printed(() -> {
            alerts.report(owner, "Grief", "world", 1, 80, 2, 20, true);
            alerts.report(owner, "Grief", "world", 1, 80, 2, 20, false);
        });
        String line = "[Uncast] Grief tried to pour lava 20 blocks above the ground at world 1 80 2.";
        assertEquals(List.of(line, "[to mod] " + line), out);

        // Each dispenser spot has its own window, apart from the player's.
        out = printed(() -> alerts.report(null, null, "world", 5, 60, 5, 30, false));
        // A dispenser report, with no owner, is not quieted by the window the player's reports
        // opened, so its alert still prints.
        assertEquals(1, with(out, "[to mod] [Uncast] Lava of a dispenser was stopped").size());

        // Reflection reaches the private quiet map. Moving the first element of each long array
        // back by QUIET_MS makes every window count as run out, with no need to wait for the
        // clock.
        Field f = Alerts.class.getDeclaredField("quiet");
        f.setAccessible(true);
        for (Object q : ((Map<?, ?>) f.get(alerts)).values()) {
            ((long[]) q)[0] -= Alerts.QUIET_MS;
        }
        // Once the window is over, the next report prints again, and its line ends in (2 tries),
        // so the report that was held back was counted rather than lost.
        out = printed(() -> alerts.report(owner, "Grief", "world", 3, 75, 4, 15, false));
        line = "[Uncast] Lava of Grief was stopped after falling 15 blocks at world 3 75 4. (2 tries)";
        assertEquals(List.of(line, "[to mod] " + line), out);
    }

    /**
     * Notes the output size before r runs and copies only the lines added after it. Unlike run, it
     * does not call settle.
     */
    private List<String> printed(Runnable r) {
        int from = server.output().size();
        r.run();
        return List.copyOf(server.output().subList(from, server.output().size()));
    }

    /**
     * Accepted addresses include an upper-case scheme and all three loopback forms over http.
     * Refused ones include http to a host that only begins with localhost, another scheme, a
     * missing scheme or host, user info, a query, a fragment, an unclosed IPv6 bracket, blank text
     * and null.
     */
    @Test
    void endpointAcceptsHttpsAnywhereAndHttpOnLoopbackOnly() {
        for (String ok : new String[]{"https://stats.example.invalid/api", "HTTPS://stats.example.invalid",
                "http://127.0.0.1:8080/t", "http://localhost/t", "http://[::1]:80/t"}) {
            assertNotNull(Telemetry.endpoint(ok), ok);
        }
        for (String bad : new String[]{"http://localhost.example.invalid/t", "ftp://127.0.0.1/t",
                "//127.0.0.1/t", "https:///t", "https://user@stats.example.invalid/",
                "https://stats.example.invalid/?a=1", "https://stats.example.invalid/#f",
                "http://[::1/t", " ", null}) {
            assertNull(Telemetry.endpoint(bad), bad);
        }
    }

    /**
     * Only the value on the real license.key line changes; the key under other, the commented-out
     * key line and every comment before and after stay byte for byte. The key typed in lower case
     * is stored upper-cased.
     */
    @Test
    void activateRewritesOnlyTheKeyLine() throws IOException {
        String head = "# my server\nbanner: false\nlava:\n  max-drop: 9 # keep\nother:\n  key: keep\n"
                + "license:\n  # paste the key below\n  # key: not this one\n  key: \"";
        String tail = "\"\n# after\ntelemetry:\n  enabled: false\n";
        write("config.yml", head + tail);
        enable();
        run("uncast license activate " + KEY.toLowerCase());
        assertEquals(head + KEY + tail, read("config.yml"));

        // When there is no license section, one is appended. The file here ends without a newline,
        // and the expected text puts two newlines before the new block.
        write("config.yml", "banner: false\n# no licence yet");
        run("uncast license activate " + KEY);
        String added = "\n\nlicense:\n  key: \"" + KEY + "\"\n";
        assertEquals("banner: false\n# no licence yet" + added, read("config.yml"));
    }
}
