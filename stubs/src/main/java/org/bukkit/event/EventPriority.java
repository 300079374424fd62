/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event;

/** Handlers run in this order; MONITOR sees the outcome. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
