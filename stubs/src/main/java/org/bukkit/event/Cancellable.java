/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.event;

/** An event a handler can stop; the server then skips what the event stood for. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
