/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player empties a bucket into a block; cancelled, the block stays as it was. */
public class PlayerBucketEmptyEvent extends Event implements Cancellable {
    private final Player player;
    private final Block block;
    private final Material bucket;
    private boolean cancelled;

    public PlayerBucketEmptyEvent(Player player, Block block, Material bucket) {
        this.player = player;
        this.block = block;
        this.bucket = bucket;
    }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public Material getBucket() { return bucket; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
