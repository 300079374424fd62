/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the main thread, whichever thread calls tick(), a tick at a time; async tasks
 * run on a cached pool of daemon threads. A disabled plugin may not schedule, as on a real server.
 */
public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> sync = new ArrayList<>();
    private final Set<BukkitTask> async = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    public BukkitScheduler(Server server) { this.server = server; }

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, Math.max(1, delay), Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(enabled(plugin), task, 0, 0);
        async.add(t);
        pool.execute(() -> {
            try {
                if (!t.isCancelled()) {
                    task.run();
                }
            } catch (Throwable e) {
                server.print("An async task of " + plugin.getName() + " failed", e);
            } finally {
                async.remove(t);
            }
        });
        return t;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(enabled(plugin), task, tick + delay, period);
        sync.add(t);
        return t;
    }

    private Plugin enabled(Plugin plugin) {
        if (!plugin.isEnabled() || pool.isShutdown()) {
            throw new IllegalStateException(plugin.getName() + " is disabled and may not schedule tasks");
        }
        return plugin;
    }

    /** Server side: runs one tick of due sync tasks on the calling thread. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++tick;
            for (BukkitTask t : sync) {
                if (t.next <= now) {
                    due.add(t);
                }
            }
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) {
                continue;
            }
            if (t.period > 0) {
                t.next = now + t.period;
            } else {
                t.cancel();   // a one-shot task is done once it has run
            }
            try {
                t.task.run();
            } catch (Throwable e) {
                server.print("A task of " + t.owner.getName() + " failed", e);
            }
        }
        synchronized (this) {
            sync.removeIf(BukkitTask::isCancelled);
        }
    }

    /** Server side: whether a one-shot sync task waits for a tick. */
    public synchronized boolean pendingSync() {
        return sync.stream().anyMatch(t -> t.period == 0 && !t.isCancelled());
    }

    /** Server side: whether an async task is queued or running. */
    public boolean runningAsync() { return !async.isEmpty(); }

    /** Server side: cancels every task of a plugin. */
    public synchronized void cancelTasks(Plugin plugin) {
        sync.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
        async.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Server side: lets running async tasks finish (a few seconds at most) and takes no more. */
    public void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
