/*
 * Runs the plugin's life cycle. Start-up reads config.yml and the message files, restores the
 * bucket lava records from lava.dat into the shared Tracker, registers the Guard listener and the
 * command, and starts the timers; shutdown cancels the timers and writes lava.dat once more.
 * load() replaces all settings fields together, and the Guard, command and alert code read them
 * through the package-level getters such as limitsFor, applies and actions. The Tracker is shared
 * by the Guard, the repeating sweep that forgets records whose block is no longer lava, and the
 * periodic save. License, update and telemetry work runs off the main thread and reports back on
 * it through the scheduler.
 */
package fyi.coolapps.uncast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Wiring.
 *
 * <p>Reads config.yml and the message files, limits how far player lava may
 * fall and how much it may cover per bucket, and keeps what each bucket put
 * down in lava.dat across restarts. A repeating sweep forgets records whose
 * block is no longer lava. Natural lava is never recorded and is never
 * touched.</p>
 *
 * <p>Per-rank limits (LuckPerms, or the permission uncast.rank.&lt;rank&gt;)
 * and the commands run after repeated tries are Pro features; license,
 * update and telemetry checks run on their own timers.</p>
 */
public final class Uncast extends JavaPlugin implements Listener {

    static final String VERSION = "0.1.0";
    static final String PRO_URL = "https://plugins.example/uncast/licensing/";

    /** Tracked blocks checked per sweep. */
    static final int SWEEP_BATCH = 4096;
    /** How often the sweep runs. */
    static final long SWEEP_TICKS = 200L;
    /** lava.dat rewrite cadence. */
    static final long SAVE_TICKS = 6000L;

    /**
     * Holds, per world, the block keys each bucket put down; it is shared with the Guard and read
     * by the sweep, the saves and status().
     */
    private final Tracker tracker = new Tracker();

    /**
     * Escalation config: how many tries within how long, and the commands
     * to run then. Alerts happen either way; running commands is Pro.
     */
    static final class Actions {
        /**
         * The number of tries within withinMillis that leads to the commands; readActions keeps it
         * at 1 or more.
         */
        final int attempts;
        final long withinMillis;
        /**
         * When built by readActions this list is unmodifiable, its entries are trimmed and blank
         * entries are dropped.
         */
        final List<String> commands;

        Actions(int attempts, long withinMillis, List<String> commands) {
            this.attempts = attempts;
            this.withinMillis = withinMillis;
            this.commands = commands;
        }
    }
    private Alerts alerts;
    private BukkitTask licenseTimer;
    private BukkitTask updateTimer;
    private BukkitTask sweepTimer;
    private BukkitTask saveTimer;
    private YamlConfiguration config = new YamlConfiguration();
    /**
     * These defaults of 3 tries within 600000 ms (ten minutes) last only until load() runs in
     * onEnable.
     */
    private Actions actions = new Actions(3, 600_000L, Collections.emptyList());

    /**
     * A placeholder until load() reads the lava section; every later load replaces it.
     */
    private Limits general = new Limits(Limits.GENERAL, Limits.DEFAULT_DROP, Limits.DEFAULT_SPREAD, false);
    /**
     * load() trims and lowercases rank names; an empty map means every player gets the general
     * limits.
     */
    private Map<String, Limits> ranks = Collections.emptyMap();
    /**
     * EXCEPT with an empty list makes the plugin act in every world.
     */
    private WorldRule worlds = new WorldRule(WorldRule.Mode.EXCEPT, Collections.emptyList());
    private String language = "en";
    /**
     * Kept normalized by License.normalize; empty means there is no key, which skips every license
     * check.
     */
    private String licenseKey = "";
    private boolean telemetryOn = true;
    private boolean updatesCheck = true;
    private boolean updatesDownload = true;
    private boolean alertsChatShield = true;
    private boolean alertsConsole = true;

    private Ranks rankLookup;
    private License license;

    /** Tracked block keys of the world being swept. */
    private long[] sweepKeys = new long[0];

