/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.command;

/** Runs a command; false makes the server show the usage from plugin.yml. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
