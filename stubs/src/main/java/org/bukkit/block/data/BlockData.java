/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.block.data;

/** A block's state; only its subtype (Directional or not) matters here. */
public interface BlockData {
}
