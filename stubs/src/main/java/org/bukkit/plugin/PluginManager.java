/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Server;
import org.bukkit.event.*;

/** Knows the plugins by name and hands events to their handlers in priority order. */
public class PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler spec) { }

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Server side: makes a plugin known by its name. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Takes every public @EventHandler method of the listener that has one Event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                // Listener classes are often package-private, which reflection must be let past.
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, spec));
            }
        }
    }

    /** Server side: a disabled plugin's handlers no longer get events. */
    public void unregisterEvents(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    /** Runs the handlers LOWEST to MONITOR; a handler that throws is printed and the rest still run. */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : handlers) {
                if (h.spec.priority() != priority || !h.method.getParameterTypes()[0].isInstance(event)
                        || h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                    continue;
                }
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    server.print("Could not pass " + event.getClass().getSimpleName() + " to "
                            + h.plugin.getName(), e instanceof InvocationTargetException i ? i.getCause() : e);
                }
            }
        }
    }
}
