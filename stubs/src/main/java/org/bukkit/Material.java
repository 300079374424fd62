/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit;

/** The blocks and items the stand-in world and events use. */
public enum Material {
    AIR, STONE, DIRT, WATER, LAVA, DISPENSER, BUCKET, LAVA_BUCKET, WATER_BUCKET
}
