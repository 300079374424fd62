/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * A world of blocks set by hand over flat ground: STONE from y -64 to 63, AIR from 64 up and
 * below -64. Every chunk counts as loaded.
 */
public class World {
    private final String name;
    // Only blocks that differ from the flat ground are kept.
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final Map<List<Integer>, BlockFace> facing = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }
    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public boolean isChunkLoaded(int x, int z) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Server side: the block type at a spot. */
    public Material getTypeAt(int x, int y, int z) {
        Material m = blocks.get(List.of(x, y, z));
        return m != null ? m : ground(y);
    }

    private static Material ground(int y) { return y >= -64 && y < 64 ? Material.STONE : Material.AIR; }

    /** Server side: the blocks that differ from the flat ground, by x, y, z. */
    public Map<List<Integer>, Material> getChanged() {
        Map<List<Integer>, Material> changed = new LinkedHashMap<>();
        blocks.forEach((at, m) -> {
            if (m != ground(at.get(1))) {
                changed.put(at, m);
            }
        });
        return changed;
    }

    public void setTypeAt(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    /** Server side: where a dispenser at a spot faces (NORTH until set). */
    public BlockFace getFacingAt(int x, int y, int z) {
        return facing.getOrDefault(List.of(x, y, z), BlockFace.NORTH);
    }

    public void setFacingAt(int x, int y, int z, BlockFace face) { facing.put(List.of(x, y, z), face); }
}
