/* Jobs 7, 8, 9 and 10: reload, the license command, telemetry and the update check. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The /uncast sub-commands and the timed checks, against the loopback services. */
class CommandJobsTest extends Harness {

    /**
     * The first reload raises max-drop to 40. The second meets YAML that cannot be parsed, prints
     * one console reply and one SEVERE log line, and leaves 40 in use.
     */
    @Test
    void reloadAppliesAChangedConfigAndKeepsItWhenBroken() throws IOException {
        enable();
        write("config.yml", "lava:\n  max-drop: 40\n");
        // The reload runs first, so the 40-block limit covers the 36-block fall from y 100 and the
        // pour is placed.
        List<String> out = run("uncast reload", "join alex", "pour alex world 0 100 0");
        assertTrue(out.contains("[to CONSOLE] [Uncast] Settings reloaded."));
        assertEquals(1, with(out, "at world 0 100 0: placed").size());
        // An unclosed flow sequence, which the YAML parser rejects with the "while parsing a flow
        // node" message matched below.
        write("config.yml", "lava: [\n");
        out = run("uncast reload", "uncast status");
        assertTrue(out.contains("[to CONSOLE] [Uncast] config.yml could not be read; the settings in use stay. See the console."));
        List<String> logged = with(out, "[Uncast] SEVERE: config.yml could not be read: while parsing a flow node");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).endsWith("The settings in use stay until it is fixed."));
        // Status still shows 40 from the last good file, so the broken reload changed nothing.
        assertEquals(1, with(out, "Lava may fall 40 blocks").size());
    }

    /**
     * A malformed key gets a plain rejection. A well-formed key is shown masked in a Checking
     * line, which must print before the server's refusal. Even a refused key is written to
     * config.yml and to key.txt under plugins/.licenses.
     */
    @Test
    void licenseKeyIsCheckedKeptRestoredAndCleared() throws IOException {
        String key = "UCPRO-12345678-ABCD-ABCD-ABCD-123456789ABC";
        File kept = new File(root, "plugins/.licenses/uncast/key.txt");
        enable();
        assertEquals(1, with(run("uncast license activate nonsense"), "That is not a license key").size());
        List<String> out = run("uncast license activate " + key, "uncast license");
        // The mask keeps the prefix and the last four characters and stars the rest, group by
        // group.
        int checking = out.indexOf("[to CONSOLE] [Uncast] Checking UCPRO-********-****-****-****-********9ABC...");
        int refused = out.indexOf("[to CONSOLE] [Uncast] The license server refused the key: "
                + "this stand-in licence server refuses every key");
        assertTrue(checking >= 0 && checking < refused, String.join("\n", out));
        assertEquals(1, with(out, "[Uncast] License: Free, key UCPRO-").size());
        assertTrue(read("config.yml").contains("key: \"" + key + "\"") && Files.readString(kept.toPath()).contains(key));
        // Deleting config.yml and restarting shows the key being restored from the copy kept under
        // plugins/.licenses.
        assertTrue(data("config.yml").delete());
        restart();
        assertTrue(read("config.yml").contains(key));
        assertTrue(server.output().contains("[Uncast] config.yml was new: its license.key came back from "
                + "plugins/.licenses/uncast, where the license outlives a reset."));
        // Deactivating clears the key from both places it was written.
        run("uncast license deactivate");
        assertFalse(read("config.yml").contains(key) || Files.readString(kept.toPath()).contains(key));
    }

    /**
     * 1200 ticks, one minute at the server's 20 ticks per second, bring the timed send, and settle
     * waits for the async delivery. Every name in Telemetry.FIELDS must appear as a JSON key, and
     * /uncast telemetry must show the same payload along with its HTTP 204 delivery.
     */
    @Test
    void telemetryReachesTheReceiverAndIsShown() {
        enable();
        server.tick(1200);
        server.settle();
        List<String> sent = with(server.output(), "[telemetry] {");
        assertEquals(1, sent.size());
        String json = sent.get(0).substring("[telemetry] ".length());
        for (String field : Telemetry.FIELDS) {
            assertTrue(json.contains("\"" + field + "\":"), field);
        }
        List<String> out = run("uncast telemetry");
        assertEquals(1, with(out, ", delivered (HTTP 204)").size());
        assertTrue(out.contains("[to CONSOLE] Data: " + json));
    }

    /**
     * The release file is placed in the releases folder that Harness hands to Loopback.start.
     * After the timed check, the saved bytes must match it exactly, stored under the running jar's
     * name rather than under the release's name.
     */
    @Test
    void newerReleaseIsDownloadedAndToldToAdmins() throws IOException {
        byte[] jar = {'P', 'K', 3, 4};
        File release = new File(root, "releases/uncast-0.2.0.jar");
        assertTrue(release.getParentFile().mkdirs());
        Files.write(release.toPath(), jar);
        enable();
        server.tick(1200);
        server.settle();
        assertTrue(server.output().contains("[Uncast] Uncast 0.2.0 is out (this server runs 0.1.0); "
                + "downloaded to plugins/update/uncast-0.1.0.jar, swapped in at the next restart."));
        assertArrayEquals(jar, Files.readAllBytes(new File(root, "plugins/update/uncast-0.1.0.jar").toPath()));
        // A player joining with uncast.admin hears of 0.2.0, because the check kept it as the
        // newer version.
        assertEquals(1, with(run("join amy uncast.admin"), "[to amy] [Uncast] A newer Uncast is out: 0.2.0.").size());
    }
}
