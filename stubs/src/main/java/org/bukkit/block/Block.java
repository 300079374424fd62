/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** A spot in a world; its state lives in the World, so two Blocks at one spot agree. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    public Block getRelative(BlockFace f) {
        return new Block(world, x + f.getModX(), y + f.getModY(), z + f.getModZ());
    }

    /** A Directional for a dispenser, a plain BlockData otherwise. */
    public BlockData getBlockData() {
        if (getType() != Material.DISPENSER) {
            return new BlockData() { };
        }
        BlockFace face = world.getFacingAt(x, y, z);
        return (Directional) () -> face;
    }

    public boolean isLiquid() { return getType() == Material.LAVA || getType() == Material.WATER; }
    public boolean isPassable() { return isLiquid() || getType() == Material.AIR; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
