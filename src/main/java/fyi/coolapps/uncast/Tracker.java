/*
 * Remembers, per world, which blocks of lava each bucket or dispenser put down. Every tracked
 * block key maps to exactly one Source, and every Source keeps the set of keys it covers, its own
 * block first. pour and restore create sources, flow rules on each move of tracked lava and grows
 * the source it allows, forget drops a block or, for a source's own block, the whole source.
 * Everything runs on the server's main thread, so nothing here is synchronised.
 */
package fyi.coolapps.uncast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The lava each cast put down, so its flows can be held to the limits that applied when it was
 * poured. Lava not recorded here is natural and is never judged.
 */
final class Tracker {

    /** One cast: where it was poured, by whom, and the limits in force at the time. */
    static final class Source {
        final String world;
        final int x;
        final int y;
        final int z;
        /** The height drops are measured from; above y when poured into another cast's lava. */
        final int top;
        /** Null for a dispenser. */
        final UUID owner;
        final String ownerName;
        final long placedAt;
        final int maxDrop;
        final int maxSpread;
        /** Set once a refused flow of this source has been reported; not saved in lava.dat. */
        boolean stopped;

        private Source(String world, int x, int y, int z, int top, UUID owner, String ownerName,
                long placedAt, int maxDrop, int maxSpread) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.top = top;
            this.owner = owner;
            this.ownerName = ownerName;
            this.placedAt = placedAt;
            this.maxDrop = maxDrop;
            this.maxSpread = maxSpread;
        }