    public void onEnable() {
        // This is decided before saveDefaultConfig, which writes the bundled config.yml when it is
        // absent and would otherwise make every start look like an existing install.
        boolean firstRun = !new File(getDataFolder(), "config.yml").isFile();
        saveDefaultConfig();

        rankLookup = new Ranks(getLogger());
        alerts = new Alerts(this);
        licenseHome = LicenseFolder.prepare(getDataFolder(), "uncast",
                getLogger(), "license.properties");
        license = new License(licenseHome, getLogger(), VERSION);
        // The lambda reads the messages field on each call, so license texts follow a language
        // change made by a later load().
        license.words(key -> messages.getString(key));
        // load() must run before keepKey, which reads licenseKey and configRead.
        load();
        // A new config.yml without a key gets back the kept one; otherwise
        // the key in config.yml is the one that is kept.
        keepKey(firstRun);
        // This runs after keepKey, so a key just written back into a new config.yml is the one the
        // license state is built from.
        license.load(licenseKey);

        // A damaged lava.dat only costs the remembered lava; the plugin
        // still starts.
        try {
            // The records fill the shared tracker before any listener that uses it is registered.
            int sources = LavaFile.load(lavaFile(), tracker);
            if (sources > 0) {
                // Example: 2 sources covering 40 blocks logs "Remembered lava: 40 blocks from 2
                // buckets."; the singular "bucket." appears only when there is exactly one source.
                getLogger().info("Remembered lava: " + tracker.size() + " blocks from "
                        + sources + (sources == 1 ? " bucket." : " buckets."));
            }
        } catch (IOException problem) {
            getLogger().warning("lava.dat could not be read (" + problem.getMessage()
                    + "): lava poured before this start counts as natural.");
        }

        PluginManager plugins = getServer().getPluginManager();
        plugins.registerEvents(this, this);
        plugins.registerEvents(new Guard(this, tracker), this);
        PluginCommand uncast = getCommand("uncast");
        // getCommand gives null when the command is not declared for the plugin, and the plugin
        // then runs without a handler for it.
        if (uncast != null) {
            UncastCommand handler = new UncastCommand(this);
            uncast.setExecutor(handler);
            uncast.setTabCompleter(handler);
        }

        telemetry = new Telemetry(this, getDataFolder());
        plugins.registerEvents(telemetry, this);
        // The telemetry object is always created and registered; telemetry.enabled only switches
        // it on or off, here and on each reload.
        telemetry.setEnabled(telemetryOn);

        String logged = license.tier().label;
        // The banner setting defaults to true. When it is off, a single line is logged instead,
        // with its characters chosen by whether the console is UTF-8.
        getLogger().info(config.getBoolean("banner", true)
                ? Banner.art(VERSION, logged)
                : Banner.line(VERSION, logged, Banner.consoleIsUtf8()));
        getLogger().info(summary());
        warnFreeLimits();
        // With no key there is no network check at start, and the tier stays as license.load
        // derived it.
        if (!licenseKey.isEmpty()) {
            checkLicense(null, true);
        }
        // The key is checked again every 12 hours.
        licenseTimer = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The key is read on every run, so a key set or cleared by reload or by the license
            // command is picked up without restarting the timer; 864000 ticks is 12 hours at 20
            // ticks a second.
            if (!licenseKey.isEmpty()) {
                checkLicense(null, false);
            }
        }, 864_000L, 864_000L);

        updates = new Updates(this);
        plugins.registerEvents(updates, this);
        updateTimer = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The first run comes after 1200 ticks (one minute), then every 24*60*60*20 = 1728000
            // ticks, once a day; updates.check is read each time, so a reload can switch it.
            if (!updatesCheck) {
                return;
            }
            // Copied on the main thread before going async, so the check uses the value that held
            // when it was scheduled.
            boolean download = updatesDownload;
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String result = updates.check(download);
                // The result is logged back on the main thread, and only when updates.newer()
                // reports a newer release.
                Bukkit.getScheduler().runTask(this, () -> {
                    if (updates.newer() != null) {
                        getLogger().info(result);
                    }
                });
            });
        }, 1200L, 24 * 60 * 60 * 20L);

        // Both timers first fire one period after enable: the sweep after 200 ticks, the save
        // after 6000.
        sweepTimer = Bukkit.getScheduler().runTaskTimer(this, this::sweep,
                SWEEP_TICKS, SWEEP_TICKS);
        saveTimer = Bukkit.getScheduler().runTaskTimer(this,
                () -> saveLava(true), SAVE_TICKS, SAVE_TICKS);
    }

    public void onDisable() {
        // A timer field stays null when onEnable stopped before creating it, which is why each one
        // is checked.
        for (BukkitTask task : new BukkitTask[]{licenseTimer, updateTimer, sweepTimer, saveTimer}) {
            if (task != null) {
                task.cancel();
            }
        }
        if (telemetry != null) {
            telemetry.stop();
        }
        // Runs synchronously, so lava.dat is written before the plugin unloads and captures the
        // records changed since the last periodic save.
        saveLava(false);
    }

    private File lavaFile() {
        return new File(getDataFolder(), "lava.dat");
    }

    /**
     * Snapshot taken on the calling thread, then written to disk off-thread
     * when async and the plugin is still enabled.
     */
    private void saveLava(boolean async) {
        // The tracker is serialized here on the calling thread; only the finished text reaches the
        // async task, so this method never reads the tracker off that thread.
        String text = LavaFile.write(tracker);
        File file = lavaFile();
        Runnable write = () -> {
            try {
                LavaFile.save(file, text);
            } catch (IOException problem) {
                // A failed write is only logged; the next periodic save, or the one in onDisable,
                // tries again.
                getLogger().warning("lava.dat could not be written: " + problem.getMessage());
            }
        };
        // Async tasks cannot be scheduled once the plugin is disabled, so a save at that point
        // runs on the calling thread.
        if (async && isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(this, write);
        } else {
            write.run();
        }
    }

    // Round-robin over the tracked blocks of every world. A loaded chunk
    // with something other than lava there means the bucket's lava is gone,
    // so its record is forgotten. Unloaded chunks are skipped and revisited
    // on a later pass.
    private int sweepWorld;
    /**
     * sweepWorld, sweepName, sweepKeys and sweepAt together form the cursor that persists between
     * runs: the world index, its key snapshot and the next position in that snapshot.
     */
    private String sweepName;
    private int sweepAt;

    private void sweep() {
        // The budget is shared across worlds: when one world's keys run out partway through a run,
        // the loop moves to the next world with whatever is left.
        int budget = SWEEP_BATCH;
        // At most 64 passes, so a run of worlds without keys cannot spin.
        for (int guard = 0; guard < 64 && budget > 0; guard++) {
            // A finished snapshot moves the cursor to the next world by index. Names are fetched
            // afresh each time, so worlds gaining or losing records shift the order; with two
            // worlds and sweepWorld at 0, the next world is index 1, then index 0 again.
            if (sweepAt >= sweepKeys.length) {
                List<String> names = tracker.worldNames();
                if (names.isEmpty()) {
                    return;
                }
                sweepWorld = (sweepWorld + 1) % names.size();
                sweepName = names.get(sweepWorld);
                // Keys recorded after this snapshot is taken are only seen on the next visit to
                // this world.
                sweepKeys = tracker.keys(sweepName);
                sweepAt = 0;
                // A world with no keys uses up one of the 64 passes but none of the budget.
                if (sweepKeys.length == 0) {
                    continue;
                }
            }
            // Looked up once per pass; it is null when no loaded world has this name.
            World world = Bukkit.getWorld(sweepName);
            while (sweepAt < sweepKeys.length && budget > 0) {
                long key = sweepKeys[sweepAt++];
                budget--;
                // Records for a world that is not loaded are forgotten rather than kept waiting,
                // and each one still costs one unit of the budget.
                if (world == null) {
                    // World not loaded: its records are dropped.
                    tracker.forget(sweepName, key);
                    continue;
                }
                int x = Tracker.keyX(key);
                int y = Tracker.keyY(key);
                int z = Tracker.keyZ(key);
                // x >> 4 and z >> 4 give chunk coordinates by floor-dividing by 16, so negative
                // values work: x = -1 lies in chunk -1 and x = 17 in chunk 1. Checking the chunk
                // first means no block is read from an unloaded chunk.
                if (!world.isChunkLoaded(x >> 4, z >> 4)
                        || world.getBlockAt(x, y, z).getType() == Material.LAVA) {
                    continue;
                }
                // Any other block type at the position, such as air, means the bucket's lava is
                // gone.
                tracker.forget(sweepName, key);
            }
        }
    }

    /**
     * Volatile because load() replaces it on the main thread while the lambda handed to License
     * reads it, possibly during checks that run asynchronously.
     */
    private volatile YamlConfiguration messages = new YamlConfiguration();

    /** Message files loaded for languages other than the configured one. */
    private final Map<String, YamlConfiguration> byLanguage = new HashMap<>();

    /**
     * Returns false only when config.yml is unreadable after it has been read once before. The
     * first failed read instead falls back to the bundled defaults and returns true.
     */
    boolean load() {
        // A malformed config.yml is reported loudly; on a reload the
        // settings in use stay in place.
        YamlConfiguration config = new YamlConfiguration();
        // This may be null when the jar carries no config.yml.
        YamlConfiguration defaults = bundled("config.yml");
        try {
            config.load(new File(getDataFolder(), "config.yml"));
            // Set after the first successful read and never cleared; it also gates copyKey.
            configRead = true;
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException problem) {
            String text = String.valueOf(problem.getMessage()).trim();
            // Keeps at most the first two lines of the parser message. For "a\nb\nc" the first
            // newline is at index 1 and the second at index 3, so cut is 3 and "a b" is logged;
            // with one newline or none, the second search gives -1 and the whole message is kept.
            int cut = text.indexOf('\n', text.indexOf('\n') + 1);
            getLogger().severe("config.yml could not be read: "
                    + (cut > 0 ? text.substring(0, cut) : text).replace('\n', ' ')
                    + (configRead ? " The settings in use stay until it is fixed."
                              : " Using the default settings until it is fixed."));
            // There is something to keep only once config.yml was read; until
            // then the defaults bundled in the jar are used.
            if (configRead) {
                return false;
            }
            // config may become the very object held in defaults here, and the identity check
            // below then skips attaching defaults to it.
            config = defaults != null ? defaults : new YamlConfiguration();
        }
        // Keys missing from the file fall back to the bundled defaults.
        if (defaults != null && config != defaults) {
            config.setDefaults(defaults);
        }
        // From here on every setting is taken from this one configuration, so a successful load
        // never mixes in values from an older file.
        this.config = config;
        language = config.getString("language", "en");
        // Cleared so that text() reads other languages' files again after a reload.
        byLanguage.clear();
        messages = loadMessages(language);
        worlds = worldRule(config);
        licenseKey = License.normalize(config.getString("license.key", ""));
        telemetryOn = config.getBoolean("telemetry.enabled", true);
        updatesCheck = config.getBoolean("updates.check", true);
        updatesDownload = config.getBoolean("updates.download", true);
        alertsChatShield = config.getBoolean("alerts.chatshield", true);
        alertsConsole = config.getBoolean("alerts.console", true);
        // The general limits read the lava section with null as the fourth argument, while each
        // rank below receives these general limits in that place.
        general = Limits.load(Limits.GENERAL, config.getConfigurationSection("lava"), null, getLogger());

        Map<String, Limits> read = new LinkedHashMap<>();
        org.bukkit.configuration.ConfigurationSection section = config.getConfigurationSection("ranks");
        if (section != null) {
            // Only the top level is walked. Each rank must be a section, so a scalar such as
            // ranks.vip: 5 is warned about and skipped.
            for (String rank : section.getKeys(false)) {
                org.bukkit.configuration.ConfigurationSection settings =
                        section.getConfigurationSection(rank);
                if (settings == null) {
                    getLogger().warning("ranks." + rank
                            + " must hold max-drop, max-spread and/or bypass; skipped.");
                    continue;
                }
                // Because names are trimmed and lowercased, " VIP" and "vip" become the same key;
                // the later entry replaces the earlier value but keeps the earlier position in the
                // LinkedHashMap.
                String name = rank.trim().toLowerCase(Locale.ROOT);
                read.put(name, Limits.load(name, settings, general, getLogger()));
            }
        }
        // The map is replaced as a whole rather than edited, so readers never see a partly filled
        // rank set.
        ranks = read;
        actions = readActions(config);
        // Tried on every load, so a rank plugin that was unavailable earlier can be hooked on
        // reload; onServerLoad also tries once more.
        rankLookup.hook();
        return true;
    }

    /** Reads actions.* safely: a bad value is reported and replaced by the default, never fatal. */
    private Actions readActions(YamlConfiguration c) {
        // Example: an attempts value of 0 logs a warning and becomes 1, and a within value of
        // "bogus" gives a non-positive duration, which falls back to 600000 ms (ten minutes).
        int attempts = c.getInt("actions.attempts", 3);
        if (attempts < 1) {
            getLogger().warning("actions.attempts: " + attempts + " is below 1; using 1.");
            attempts = 1;
        }
        String within = c.getString("actions.within", "10m");
        long millis = Times.duration(within);
        if (millis <= 0) {
            getLogger().warning("actions.within: \"" + within
                    + "\" is not a time like 30s, 10m or 1h; using 10m.");
            millis = 600_000L;
        }
        List<String> commands = new ArrayList<>();
        // getStringList yields an empty list when the key is absent; null and blank entries are
        // dropped and the rest are trimmed.
        for (String s : c.getStringList("actions.commands")) {
            if (s != null && !s.trim().isEmpty()) {
                commands.add(s.trim());
            }
        }
        return new Actions(attempts, millis, Collections.unmodifiableList(commands));
    }

    /** Reads worlds.* safely: an unknown mode is reported and becomes except. */
    private WorldRule worldRule(YamlConfiguration c) {
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        // Read as a plain object, so a non-text value such as a number is still reported as an
        // unknown mode.
        Object raw = c.get("worlds.mode");
        if (raw != null) {
            // WorldRule.mode gives null for anything it does not recognise, and that case keeps
            // EXCEPT.
            WorldRule.Mode parsed = WorldRule.mode(String.valueOf(raw));
            if (parsed == null) {
                getLogger().warning("worlds.mode: \"" + raw
                        + "\" is neither except nor only; using except.");
            } else {
                mode = parsed;
            }
        }
        return new WorldRule(mode, c.getStringList("worlds.list"));
    }

    /**
     * Settings that have no effect on a Free server, said at start-up, on
     * reload and when Pro is lost.
     */
    private void warnFreeLimits() {
        // A Pro server gets no message; a Free server gets one line for each configured Pro-only
        // setting.
        if (pro()) {
            return;
        }
        if (!ranks.isEmpty()) {
            getLogger().info("Ranks are a Pro feature: this server runs Free, so every player's lava uses the general limits. " + PRO_URL);
        }
        if (!actions.commands.isEmpty()) {
            // Staff are still told on Free; only running the commands is Pro.
            getLogger().info("actions are a Pro feature: this server runs Free, so no command runs after repeated tries; staff are still told. " + PRO_URL);
        }
    }

    /**
     * Hooks LuckPerms if it was not available yet, and reports where alerts
     * go once the server has loaded.
     */
    @EventHandler
    public void onServerLoad(org.bukkit.event.server.ServerLoadEvent event) {
        // The rank plugin may not be available when this plugin enables; ServerLoadEvent fires
        // after the server has finished loading.
        if (!rankLookup.hooked()) {
            rankLookup.hook();
        }
        getLogger().info("ChatShield: " + chatShieldLine() + ".");
    }

    private String chatShieldLine() {
        // Always says where alerts actually go.
        String state = alerts.chatShield();
        // The setting is checked first: when it is false, whatever the chat alerts hook reports is
        // irrelevant.
        if (!alertsChatShield) {
            return "not used (alerts.chatshield: false); alerts go to the players with uncast.alerts";
        }
        if (state.equals("connected")) {
            return "connected; alerts go to its staff alerts";
        }
        if (state.equals("too old")) {
            return "installed but older than 1.3.0, which Uncast needs; "
                    + "alerts go to the players with uncast.alerts until it is updated";
        }
        return "not installed; alerts go to the players with uncast.alerts";
    }

    /** Whether the plugin acts in a world, per worlds.mode. */
    boolean applies(World world) {
        // A null world never applies.
        return world != null && worlds.applies(world.getName());
    }

    /**
     * Someone's limits. The rank only matters where Pro is licensed and
     * there are ranks to choose from; everywhere else this is the general
     * block, decided without a rank lookup.
     */
    Limits limitsFor(Player player) {
        // The rank lookup runs only when both conditions hold. A player matching no rank, for whom
        // pick returns null, gets the general limits.
        if (pro() && !ranks.isEmpty()) {
            Limits rank = rankLookup.pick(player, ranks);
            return rank != null ? rank : general;
        }
        return general;
    }

    Limits general() {
        return general;
    }

    Alerts alerts() {
        return alerts;
    }

    Actions actions() {
        return actions;
    }

    boolean alertsToChatShield() {
        return alertsChatShield;
    }

    boolean alertsToConsole() {
        return alertsConsole;
    }

    /** Last time each player was told, so repeated tries do not spam them. */
    private final Map<java.util.UUID, Long> told = new HashMap<>();

    /** At most one tell per player every five seconds. */
    void tell(Player player, int maxDrop) {
        // Example: a player told at 10000 ms who tries again at 13000 ms gets nothing; at 15000 ms
        // the gap is 5000, which is not below 5000, so the player is told again.
        long now = System.currentTimeMillis();
        Long last = told.get(player.getUniqueId());
        if (last != null && now - last < 5_000) {
            return;
        }
        told.put(player.getUniqueId(), now);
        // Past 256 entries, every entry older than five seconds is removed, since the throttle no
        // longer needs those entries.
        if (told.size() > 256) {
            told.values().removeIf(t -> now - t > 5_000);
        }
        // maxDrop fills the {max} placeholder of the stopped message.
        player.sendMessage(msg("stopped", "max", String.valueOf(maxDrop)));
    }
    private Updates updates;
    private File licenseHome;
    private Telemetry telemetry;

    boolean pro() {
        // False until onEnable creates the license object.
        return license != null && license.pro();
    }

    /** The tier id. */
    String licenseTier() {
        // Reports free while no license object exists.
        return license == null ? "free" : license.tier().id;
    }

    /** The configured language. */
    String language() {
        return language;
    }

    String jarName() {
        return getFile().getName();
    }

    List<String> rankNames() {
        // Returns a copy in the order the ranks were read from config.yml, so callers may change
        // it.
        return new ArrayList<>(ranks.keySet());
    }

    List<String> status() {
        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.YELLOW + Banner.line(VERSION, license.tier().label, false));
        lines.add(msg("status-limits", "drop", String.valueOf(general.maxDrop), "spread",
                String.valueOf(general.maxSpread)));
        lines.add(msg("status-ranks",
                "ranks", ranks.isEmpty() ? raw("none") : String.join(", ", ranks.keySet()),
                "luckperms", raw(rankLookup.hooked() ? "luckperms-on" : "luckperms-off")));
        // Four cases: an empty list with ONLY acts nowhere, an empty list with EXCEPT acts
        // everywhere, and otherwise the list is named as either the only worlds or the excepted
        // ones.
        lines.add(msg(worlds.names.isEmpty()
                        ? (worlds.mode == WorldRule.Mode.ONLY ? "status-worlds-none" : "status-worlds-all")
                        : (worlds.mode == WorldRule.Mode.ONLY ? "status-worlds-only" : "status-worlds-except"),
                "worlds", String.join(", ", worlds.names)));
        // Switched off by alerts.chatshield is reported as unused, apart
        // from whether ChatShield is installed.
        String cs = alerts.chatShield();
        // As in chatShieldLine, the alerts.chatshield setting takes precedence over the state
        // reported by Alerts.
        lines.add(msg("status-chatshield", "state", raw(!alertsChatShield ? "chatshield-unused"
                : "connected".equals(cs) ? "chatshield-on"
                : "too old".equals(cs) ? "chatshield-old" : "chatshield-off")));
        lines.add(msg("status-tracked", "blocks", String.valueOf(tracker.size()),
                "buckets", String.valueOf(tracker.sources())));
        return lines;
    }

    private String summary() {
        StringBuilder s = new StringBuilder("Player lava may fall ")
                .append(general.maxDrop).append(" blocks and cover ")
                .append(general.maxSpread).append(" per bucket");
        if (!ranks.isEmpty()) {
            s.append("; ranks: ").append(String.join(", ", ranks.keySet()))
                    .append(rankLookup.hooked() ? " (LuckPerms)" : " (permission uncast.rank.<rank>)");
        }
        // With the default limits this reads "Player lava may fall 12 blocks and cover 128 per
        // bucket. Natural lava is never touched."
        return s.append(". Natural lava is never touched.").toString();
    }

    /**
     * /uncast reload. Returns false when config.yml could not be read and
     * the settings in use were kept.
     */
    boolean reload() {
        // The key and language are captured before load() replaces them, so the code can tell
        // afterwards what changed.
        String before = licenseKey;
        String languageBefore = language;
        if (!load()) {
            // An unreadable config.yml leaves everything as it was, the license included.
            return false;
        }
        // Keeps the license folder's copy of the key in step with config.yml.
        copyKey();
        if (telemetry != null) {
            telemetry.setEnabled(telemetryOn);
        }
        // A changed key, including one that was removed, rebuilds the license state and checks it
        // at once; a change of language alone only rebuilds the texts.
        if (!licenseKey.equals(before)) {
            license.load(licenseKey);
            checkLicense(null, true);
        } else if (!language.equals(languageBefore)) {
            // Same key, but the license texts follow the new language.
            license.load(licenseKey);
        }
        warnFreeLimits();
        return true;
    }

    /**
     * /uncast license activate / deactivate / status. A malformed key is
     * refused before it is written anywhere.
     */
    void license(org.bukkit.command.CommandSender s, String[] args) {
        // No argument, or any argument other than activate and deactivate, shows the status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("activate")) {
            if (args.length < 2) {
                s.sendMessage(msg("license.use-activate"));
                return;
            }
            // The key is normalized before the form check, so the same spelling is checked, saved
            // and masked.
            String k = License.normalize(args[1]);
            if (!License.wellFormed(k)) {
                s.sendMessage(msg("license.not-a-key", "example", "UCPRO-XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX"));
                return;
            }
            // saveKey writes config.yml, reloads it and copies the key; if the write fails, this
            // stops before any check.
            if (!saveKey(k)) {
                s.sendMessage(msg("license.not-saved"));
                return;
            }
            s.sendMessage(msg("license.checking", "key", License.mask(k)));
            // The sender is passed along so the result comes back to whoever ran the command.
            checkLicense(s, true);
            return;
        }
        if (sub.equals("deactivate")) {
            if (licenseKey.isEmpty()) {
                s.sendMessage(msg("license.nothing-to-deactivate"));
                return;
            }
            saveKey("");  // removed from config.yml before the seat is released
            // The release runs off the main thread with the argument 20, and the reply is sent
            // back on the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String problem = license.deactivate(20);
                Bukkit.getScheduler().runTask(this, () -> s.sendMessage(problem == null
                        ? msg("license.deactivated")
                        : msg("license.deactivated-but", "problem", problem)));
            });
            return;
        }
        // The key is only ever shown masked.
        s.sendMessage(licenseKey.isEmpty()
                ? msg("license.status", "tier", license.tier().label)
                : msg("license.status-key", "tier", license.tier().label,
                        "key", License.mask(licenseKey)));
        s.sendMessage(ChatColor.GRAY + license.why());
        if (!pro()) {
            // The {url} placeholder in the pitch text is filled from PRO_URL before colour codes
            // are translated.
            s.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    raw("license.pitch").replace("{url}", PRO_URL)));
        }
    }

    /**
     * /uncast telemetry: the reporting state, the server id, the last report
     * with its data, and when the next one is due.
     */
    void telemetry(org.bukkit.command.CommandSender s) {
        Telemetry t = telemetry;
        // With no endpoint nothing is ever sent, so only that fact is reported.
        if (t.endpoint() == null) {
            s.sendMessage(msg("telemetry.none"));
            return;
        }
        s.sendMessage(msg("telemetry.state", "state",
                raw(t.running() ? "telemetry.on" : "telemetry.off"),
                "endpoint", String.valueOf(t.endpoint())));
        s.sendMessage(line("telemetry.id", "id", t.id()));
        Telemetry.Last last = t.last();
        // Times are shown in the JVM's default time zone. A new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        if (last == null) {
            s.sendMessage(line("telemetry.no-report"));
        } else {
            // Any result other than the three named ones maps to the not-made text, and an HTTP
            // status is appended only when one above zero was recorded.
            s.sendMessage(line("telemetry.last", "when", when.format(new java.util.Date(last.at)),
                    "result", raw(last.result == Telemetry.Result.DELIVERED ? "telemetry.delivered"
                            : last.result == Telemetry.Result.REFUSED ? "telemetry.refused"
                            : last.result == Telemetry.Result.NETWORK ? "telemetry.no-connection" : "telemetry.not-made"))
                    + (last.status > 0 ? " (HTTP " + last.status + ")" : ""));
        }
        if (t.running() && t.nextAt() > 0) {
            s.sendMessage(line("telemetry.next", "when", when.format(new java.util.Date(t.nextAt()))));
        }
        if (last != null && !last.json.isEmpty()) {
            s.sendMessage(line("telemetry.data", "data", last.json));
        }
        s.sendMessage(line(t.running() ? "telemetry.turn-off" : "telemetry.turn-on"));
    }

    // The first six bytes of the SHA-256 of the telemetry id, in hex;
    // "server" when there is no id or no SHA-256.
    private String installSuffix() {
        // No telemetry object or an empty id gives "server". Otherwise bytes 0 to 5 of the digest
        // become 12 lowercase hex characters, each masked with 0xff so that a byte of -1 prints as
        // ff.
        String id = telemetry != null ? telemetry.id() : "";
        if (id.isEmpty()) {
            return "server";
        }
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                b.append(String.format("%02x", h[i] & 0xff));
            }
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return "server";
        }
    }

    /**
     * Checks the key off the main thread, labelled "uncast@" plus the
     * install suffix, and reports the result back on the main thread.
     */
    private void checkLicense(org.bukkit.command.CommandSender who, boolean announce) {
        String k = licenseKey;
        // The key and label are fixed on the main thread before the async task starts, so a reload
        // during the check cannot change what is sent.
        String label = "uncast@" + installSuffix();
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // The tier before the check, compared afterwards so that logging and warnings happen
            // only on a change.
            boolean was = license.pro();
            String result = license.check(k, label, 20);
            // If the plugin was disabled while the check ran, nothing is scheduled back.
            if (!isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(this, () -> {
                if (who != null) {
                    who.sendMessage(license.pro()
                            ? msg("license.result-pro", "tier", license.tier().label, "result", result)
                            : msg("license.result", "result", result));
                }
                // Logs when the check was announced or the tier changed, but not for a console
                // sender, who has already received the result as a message.
                if ((announce || license.pro() != was)
                        && (who == null || who instanceof org.bukkit.entity.Player)) {
                    getLogger().info("License: " + license.tier().label + ". " + result);
                }
                // Losing Pro repeats the warnings about settings that now have no effect.
                if (license.pro() != was && !license.pro()) {
                    warnFreeLimits();
                }
            });
        });
    }

    /**
     * Right after load(): a new config.yml without a key gets back the key
     * kept in the license folder, so the license outlives a reset;
     * otherwise the key in config.yml is copied there.
     */
    private void keepKey(boolean configWasNew) {
        // The copy kept in the license folder, which may be empty.
        String kept = LicenseFolder.savedKey(licenseHome);
        // The key is restored only when config.yml was just created, holds no key and a kept key
        // exists; in every other case config.yml is the source and its key is copied out.
        if (configWasNew && licenseKey.isEmpty() && !kept.isEmpty()) {
            if (saveKey(kept)) {
                getLogger().info("config.yml was new: its license.key came back from "
                        + LicenseFolder.shown(licenseHome)
                        + ", where the license outlives a reset.");
            }
            // Returns even when saveKey fails, so a failed restore never reaches copyKey.
            return;
        }
        copyKey();
    }

    private boolean configRead;

    /** Copies license.key into the license folder, only when config.yml was read and sets it. */
    private void copyKey() {
        // Nothing is copied without a successfully read config.yml that sets license.key, so
        // running on bundled defaults never replaces the kept copy.
        if (!configRead || !config.isSet("license.key")) {
            return;
        }
        if (!LicenseFolder.saveKey(licenseHome, licenseKey, "plugins/" + getDataFolder().getName() + "/config.yml")) {
            getLogger().warning("Could not keep a copy of license.key in "
                    + LicenseFolder.shown(licenseHome) + ".");
        }
    }

    /**
     * Writes the license key into config.yml, adding a license section when
     * there is none, then reloads and keeps a copy.
     */
    private boolean saveKey(String k) {
        File f = new File(getDataFolder(), "config.yml");
        try {
            // A missing config.yml is treated as empty text, so a license section is simply
            // appended to nothing.
            String text = f.exists()
                    ? new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8)
                    : "";
            // Active lines only: a comment that happens to say "key:" must
            // never be mistaken for the line that gets overwritten.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?m)^license:[ \\t]*\\r?\\n(?:[ \\t]*#.*\\r?\\n)*([ \\t]+key:)[^\\r\\n]*")
                    .matcher(text);
            // The key is written in quotes; an empty key, as deactivate passes, becomes key: "".
            String line = "\"" + k + "\"";
            // Example: in "license:\n  # paste it\n  key: old" the match runs through "  key:",
            // and group 1 ends after the colon. The rest of that line becomes a space plus the
            // quoted key, and everything after the line is kept.
            if (m.find()) {
                text = text.substring(0, m.end(1)) + " " + line + text.substring(m.end());
            } else {
                // With no active license section, one is appended after a blank line, with a
                // newline added first when the text does not already end in one.
                text = text + (text.endsWith("\n") || text.isEmpty() ? "" : "\n")
                        + "\nlicense:\n  key: " + line + "\n";
            }
            java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The reload brings licenseKey and every other setting in line with the file as
            // written.
            load();
            copyKey();
            return true;
        } catch (java.io.IOException e) {
            getLogger().warning("config.yml: " + e.getMessage());
            return false;
        }
    }

    /**
     * A message with its {placeholders} filled in, the prefix in front and
     * colour codes translated.
     */
    String msg(String key, String... pairs) {
        String text = raw(key);
        // Arguments come in pairs of placeholder name and value: msg(k, "max", "12") turns {max}
        // into 12, and an odd trailing name is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        // The prefix is joined before colour translation, so & codes in it are translated too.
        String prefix = messages.getString("prefix");
        return ChatColor.translateAlternateColorCodes('&', (prefix == null ? "" : prefix) + text);
    }

    /** The same, without the prefix. */
    String line(String key, String... pairs) {
        String text = raw(key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * A message in the given language, without prefix or colour
     * translation; a language with no file uses the configured messages.
     */
    String text(String lang, String key, String... pairs) {
        String l = lang == null ? "en" : lang.trim().toLowerCase(Locale.ROOT);
        // Languages are compared after trimming and lowercasing, and the configured language uses
        // the live messages.
        YamlConfiguration m = l.equals(language) ? messages : byLanguage.get(l);
        if (m == null) {
            // A language with no bundled file is cached as the configured messages, so the jar is
            // asked only once per language until the next load() clears the cache.
            m = getClassLoader().getResource("messages_" + l + ".yml") != null ? loadMessages(l) : messages;
            byLanguage.put(l, m);
        }
        String text = m.getString(key);
        if (text == null) {
            // A missing key gives back the key itself, as raw() does.
            text = key;
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return text;
    }

    private String raw(String key) {
        String text = messages.getString(key);
        // Falling back to the key name shows which message is missing instead of printing null.
        return text == null ? key : text;
    }

    /**
     * The messages file for this language, or English when the jar has none,
     * which is said out loud. The file is written out when missing, and the
     * rows bundled in the jar back whatever it leaves out.
     */
    private YamlConfiguration loadMessages(String language) {
        String lang = language == null ? "en" : language.trim().toLowerCase(Locale.ROOT);
        String file = "messages_" + lang + ".yml";
        // Example: language "fr" with no messages_fr.yml in the jar logs a warning and uses
        // messages_en.yml instead.
        if (getClassLoader().getResource(file) == null) {
            getLogger().warning("language: there are no messages in \""
                    + language + "\" (en, es); using English.");
            file = "messages_en.yml";
        }
        File onDisk = new File(getDataFolder(), file);
        if (!onDisk.exists()) {
            // The file is written only when absent, so edits to the copy on disk survive restarts.
            saveResource(file, false);
        }
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(onDisk);
        YamlConfiguration defaults = bundled(file);
        if (defaults != null) {
            // Rows missing from the file on disk are answered from the jar's copy.
            loaded.setDefaults(defaults);
        }
        return loaded;
    }

    /** The file that ships inside the jar, or nothing when there is none. */
    private YamlConfiguration bundled(String name) {
        java.io.InputStream in = getResource(name);
        if (in == null) {
            return null;
        }
        // Closing the reader also closes the resource stream, and a read error gives null just as
        // a missing resource does.
        try (java.io.Reader reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (java.io.IOException e) {
            return null;
        }
    }

}
