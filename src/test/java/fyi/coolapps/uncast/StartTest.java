/* Job 1: the plugin starts. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Start: files written, banner and summary logged, status answered. */
class StartTest extends Harness {

    @Test
    void startWritesFilesLogsAndAnswersStatus() {
        enable();
        assertTrue(data("config.yml").isFile() && data("messages_en.yml").isFile());
        // server.output() is a copy of everything printed so far, in order, console replies
        // included, so later prints do not change this list.
        List<String> out = server.output();
        // Each check wants exactly one match, so a line logged twice fails just as a missing one
        // does.
        assertEquals(1, with(out, "U N C A S T").size());
        assertEquals(1, with(out, "Player lava may fall 12 blocks and cover 128 per bucket.").size());
        assertEquals(1, with(out, "ChatShield: not installed").size());
        List<String> status = run("uncast status");
        // The status reply repeats the start summary's limits, without its leading "Player".
        assertEquals(1, with(status, "Lava may fall 12 blocks and cover 128 per bucket.").size());
        assertEquals(1, with(status, "Remembered lava: 0 blocks from 0 buckets.").size());
    }
}
