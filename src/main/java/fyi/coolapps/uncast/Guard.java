/*
 * Listens to lava bucket empties, dispenses, refills and lava flows. A HIGH handler computes a
 * pour's drop as the tracker's top minus the target y plus the open fall below. When that drop is
 * over maxDrop it cancels, tells the player and reports. The MONITOR handler on the same event
 * records surviving pours in the Tracker with the limits in force. Dispensers use the general
 * limits and no owner, a refill forgets a tracked source, and each lava flow gets a tracker
 * Verdict. Refused flows are cancelled every time but reported once per source through its stopped
 * flag.
 */
package fyi.coolapps.uncast;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

/**
 * The actual policy: does this cast go?
 *
 * <p>Lava from buckets and dispensers is refused when it would fall too far;
 * flows of tracked lava are stopped when the tracker rules against them.
 */
final class Guard implements Listener {

    /** How far down the open fall below a pour is measured. */
    static final int FALL_LIMIT = 400;

    private final Uncast plugin;
    private final Tracker tracker;

    Guard(Uncast plugin, Tracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    // -----------------------------------------------------------------
    // Buckets: check the drop at HIGH, record the pour at MONITOR, once
    // the whole plugin chain has had its say.
    // -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent event) {
        if (event.getBucket() != Material.LAVA_BUCKET) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasMetadata("NPC")) {
            return;              // NPCs from Citizens and similar plugins
        }
        Block target = event.getBlock();
        World world = target.getWorld();
        if (!plugin.applies(world)) {
            return;
        }
        Limits limits = plugin.limitsFor(player);
        if (limits.bypass || player.hasPermission("uncast.bypass")) {
            return;
        }

        int top = tracker.topFor(world.getName(), target.getX(), target.getY(), target.getZ());
        // Example: target y 70 with top 74 and 5 open blocks below gives 4 + 5 = 9; with maxDrop 6
        // the pour is refused.
        int drop = top - target.getY() + fall(target, FALL_LIMIT);
        if (drop <= limits.maxDrop) {
            return;          // within the limit: onPoured records it
        }

