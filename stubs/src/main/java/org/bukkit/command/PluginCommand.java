/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml, with the permission and usage given there. */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Server side: made when the plugin's plugin.yml is read. */
    public PluginCommand(String name, Plugin plugin, String permission, String usage) {
        super(name);
        this.plugin = plugin;
        this.permission = permission;
        this.usage = usage;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    /** Server side: checks the permission as a server does, then runs the executor. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage("/" + label + " is not available.");
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
            return true;
        }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && usage != null) {
            for (String u : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(u);
            }
        }
        return ok;
    }
}
