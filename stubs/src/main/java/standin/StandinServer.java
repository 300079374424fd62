/* Stand-in Minecraft server for Uncast's tests and launcher, written from the plugin's calls. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A small server for tests and the Launcher: worlds world, world_nether and world_the_end, players
 * with exact permissions, plugins loaded from plugin.yml, a scheduler driven by tick() on the
 * calling thread, and the console verbs of line(). Lava never spreads by itself: "flow" stands in.
 * The blocks that differ from the flat ground are kept in root/worlds.txt across a stop.
 */
public class StandinServer extends Server {
    private static final String[] USAGE = {"join NAME [PERMISSION...]", "quit NAME", "as NAME COMMAND...",
        "set WORLD X Y Z MATERIAL", "block WORLD X Y Z", "pour NAME WORLD X Y Z", "fill NAME WORLD X Y Z",
        "dispense WORLD X Y Z FACE", "flow WORLD X Y Z X2 Y2 Z2", "stop", "or a plugin command"};

    private final File root;
    private final File saved;
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private ChatShield chatShield;
    private volatile boolean stopped;

    /** A server whose plugins live in root/plugins; it becomes Bukkit's server. */
    public StandinServer(File root) {
        this.root = root;
        for (String w : new String[]{"world", "world_nether", "world_the_end"}) {
            worlds.put(w, new World(w));
        }
        saved = new File(root, "worlds.txt");
        readWorlds();
        // Until Loopback.start sets them, these point at a closed loopback port: nothing leaves the machine.
        for (String k : new String[]{"uncast.telemetryUrl", "uncast.licenseUrl", "uncast.updateUrl"}) {
            System.getProperties().putIfAbsent(k, "http://127.0.0.1:9/closed");
        }
        Bukkit.setServer(this);
    }

