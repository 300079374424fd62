/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event;

/** Marks a class whose @EventHandler methods take events. */
public interface Listener {
}