        // Cancelling at HIGH keeps onPoured, which ignores cancelled events, from recording a
        // refused pour.
        event.setCancelled(true);
        plugin.tell(player, limits.maxDrop);
        plugin.alerts().report(player.getUniqueId(), player.getName(), world.getName(),
                target.getX(), target.getY(), target.getZ(), drop, true);
    }

    /**
     * Runs after every other plugin, so only pours that actually happen are recorded; the same
     * NPC, world and bypass filters keep it consistent with onBucket.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPoured(PlayerBucketEmptyEvent event) {
        if (event.getBucket() != Material.LAVA_BUCKET) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasMetadata("NPC")) {
            return;
        }
        Block target = event.getBlock();
        if (!plugin.applies(target.getWorld())) {
            return;
        }
        Limits limits = plugin.limitsFor(player);
        if (limits.bypass || player.hasPermission("uncast.bypass")) {
            return;
        }
        String w = target.getWorld().getName();
        // The limits stored with the source are the ones that applied to this player at pour time.
        tracker.pour(w, target.getX(), target.getY(), target.getZ(),
                tracker.topFor(w, target.getX(), target.getY(), target.getZ()),
                player.getUniqueId(), player.getName(), System.currentTimeMillis(),
                limits.maxDrop, limits.maxSpread);
    }

    // -----------------------------------------------------------------
    // Dispensers: the general limits, since there is no player.
    // -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (event.getItem().getType() != Material.LAVA_BUCKET) {
            return;
        }
        // The block the dispenser faces; a dispenser without a facing is skipped.
        Block target = target(event.getBlock());
        if (target == null || !plugin.applies(target.getWorld())) {
            return;
        }
        // Dispensers have no bypass; the general limits always apply.
        Limits limits = plugin.general();
        int top = tracker.topFor(target.getWorld().getName(), target.getX(), target.getY(), target.getZ());
        int drop = top - target.getY() + fall(target, FALL_LIMIT);
        if (drop <= limits.maxDrop) {
            return;
        }
        event.setCancelled(true);
        // A null owner makes Alerts key by the dispenser spot and run no actions.
        plugin.alerts().report(null, null, target.getWorld().getName(),
                target.getX(), target.getY(), target.getZ(), drop, true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDispensed(BlockDispenseEvent event) {
        if (event.getItem().getType() != Material.LAVA_BUCKET) {
            return;
        }
        Block target = target(event.getBlock());
        if (target == null || !plugin.applies(target.getWorld())) {
            return;
        }
        Limits limits = plugin.general();
        String w = target.getWorld().getName();
        tracker.pour(w, target.getX(), target.getY(), target.getZ(),
                tracker.topFor(w, target.getX(), target.getY(), target.getZ()),
                null, null, System.currentTimeMillis(),
                limits.maxDrop, limits.maxSpread);
    }

    // -----------------------------------------------------------------
    // Lava scooped back up: forget its source.
    // -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFill(PlayerBucketFillEvent event) {
        Block b = event.getBlock();
        // Only a block holding a tracked source is forgotten.
        if (tracker.at(b.getWorld().getName(), b.getX(), b.getY(), b.getZ()) != null) {
            tracker.forget(b.getWorld().getName(), Tracker.key(b.getX(), b.getY(), b.getZ()));
        }
    }

    // -----------------------------------------------------------------
    // Flows: the tracker rules on each move of lava.
    // -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        Block from = event.getBlock();
        if (from.getType() != Material.LAVA) {
            return;
        }
        Block to = event.getToBlock();
        String w = from.getWorld().getName();
        Tracker.Verdict v = tracker.flow(w, from.getX(), from.getY(), from.getZ(),
                to.getX(), to.getY(), to.getZ());
        // Any verdict other than NATURAL or ALLOW cancels the flow.
        if (v == Tracker.Verdict.NATURAL || v == Tracker.Verdict.ALLOW) {
            return;
        }

        event.setCancelled(true);
        Tracker.Source s = tracker.at(w, from.getX(), from.getY(), from.getZ());
        // With no source tracked at the from block, the flow is still cancelled but nothing is
        // told or reported.
        if (s == null || s.stopped) {
            return;          // already reported
        }
        s.stopped = true;

        if (s.owner != null) {
            Player owner = plugin.getServer().getPlayer(s.owner);
            if (owner != null) {
                plugin.tell(owner, s.maxDrop);
            }
        }
        // For TOO_FAR_DOWN, the drop runs from the source top to the flow's destination, e.g. top
        // 80 and destination y 60 give 20; other verdicts use the source's own drop.
        int drop = v == Tracker.Verdict.TOO_FAR_DOWN ? s.top - to.getY() : s.drop();
        // Reported at the source position, with atBucket false so the flow messages are used.
        plugin.alerts().report(s.owner, s.ownerName, w, s.x, s.y, s.z, drop, false);
    }

    // -----------------------------------------------------------------

    private static Block target(Block dispenser) {
        BlockData data = dispenser.getBlockData();
        if (!(data instanceof Directional)) {
            return null;     // not facing anywhere
        }
        BlockFace face = ((Directional) data).getFacing();
        return dispenser.getRelative(face);
    }

    /** Open blocks below at, up to enough; a fall past the world bottom counts as enough. */
    static int fall(Block at, int enough) {
        // A limit of zero or less measures nothing.
        if (enough <= 0) {
            return 0;
        }
        int min = Compat.minHeight(at.getWorld());
        int n = 0;
        Block b = at.getRelative(BlockFace.DOWN);
        // Counts passable, non-liquid blocks straight down, stopping at enough or once below the
        // world's lowest y. Example: from y 64 with air at 63 and 62 and stone at 61, the result
        // is 2.
        for (;
             b.getY() >= min && n < enough;
             b = b.getRelative(BlockFace.DOWN), n++) {
            if (b.isLiquid() || !b.isPassable()) {
                return n;    // liquid or a solid block ends the fall
            }
        }
        // Leaving through the bottom means a fall into the void, counted as the full limit;
        // otherwise n, which equals enough when the limit stopped the loop.
        return b.getY() < min ? enough : n;
    }
}