    /**
     * Loads a plugin as a server does: plugin.yml from the loader, main class, data folder
     * root/plugins/NAME, commands, onEnable (a throw disables it), then ServerLoadEvent.
     */
    public JavaPlugin load(ClassLoader loader, File jar) {
        YamlConfiguration yml = new YamlConfiguration();
        JavaPlugin p;
        try {
            URLConnection c = Objects.requireNonNull(loader.getResource("plugin.yml"), "no plugin.yml").openConnection();
            c.setUseCaches(false);
            try (InputStream in = c.getInputStream()) {
                yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            p = (JavaPlugin) Class.forName(yml.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plugin in " + jar, e);
        }
        String name = yml.getString("name");
        // Every log call of the plugin ends in log(LogRecord), printed as "[NAME] LEVEL: message".
        Logger log = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                String text = "[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ")
                        + new SimpleFormatter().formatMessage(r);
                if (r.getThrown() == null) {
                    print(text);
                } else {
                    print(text, r.getThrown());
                }
            }
        };
        p.init(this, name, new File(root, "plugins/" + name), jar, log);
        pluginManager.addPlugin(p);
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        for (String c : cmds == null ? Set.<String>of() : cmds.getKeys(false)) {
            commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, p,
                    cmds.getString(c + ".permission"), cmds.getString(c + ".usage")));
        }
        loaded.add(p);
        log.info("Enabling " + name + " v" + yml.getString("version"));
        try {
            p.setEnabled(true);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error while enabling " + name + ": disabled", t);
            disable(p);
        }
        pluginManager.callEvent(new ServerLoadEvent());
        return p;
    }

    private void disable(JavaPlugin p) {
        try {
            if (p.isEnabled()) {
                p.getLogger().info("Disabling " + p.getName());
            }
            p.setEnabled(false);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error while disabling " + p.getName(), t);
        }
        scheduler.cancelTasks(p);
        pluginManager.unregisterEvents(p);
        servicesManager.unregisterAll(p);
    }

    /** Disables every plugin (last loaded first) and shuts the async pool down; runs once. */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            for (int i = loaded.size() - 1; i >= 0; i--) {
                disable(loaded.get(i));
            }
            saveWorlds();
            if (chatShield != null) {
                chatShield.setEnabled(false);
            }
            scheduler.shutdown();
        }
    }

    public boolean stopped() { return stopped; }

    /** Reads the lines "WORLD X Y Z MATERIAL" that saveWorlds wrote, if the file is there. */
    private void readWorlds() {
        try {
            for (String line : saved.isFile() ? Files.readAllLines(saved.toPath()) : List.<String>of()) {
                String[] w = line.split(" ");
                block(w, 0).setType(Material.valueOf(w[4]));
            }
        } catch (IOException | RuntimeException e) {
            print("[standin] " + saved + " could not be read", e);
        }
    }

    private void saveWorlds() {
        List<String> lines = new ArrayList<>();
        for (World world : worlds.values()) {
            world.getChanged().forEach((at, m) -> lines.add(world.getBlockAt(at.get(0), at.get(1), at.get(2)) + " " + m));
        }
        try {
            Files.write(saved.toPath(), lines);
        } catch (IOException e) {
            print("[standin] " + saved + " could not be written", e);
        }
    }

    /** Registers (once) and returns the ChatShield stand-in, whose loader holds ChatShieldApi. */
    public ChatShield chatShield() {
        if (chatShield == null) {
            pluginManager.addPlugin(chatShield = new ChatShield());
            say("ChatShield stand-in loaded");
        }
        return chatShield;
    }

    /** A player joins with exactly these permissions; PlayerJoinEvent follows. */
    public Player join(String name, String... permissions) {
        Player p = new Player(this, name, permissions);
        players.put(name.toLowerCase(Locale.ROOT), p);
        say(name + " joined" + (permissions.length == 0 ? "" : " with " + String.join(" ", permissions)));
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        if (players.remove(name.toLowerCase(Locale.ROOT)) != null) {
            say(name + " left");
        }
    }

    /** Runs n ticks on the calling thread, which acts as the main thread. */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    /**
     * Waits (five seconds at most) until no async task runs and no runTask waits, ticking as
     * needed; false when that did not happen in time.
     */
    public boolean settle() {
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; ) {
            if (scheduler.pendingSync()) {
                scheduler.tick();
            } else if (!scheduler.runningAsync()) {
                return true;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Runs one console line as the Launcher does and returns what was printed meanwhile: a verb of
     * USAGE ("stop" settles first) or a plugin command run by the console. A bad line gets a hint.
     */
    public List<String> line(String text) {
        int from = output().size();
        String[] w = text.trim().split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "" -> { }
                case "stop" -> {
                    settle();
                    stop();
                }
                case "join" -> join(w[1], Arrays.copyOfRange(w, 2, w.length));
                case "quit" -> quit(w[1]);
                case "as" -> dispatchCommand(online(w[1]), text.trim().split("\\s+", 3)[2]);
                case "set" -> {
                    block(w, 1).setType(Material.valueOf(w[5].toUpperCase(Locale.ROOT)));
                    say(block(w, 1) + " is now " + block(w, 1).getType());
                }
                case "block" -> say(block(w, 1) + " is " + block(w, 1).getType());
                case "pour" -> call(new PlayerBucketEmptyEvent(online(w[1]), block(w, 2), Material.LAVA_BUCKET),
                        block(w, 2), Material.LAVA, w[1] + " pours lava at " + block(w, 2), "placed");
                case "fill" -> call(new PlayerBucketFillEvent(online(w[1]), block(w, 2)),
                        block(w, 2), Material.AIR, w[1] + " fills a bucket at " + block(w, 2), "taken");
                case "dispense" -> {
                    Block d = block(w, 1);
                    BlockFace face = BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT));
                    d.setType(Material.DISPENSER);
                    d.getWorld().setFacingAt(d.getX(), d.getY(), d.getZ(), face);
                    call(new BlockDispenseEvent(d, new ItemStack(Material.LAVA_BUCKET)), d.getRelative(face),
                            Material.LAVA, "dispenser at " + d + " pours lava at " + d.getRelative(face), "placed");
                }
                case "flow" -> {
                    Block a = block(w, 1);
                    Block b = a.getWorld().getBlockAt(Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]));
                    call(new BlockFromToEvent(a, b), b, Material.LAVA, "lava flows from " + a + " to " + b, "flowed");
                }
                default -> {
                    if (getPluginCommand(verb) == null) {
                        throw new IllegalArgumentException("unknown command " + verb);
                    }
                    dispatchCommand(getConsoleSender(), text);
                }
            }
        } catch (RuntimeException e) {
            String why = e instanceof IndexOutOfBoundsException ? "missing words" : e.getMessage();
            String usage = Arrays.stream(USAGE).filter(u -> u.startsWith(verb + " ")).findFirst()
                    .orElse(String.join(" | ", USAGE));
            say(why + "; usage: " + usage);
        }
        List<String> out = output();
        return out.subList(Math.min(from, out.size()), out.size());
    }

    /** Fires the event, then sets the block unless a handler cancelled it, and says which. */
    private void call(Event event, Block block, Material type, String what, String done) {
        pluginManager.callEvent(event);
        boolean ok = !((Cancellable) event).isCancelled();
        if (ok) {
            block.setType(type);
        }
        say(what + ": " + (ok ? done : "refused"));
    }

    private void say(String text) {
        print("[standin] " + text);
    }

    private Player online(String name) {
        Player p = getPlayer(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    private Block block(String[] w, int at) {
        World world = getWorld(w[at]);
        if (world == null) {
            throw new IllegalArgumentException("no world " + w[at]);
        }
        return world.getBlockAt(Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]), Integer.parseInt(w[at + 3]));
    }

    /** The ChatShield stand-in plugin; tests may disable it to see Uncast send alerts itself. */
    public static final class ChatShield implements Plugin {
        private volatile boolean enabled = true;

        @Override public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean on) { enabled = on; }
        @Override public String getName() { return "ChatShield"; }
    }
}
