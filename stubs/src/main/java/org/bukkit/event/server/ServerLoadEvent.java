/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Fired once the server has loaded its plugins. */
public class ServerLoadEvent extends Event {
}
