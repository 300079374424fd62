/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player has joined. */
public class PlayerJoinEvent extends Event {
    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
