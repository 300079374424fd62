/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block state with a facing, such as a dispenser's. */
public interface Directional extends BlockData {
    BlockFace getFacing();
}
