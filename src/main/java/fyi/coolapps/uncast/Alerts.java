/*
 * Rate-limits and routes the alerts about refused lava pours and stopped flows. report counts
 * every hit under one key, runs Pro actions for player hits, and prints only when the quiet window
 * for that key has passed, folding the silent hits into a tries count. A printed alert goes to the
 * console in English, then to an external staff-alert method found by reflection when that route
 * is enabled, and otherwise to online players holding uncast.alerts in the configured language.
 * The reflected method is cached with the plugin instance that supplied it and dropped whenever an
 * invoke fails.
 */
package fyi.coolapps.uncast;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Everything Uncast tells anyone about, without spam: the first block in
 * twenty seconds is printed, the rest are counted silently.
 * Routing to console and staff, Pro actions, and handing staff alerts to
 * ChatShield when it is present.
 */
final class Alerts {

    /** Quiet time between printed alerts per player or per dispenser spot. */
    static final long QUIET_MS = 20_000;

    /** The ChatShield API class, looked up by reflection. */
    static final String CHATSHIELD_API = "fyi.coolapps.chatshield.api.ChatShieldApi";

    private final Uncast plugin;
    /**
     * Keyed by owner UUID text or a dispenser spot; entries are only pruned during a printed alert
     * once the map holds more than 512 keys.
     */
    private final Map<String, long[]> quiet = new HashMap<>();   // [lastPrinted,hits]
    /**
     * Per owner, the times of recent refused attempts inside the action window; emptied when a
     * threshold is reached but the key stays in the map.
     */
    private final Map<UUID, Deque<Long>> tries = new HashMap<>();

    /** The found method, kept together with the plugin that provided it so a
     *  reload of either one forces a fresh look rather than a cached ghost. */
    private Plugin chatShield;
    private Method chatShieldAlert;
    /**
     * Status text for chatShield(), rewritten by every chatShieldMethod call.
     */
    private String chatShieldState = "not installed";

    Alerts(Uncast plugin) {
        this.plugin = plugin;
    }

