/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.command;

import java.util.List;

/** Suggests the next word of a command. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