        int drop() {
            return top - y;
        }
    }

    /** The ruling on one move of lava; Guard cancels TOO_FAR_DOWN and TOO_WIDE. */
    enum Verdict { NATURAL, ALLOW, TOO_FAR_DOWN, TOO_WIDE }

    /**
     * World name to block key to the source covering it. A world is removed as soon as its map
     * empties, so worldNames lists only worlds with records. Insertion order keeps the sweep's
     * round-robin stable.
     */
    private final Map<String, Map<Long, Source>> worlds = new LinkedHashMap<>();
    /**
     * Each live source with the keys it covers. A LinkedHashSet keeps the own block first and
     * removes a key in constant time, which matters for sources spreading to 100,000 blocks.
     */
    private final Map<Source, Set<Long>> covered = new LinkedHashMap<>();

    // A key packs x and z into 26 bits each (±33,554,432 covers the ±30,000,000 world border)
    // and y into the low 12 bits (-2048..2047), the layout Minecraft uses for block positions.
    // Each part is stored in two's complement, so decoding sign-extends it back.

    static long key(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    static int keyX(long key) {
        return (int) (key >> 38);
    }

    static int keyY(long key) {
        return (int) (key << 52 >> 52);
    }

    static int keyZ(long key) {
        return (int) (key << 26 >> 38);
    }

    /** A new source covering its own block, taking that block from any source that had it. */
    Source pour(String world, int x, int y, int z, int top, UUID owner, String ownerName,
            long placedAt, int maxDrop, int maxSpread) {
        Source s = new Source(world, x, y, z, top, owner, ownerName, placedAt, maxDrop, maxSpread);
        covered.put(s, new LinkedHashSet<>());
        take(worlds.computeIfAbsent(world, w -> new HashMap<>()), key(x, y, z), s);
        return s;
    }

    /**
     * A source read back from lava.dat, covering its own block and the given keys. Checked before
     * anything changes, so a rejected line leaves the tracker as it was.
     */
    Source restore(String world, int x, int y, int z, int top, UUID owner, String ownerName,
            long placedAt, int maxDrop, int maxSpread, long[] keys) {
        if (world == null || world.trim().isEmpty()) {
            throw new IllegalArgumentException("no world");
        }
        if (keys == null || keys.length == 0) {
            throw new IllegalArgumentException("no keys");
        }
        // pour adds the own block first, which keeps it first even when the file lists it later.
        Source s = pour(world, x, y, z, top, owner, ownerName, placedAt, maxDrop, maxSpread);
        Map<Long, Source> owners = worlds.get(world);
        for (long k : keys) {
            take(owners, k, s);
        }
        return s;
    }

    /** The source whose lava covers this block, or null. */
    Source at(String world, int x, int y, int z) {
        Map<Long, Source> owners = worlds.get(world);
        return owners == null ? null : owners.get(key(x, y, z));
    }

    /**
     * The top of the source covering this block, else y, so a cast poured into tracked lava is
     * measured from where that lava began.
     */
    int topFor(String world, int x, int y, int z) {
        Source s = at(world, x, y, z);
        return s == null ? y : s.top;
    }

    /** Rules on lava moving from one block to another; an allowed move widens the source. */
    Verdict flow(String world, int fx, int fy, int fz, int tx, int ty, int tz) {
        Map<Long, Source> owners = worlds.get(world);
        Source s = owners == null ? null : owners.get(key(fx, fy, fz));
        if (s == null) {
            return Verdict.NATURAL;
        }
        long to = key(tx, ty, tz);
        if (owners.get(to) == s) {
            return Verdict.ALLOW;
        }
        if (s.top - ty > s.maxDrop) {
            return Verdict.TOO_FAR_DOWN;
        }
        if (covered.get(s).size() >= s.maxSpread) {
            return Verdict.TOO_WIDE;
        }
        take(owners, to, s);
        return Verdict.ALLOW;
    }

    /** The block is no longer lava: untracked, together with its whole source if it was its own. */
    void forget(String world, long key) {
        Map<Long, Source> owners = worlds.get(world);
        Source s = owners == null ? null : owners.get(key);
        if (s == null) {
            return;
        }
        if (key == key(s.x, s.y, s.z)) {
            // Without its own block the rest of the cast drains away; none of it stays tracked.
            drop(s);
            return;
        }
        owners.remove(key);
        release(s, key);
        if (owners.isEmpty()) {
            worlds.remove(world);
        }
    }

    /** Each source with a copy of its keys, its own block first, for writing lava.dat. */
    Map<Source, List<Long>> snapshot() {
        Map<Source, List<Long>> copy = new LinkedHashMap<>();
        for (Map.Entry<Source, Set<Long>> e : covered.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    /** Tracked blocks in all worlds. */
    int size() {
        int n = 0;
        for (Map<Long, Source> owners : worlds.values()) {
            n += owners.size();
        }
        return n;
    }

    int sources() {
        return covered.size();
    }

    /** The worlds holding records, as a copy the caller may keep across changes. */
    List<String> worldNames() {
        return new ArrayList<>(worlds.keySet());
    }

    /** A copy of the world's keys; empty for a world without records. */
    long[] keys(String world) {
        Map<Long, Source> owners = worlds.get(world);
        if (owners == null) {
            return new long[0];
        }
        long[] out = new long[owners.size()];
        int i = 0;
        for (long k : owners.keySet()) {
            out[i++] = k;
        }
        return out;
    }

    // -----------------------------------------------------------------

    /**
     * Gives the block to s. A block moves whole: it leaves its former source's set, so every
     * block is counted once. A source losing its own block goes entirely, since the lava it
     * poured is now another cast's.
     */
    private void take(Map<Long, Source> owners, long k, Source s) {
        Source old = owners.put(k, s);
        covered.get(s).add(k);
        if (old == null || old == s) {
            return;
        }
        if (k == key(old.x, old.y, old.z)) {
            drop(old);
        } else {
            release(old, k);
        }
    }

    /** Takes the key out of the source's set, dropping the source once it covers nothing. */
    private void release(Source s, long k) {
        Set<Long> keys = covered.get(s);
        keys.remove(k);
        if (keys.isEmpty()) {
            covered.remove(s);
        }
    }

    /** Removes the source and every block still its own; blocks passed on to others stay. */
    private void drop(Source s) {
        Set<Long> keys = covered.remove(s);
        Map<Long, Source> owners = worlds.get(s.world);
        if (keys == null || owners == null) {
            return;
        }
        for (Long k : keys) {
            owners.remove(k, s);
        }
        if (owners.isEmpty()) {
            worlds.remove(s.world);
        }
    }
}
