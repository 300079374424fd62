/* Rules behind remembered lava: Tracker's keys and verdicts, lava.dat, and config durations. */
package fyi.coolapps.uncast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fyi.coolapps.uncast.Tracker.Verdict;

/** Block keys, flow verdicts, forgetting, lava.dat round trips and skipped lines, durations. */
class LavaRulesTest {

    private static final UUID ALEX = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");

    @TempDir
    File dir;

    @Test
    void trackerKeysVerdictsAndForget() {
        // These points reach the extremes of the key: x and z at -30000000 and 29999999, y at
        // -2048 and 2047, and -1 for z. Each coordinate must come back unchanged.
        for (int[] p : new int[][]{{-30000000, -2048, 29999999}, {29999999, 2047, -1}}) {
            long k = Tracker.key(p[0], p[1], p[2]);
            assertEquals(p[0], Tracker.keyX(k));
            assertEquals(p[1], Tracker.keyY(k));
            assertEquals(p[2], Tracker.keyZ(k));
        }

        // Judging by the verdicts below, the source at 0 64 0 gets a max drop of 3 and a max
        // spread of 2.
        Tracker t = new Tracker();
        t.pour("world", 0, 64, 0, 64, ALEX, "Alex", 1L, 3, 2);
        t.pour("world", 9, 64, 9, 64, null, null, 2L, 3, 2);
        // Only a block recorded in that same world counts, so a flow from an untracked block, or
        // from 0 64 0 in another world, is NATURAL.
        assertEquals(Verdict.NATURAL, t.flow("world", 5, 64, 5, 5, 63, 5));
        assertEquals(Verdict.NATURAL, t.flow("world_nether", 0, 64, 0, 1, 64, 0));
        // A fall from 64 to 61 is 3, the max drop, and is allowed. Going on to 60 makes 4 and is
        // too far.
        assertEquals(Verdict.ALLOW, t.flow("world", 0, 64, 0, 0, 61, 0));
        assertEquals(Verdict.TOO_FAR_DOWN, t.flow("world", 0, 61, 0, 0, 60, 0));
        // The source now covers 0 64 0 and 0 61 0, its spread of 2, so a third block is too wide.
        assertEquals(Verdict.TOO_WIDE, t.flow("world", 0, 64, 0, 1, 64, 0));
        // Moving into a block the same source already holds is allowed and adds nothing. Size
        // stays 3: two blocks of the first source plus the second source at 9 64 9.
        assertEquals(Verdict.ALLOW, t.flow("world", 0, 61, 0, 0, 64, 0));
        assertEquals(3, t.size());
        assertNull(t.at("world", 1, 64, 0));

        // Forgetting the source's own block also drops the block it flowed into, leaving just the
        // other source.
        t.forget("world", Tracker.key(0, 64, 0));
        assertNull(t.at("world", 0, 61, 0));
        assertEquals(1, t.sources());
        assertEquals(1, t.size());
    }

    /**
     * The save and load round trip must give the same text from write. The flowed block at -6 -60
     * 7 keeps its owner, and its drop is 10, the gap between the -50 passed to pour and y -60.
     */
    @Test
    void lavaFileRestoresAndSkipsCorruptLines() throws IOException {
        Tracker t = new Tracker();
        t.pour("my world", -5, -60, 7, -50, ALEX, "Alex", 1234L, 12, 128);
        t.flow("my world", -5, -60, 7, -6, -60, 7);
        t.pour("world", 3, 70, 3, 70, null, null, 99L, 8, 64);
        File f = new File(dir, "lava.dat");
        LavaFile.save(f, LavaFile.write(t));
        Tracker back = new Tracker();
        assertEquals(2, LavaFile.load(f, back));
        assertEquals(LavaFile.write(t), LavaFile.write(back));
        Tracker.Source s = back.at("my world", -6, -60, 7);
        assertEquals(ALEX, s.owner);
        assertEquals(10, s.drop());
        assertNull(back.at("world", 3, 70, 3).owner);

        // The good line ends in the block key written in base 36. Each bad line changes one thing
        // from it: a y that is not a number, a missing key, a blank in place of the world name, an
        // invalid UUID, or an extra token. Together with the comment and the blank line, only one
        // source loads.
        String good = "world 1 60 1 62 - - 5 12 128 " + Long.toString(Tracker.key(1, 60, 1), 36);
        LavaFile.save(f, String.join("\n", List.of("# comment", "", good,
                "world 1 x 1 62 - - 5 12 128 1",
                "world 1 60 1 62 - - 5 12 128",
                " 1 60 1 62 - - 5 12 128 1",
                "world 1 60 1 62 not-a-uuid - 5 12 128 1",
                "world 1 60 1 62 - - 5 12 128 1 !")));
        Tracker mixed = new Tracker();
        assertEquals(1, LavaFile.load(f, mixed));
        assertEquals(1, mixed.size());
        assertEquals(List.of("world"), mixed.worldNames());
    }

    /**
     * The units s, m and h are accepted in either case and with surrounding spaces. Zero, a
     * negative, no unit, an unknown unit, a fraction, a missing number, a value too large for
     * milliseconds and null all give -1.
     */
    @Test
    void durationsParsed() {
        assertEquals(30_000, Times.duration("30s"));
        assertEquals(600_000, Times.duration("10m"));
        assertEquals(3_600_000, Times.duration("1H"));
        assertEquals(3_600_000, Times.duration(" 1h "));
        for (String bad : new String[]{"0m", "-5s", "10", "10d", "1.5h", "h", "9999999999999999h", null}) {
            assertEquals(-1, Times.duration(bad), bad);
        }
    }
}
