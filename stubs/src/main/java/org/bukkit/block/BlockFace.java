/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.block;

/** The six facings with their offsets. */
public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int dx, dy, dz;

    BlockFace(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int getModX() { return dx; }
    public int getModY() { return dy; }
    public int getModZ() { return dz; }
}
