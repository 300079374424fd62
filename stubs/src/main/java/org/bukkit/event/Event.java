/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event;

/** Something that happened on the server, handed to listeners by the PluginManager. */
public abstract class Event {
}
