/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file as a configuration, parsed by SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {
    /** A missing file throws FileNotFoundException; bad YAML keeps what was there before. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (InputStream in = new FileInputStream(file)) {
            loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Replaces the contents; the exception carries SnakeYAML's own (multi-line) message. */
    @SuppressWarnings("unchecked")
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object parsed;
        try {
            parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (parsed != null && !(parsed instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map = parsed == null ? new java.util.LinkedHashMap<>() : (Map<String, Object>) normalize(parsed);
    }

    /** Never throws: a missing or bad file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // The caller gets an empty configuration, as the method promises.
        }
        return c;
    }

    /** Never throws: unreadable or bad input gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            c.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException ignored) {
            // As above.
        }
        return c;
    }

    /** Lookups that find nothing here fall back to these, at the same full path. */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
}
