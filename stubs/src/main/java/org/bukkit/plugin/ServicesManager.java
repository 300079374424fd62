/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.plugin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Services (such as a permissions API) that plugins offer each other, one provider per class. */
public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    /** Offers a provider; a later one for the same class replaces it. */
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    /** Server side: drops what a disabled plugin offered. */
    public void unregisterAll(Plugin plugin) { services.values().removeIf(r -> r.getPlugin() == plugin); }
    public Collection<Class<?>> getKnownServices() { return List.copyOf(services.keySet()); }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
