/* Jobs 2, 3, 4, 5, 11, 12 and 13: which lava goes, and what is remembered of it. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Buckets, dispensers, refills, flows, lava.dat, the sweep and worlds.mode, seen from outside. */
class LavaJobsTest extends Harness {

    /**
     * Expected status lines for one remembered block and for none, matched as substrings by with.
     */
    private static final String ONE = "Remembered lava: 1 blocks from 1 buckets.";
    private static final String NONE = "Remembered lava: 0 blocks from 0 buckets.";

    /**
     * Pouring twice at the same deep spot logs two refusals, but the pourer hears it once and the
     * alert prints only once. A later pour at y 64 is placed and remembered.
     */
    @Test
    void bucketOverADeepFallIsRefusedToldOnceAndAlerted() {
        enable();
        List<String> out = run("join alex", "join bob uncast.alerts",
                "pour alex world 0 100 0", "pour alex world 0 100 0");
        // The block is still air, so the refused pour left nothing behind.
        assertEquals(Material.AIR, server.getWorld("world").getTypeAt(0, 100, 0));
        assertEquals(2, with(out, "alex pours lava at world 0 100 0: refused").size());
        assertEquals(List.of("[to alex] [Uncast] That lava would fall too far: at most 12 blocks here."),
                with(out, "[to alex]"));
        String alert = "[Uncast] alex tried to pour lava 36 blocks above the ground at world 0 100 0.";
        assertEquals(List.of("[to bob] " + alert), with(out, "[to bob]"));
        // Collections.frequency counts only whole lines equal to the alert, so the bare console
        // line appears exactly once across both pours.
        assertEquals(1, Collections.frequency(out, alert));
        out = run("pour alex world 0 64 0", "uncast status");
        assertEquals(1, with(out, "alex pours lava at world 0 64 0: placed").size());
        assertEquals(1, with(out, ONE).size());
    }

    /**
     * Facing EAST, the dispenser at x 0 puts its lava at x 1, the block in front of it, which is
     * why the expected lines name x 1.
     */
    @Test
    void dispenserIsRefusedOverADeepFallAndRecordedOverGround() {
        enable();
        List<String> out = run("dispense world 0 100 0 EAST");
        assertEquals(1, with(out, "lava at world 1 100 0: refused").size());
        assertTrue(out.contains("[Uncast] A dispenser tried to pour lava 36 blocks above the ground at world 1 100 0."));
        out = run("dispense world 0 64 0 EAST", "uncast status");
        assertEquals(1, with(out, "lava at world 1 64 0: placed").size());
        assertEquals(1, with(out, ONE).size());
    }

    /**
     * The pour is remembered (ONE), and filling a bucket from that same block drops it (NONE).
     */
    @Test
    void fillingABucketFromATrackedSourceForgetsIt() {
        enable();
        List<String> out = run("join alex", "pour alex world 0 64 0", "uncast status",
                "fill alex world 0 64 0", "uncast status");
        assertEquals(1, with(out, ONE).size());
        assertEquals(1, with(out, NONE).size());
    }

    /**
     * With max-spread at 2, the tracked source at 0 64 0 may not reach 0 50 0, a 14-block fall
     * over the limit of 12. Lava placed with set has no tracked source and flows freely.
     */
    @Test
    void flowsAreHeldToMaxDropAndMaxSpreadButNaturalLavaIsNot() throws IOException {
        write("config.yml", "lava:\n  max-spread: 2\n");
        enable();
        List<String> out = run("join alex", "pour alex world 0 64 0",
                "flow world 0 64 0 0 50 0", "flow world 0 64 0 0 50 0",
                "set world 5 70 5 LAVA", "flow world 5 70 5 5 69 5",
                "pour alex world 9 64 9", "flow world 9 64 9 10 64 9", "flow world 9 64 9 9 64 10");
        // Both attempts to reach 0 50 0 are refused, yet the alert for them prints only once.
        assertEquals(2, with(out, "to world 0 50 0: refused").size());
        assertEquals(1, with(out, "stopped after falling").size());
        assertTrue(out.contains("[Uncast] Lava of alex was stopped after falling 14 blocks at world 0 64 0."));
        // The set lava is not remembered, so its downward flow is not checked.
        assertEquals(1, with(out, "to world 5 69 5: flowed").size());
        // The source at 9 64 9 covers two blocks after its first flow; a level move can only be TOO_WIDE.
        assertEquals(1, with(out, "to world 10 64 9: flowed").size());
        assertEquals(1, with(out, "to world 9 64 10: refused").size());
    }

    /**
     * The restart reads lava.dat back. The start line says "1 bucket", while status says "1
     * buckets", so the two texts are matched separately.
     */
    @Test
    void lavaDatIsReadBackAtTheNextStart() throws IOException {
        enable();
        run("join alex", "pour alex world 0 64 0");
        restart();
        assertTrue(server.output().contains("[Uncast] Remembered lava: 1 blocks from 1 bucket."));
        assertEquals(1, with(run("uncast status"), ONE).size());
    }

    /**
     * Turning the block to air does not drop it from memory at once; status still counts it until
     * the sweep, which has run by 200 ticks later.
     */
    @Test
    void sweepForgetsABlockThatIsNoLongerLava() {
        enable();
        assertEquals(1, with(run("join alex", "pour alex world 0 64 0", "set world 0 64 0 AIR",
                "uncast status"), ONE).size());
        server.tick(200);
        assertEquals(1, with(run("uncast status"), NONE).size());
    }

    /**
     * With mode only, the world in the list is the only one acted in, so the 36-block pour in
     * world is placed while the same pour in world_nether is refused.
     */
    @Test
    void onlyModeActsInTheListedWorldsAlone() throws IOException {
        write("config.yml", "worlds:\n  mode: only\n  list: [world_nether]\n");
        enable();
        List<String> out = run("join alex", "pour alex world 0 100 0", "pour alex world_nether 0 100 0",
                "uncast status");
        assertEquals(1, with(out, "at world 0 100 0: placed").size());
        assertEquals(1, with(out, "at world_nether 0 100 0: refused").size());
        assertEquals(1, with(out, "[Uncast] Worlds: only world_nether.").size());
    }
}
