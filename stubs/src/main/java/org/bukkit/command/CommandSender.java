/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    boolean isPermissionSet(String permission);
}
