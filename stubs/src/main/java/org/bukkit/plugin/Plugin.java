/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.plugin;

/** A loaded plugin. */
public interface Plugin {
    boolean isEnabled();

    String getName();
}
