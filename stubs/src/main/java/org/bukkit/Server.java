/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server behind the API: plugins, players, worlds, commands, the scheduler and the console.
 * Everything it shows goes through print, which also keeps it for output().
 */
public class Server {
    protected final PluginManager pluginManager = new PluginManager(this);
    protected final BukkitScheduler scheduler = new BukkitScheduler(this);
    protected final ServicesManager servicesManager = new ServicesManager();
    /** Online players by lower-case name, in join order. */
    protected final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    protected final Map<String, World> worlds = new LinkedHashMap<>();
    /** Plugin commands by lower-case name. */
    protected final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[to CONSOLE] " + ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isPermissionSet(String permission) { return true; }
    };

    /** Prints a line (or several) to System.out and keeps it for output(). */
    public void print(String text) {
        synchronized (output) {
            output.add(text);
            System.out.println(text);
        }
    }

    /** Prints the text with the stack trace under it. */
    public void print(String text, Throwable thrown) {
        StringWriter w = new StringWriter();
        thrown.printStackTrace(new PrintWriter(w));
        print(text + "\n" + w.toString().stripTrailing());
    }

    /** Everything printed so far, in order. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public String getName() { return "Standin"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public int getPort() { return 25565; }
    public int getMaxPlayers() { return 20; }

    public Player getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public World getWorld(String name) { return worlds.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandSender getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * Runs a plugin command line (no slash needed) as the sender. Unknown commands and a throwing
     * executor are told to the sender and give false.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand c = getPluginCommand(words[0]);
        if (c == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        try {
            return c.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            print("Unhandled exception running /" + line.trim() + " (" + c.getPlugin().getName() + ")", e);
            sender.sendMessage("An internal error occurred while running this command.");
            return false;
        }
    }
}
