/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A liquid flows from getBlock into getToBlock; cancelled, it does not. */
public class BlockFromToEvent extends Event implements Cancellable {
    private final Block from;
    private final Block to;
    private boolean cancelled;

    public BlockFromToEvent(Block from, Block to) {
        this.from = from;
        this.to = to;
    }

    public Block getBlock() { return from; }
    public Block getToBlock() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
