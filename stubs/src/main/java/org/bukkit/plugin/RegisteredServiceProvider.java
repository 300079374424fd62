/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.plugin;

/** A service provider and the plugin that registered it. */
public class RegisteredServiceProvider<T> {
    private final T provider;
    private final Plugin plugin;

    public RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
}
