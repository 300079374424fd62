/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * An online player with exactly the permissions it joined with (no defaults, no ops); what it is
 * sent is printed as "[to NAME] text" without colours.
 */
public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions;

    /** Server side; the UUID is the offline-mode one derived from the name. */
    public Player(Server server, String name, String... permissions) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = Set.copyOf(java.util.Arrays.asList(permissions));
    }

    public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public boolean isPermissionSet(String permission) { return permissions.contains(permission); }

    /** No plugin here sets metadata, so an NPC check always finds a real player. */
    public boolean hasMetadata(String key) { return false; }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + ChatColor.stripColor(message));
    }
}