    /**
     * A place, a player, a moment. Counter-based, so it is safe to call on
     * every refused attempt. {@code owner} is null for dispensers.
     */
    void report(UUID owner, String name, String world, int x, int y, int z,
                int drop, boolean atBucket) {
        long now = System.currentTimeMillis();
        // A player's hits share one window wherever they happen, while each dispenser position
        // gets its own window.
        String who = owner != null ? owner.toString() : "dispenser:" + world + ":" + x + ":" + y + ":" + z;
        long[] q = quiet.get(who);
        if (q == null) {
            quiet.put(who, q = new long[]{0, 0});
        }
        // Counted before the window check so silent hits still reach the next printed alert.
        // Example: hits at 0s, 5s, 12s and 25s print at 0s with tries 1 (the initial timestamp is
        // 0), count the next two, and print at 25s with tries 3.
        q[1]++;
        if (owner != null) {
            // Actions see every refused attempt, including the ones that are not printed.
            act(owner, name, world, x, y, z, now);
        }

        if (now - q[0] < QUIET_MS) {
            return;  // counted, not printed
        }
        long count = q[1];
        // Restarting the window and the count here means the next print reports only hits made
        // after this one.
        q[0] = now;
        q[1] = 0;
        if (quiet.size() > 512) {
            // The entry just stamped with now survives the pruning; only keys idle longer than the
            // window go.
            quiet.values().removeIf(v -> now - v[0] > QUIET_MS);
        }

        // Player and dispenser hits use different message keys, and each has a bucket variant and
        // a flow variant.
        String key = owner != null
                ? (atBucket ? "alert.bucket" : "alert.flow")
                : (atBucket ? "alert.dispenser-bucket" : "alert.dispenser-flow");
        String[] pairs = {"player", name == null ? "?" : name, "world", world,
                "x", String.valueOf(x), "y", String.valueOf(y), "z", String.valueOf(z),
                "drop", String.valueOf(drop), "tries", String.valueOf(count)};
        // The tries sentence is added only when more than one hit was folded into this print.
        String extra = count > 1 ? "alert.tries" : null;

        // Colour codes are translated first and then stripped, so the log gets plain text.
        if (plugin.alertsToConsole()) {
            // The console is always English.
            plugin.getLogger().info(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&',
                    plugin.text("en", key, pairs) + (extra != null ? " " + plugin.text("en", extra, pairs) : ""))));
        }

        // ChatShield first; if it declines, Uncast sends the staff alert itself.
        if (plugin.alertsToChatShield() && toChatShield(owner, name, key, extra, pairs)) {
            // Returning here sends no in-game staff message of Uncast's own; a decline, a missing
            // method or a failed call falls through to the loop below.
            return;
        }

        // Built once in the configured language and sent the same way to every online player with
        // the alerts permission.
        String line = plugin.text(plugin.language(), key, pairs)
                + (extra != null ? " " + plugin.text(plugin.language(), extra, pairs) : "");
        String prefix = plugin.text(plugin.language(), "prefix");
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("uncast.alerts")) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + line));
            }
        }
    }

    // ---------------------------------------------------------------------
    // Actions (Pro): counted on refused attempts.
    // ---------------------------------------------------------------------

    private void act(UUID owner, String name, String world, int x, int y, int z, long now) {
        Uncast.Actions a = plugin.actions();
        // Without Pro or configured commands, nothing is recorded in tries.
        if (!plugin.pro() || a == null || a.commands.isEmpty()) {
            return;
        }
        Deque<Long> list = tries.get(owner);
        if (list == null) {
            tries.put(owner, list = new ArrayDeque<>());
        }
        list.addLast(now);
        // Sliding window: timestamps older than withinMillis are dropped from the front. Example:
        // with 3 attempts within 10000 ms, hits at 0s, 4s and 9s run the commands; a hit at 12s
        // starts again at size 1.
        while (!list.isEmpty() && now - list.peekFirst() > a.withinMillis) {
            list.removeFirst();
        }
        if (list.size() < a.attempts) {
            return;
        }
        list.clear();   // one run of commands per reached threshold
        for (String command : a.commands) {
            // Placeholders are plain text substitutions; a null name becomes an empty string.
            String c = command.replace("{player}", name == null ? "" : name)
                    .replace("{uuid}", owner.toString())
                    .replace("{world}", world)
                    .replace("{x}", String.valueOf(x))
                    .replace("{y}", String.valueOf(y))
                    .replace("{z}", String.valueOf(z));
            // dispatchCommand takes the command without its leading slash, so one written with a
            // slash still runs.
            if (c.startsWith("/")) {
                c = c.substring(1);
            }
            try {
                // Commands run as the console; a failing command is logged and the rest still run.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("actions: \"" + c + "\" failed: " + ex);
            }
        }
        plugin.getLogger().info("actions: " + name + " reached " + a.attempts
                + " stopped cascades; ran " + a.commands.size()
                + (a.commands.size() == 1 ? " command." : " commands."));
    }

    // ---------------------------------------------------------------------
    // ChatShield, by reflection.
    // ---------------------------------------------------------------------

    /** True if ChatShield took the alert. */
    private boolean toChatShield(UUID owner, String name, String key, String extra, String[] pairs) {
        Method m = chatShieldMethod();
        if (m == null) {
            return false;
        }
        Map<String, String> text = new LinkedHashMap<>();
        // The text goes out in English and Spanish, colour-free; the linked map keeps English
        // first.
        for (String lang : new String[]{"en", "es"}) {
            String t = plugin.text(lang, key, pairs)
                    + (extra != null ? " " + plugin.text(lang, extra, pairs) : "");
            text.put(lang, ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', t)));
        }
        try {
            // A static call with the source name, owner, player name and the per-language texts.
            Object handled = m.invoke(null, "Uncast", owner, name, text);
            // Only an explicit false counts as a decline; null or any non-Boolean result counts as
            // taken.
            return !(handled instanceof Boolean) || (Boolean) handled;
        } catch (Throwable t) {
            // The caller falls through and sends the alert itself.
            plugin.getLogger().warning("ChatShield did not take the alert (" + t
                    + "); Uncast sends it itself.");
            chatShieldAlert = null;    // look the method up again next time
            chatShield = null;
            return false;
        }
    }

    private Method chatShieldMethod() {
        // Checked on every call, so a disabled plugin reads as not installed even while a method
        // is cached.
        Plugin cs = Bukkit.getPluginManager().getPlugin("ChatShield");
        if (cs == null || !cs.isEnabled()) {
            chatShieldState = "not installed";
            return null;
        }
        // A fresh lookup happens when the plugin instance changed (a reload) or no method is held;
        // a failed lookup is therefore retried on every call.
        if (cs != chatShield || chatShieldAlert == null) {
            chatShield = cs;
            chatShieldAlert = null;
            try {
                // Resolved through the other plugin's own class loader, where its API class lives.
                Class<?> api = Class.forName(CHATSHIELD_API, true, cs.getClass().getClassLoader());
                chatShieldAlert = api.getMethod("staffAlert", String.class, UUID.class,
                        String.class, Map.class);
                chatShieldState = "connected";
            } catch (Throwable t) {
                // A ChatShield without staffAlert: Uncast sends alerts itself.
                chatShieldState = "too old";
            }
        }
        return chatShieldAlert;
    }

    /** For /uncast status. */
    String chatShield() {
        chatShieldMethod();  // refresh, cheap after the first call
        return chatShieldState;
    }
}
