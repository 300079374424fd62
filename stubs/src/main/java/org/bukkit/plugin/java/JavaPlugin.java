/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** A plugin's main class: made with its no-arg constructor, then initialised by the server. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private File file;
    private Logger logger;
    private volatile boolean enabled;

    /** Server only: called once, right after construction and before onEnable. */
    public final void init(Server server, String name, File dataFolder, File file, Logger logger) {
        if (this.server != null) {
            throw new IllegalStateException(name + " is already initialised");
        }
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
    }

    /** Server only: the flag changes first, so onEnable may schedule and onDisable may not. */
    public final void setEnabled(boolean on) {
        if (enabled != on) {
            enabled = on;
            if (on) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() { }
    public void onDisable() { }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    /** The plugin jar. */
    protected final File getFile() { return file; }

    /** The loader of the plugin's classes, which also finds the files packed with it. */
    protected final ClassLoader getClassLoader() { return getClass().getClassLoader(); }

    /** A file packed with the plugin, from its class loader; null when there is none. */
    public InputStream getResource(String path) {
        try {
            URL url = getClassLoader().getResource(path);
            if (url == null) {
                return null;
            }
            URLConnection c = url.openConnection();
            // A cached jar connection would keep serving an old copy of a rebuilt jar.
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a packed file into the data folder; an existing copy stays unless replace is set. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The plugin has no resource " + path);
            }
            if (out.exists() && !replace) {
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** This plugin's command from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }
}
