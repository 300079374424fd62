/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; cancel stops it before its next run. */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long next;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long next, long period) {
        this.owner = owner;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public Plugin getOwner() { return owner; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
