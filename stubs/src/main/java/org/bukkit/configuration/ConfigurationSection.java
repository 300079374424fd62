/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit.configuration;

import java.util.*;

/**
 * Settings addressed by dotted paths ("lava.max-drop"). A lookup that finds nothing here asks the
 * root's defaults at the same full path; isSet and getKeys look here alone. Nested maps are sections.
 */
public class ConfigurationSection {
    /** Keys in file order; nested maps are LinkedHashMaps with String keys too. */
    protected Map<String, Object> map = new LinkedHashMap<>();
    /** Set on a root only; its sections share it through root. */
    protected ConfigurationSection defaults;
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    private ConfigurationSection(Map<String, Object> map, ConfigurationSection root, String path) {
        this.map = map;
        this.root = root;
        this.path = path;
    }

    @SuppressWarnings("unchecked")
    private Object own(String p) {
        Object v = map;
        for (String key : p.split("\\.", -1)) {
            if (!(v instanceof Map)) {
                return null;
            }
            v = ((Map<String, Object>) v).get(key);
        }
        return v;
    }

    /** The value here, else in the defaults; a map comes back as a section. */
    @SuppressWarnings("unchecked")
    public Object get(String p) {
        Object v = own(p);
        if (v == null) {
            return root.defaults == null ? null : root.defaults.get(path + p);
        }
        return v instanceof Map ? new ConfigurationSection((Map<String, Object>) v, root, path + p + ".") : v;
    }

    public boolean isSet(String p) { return own(p) != null; }
    public String getString(String p) { return getString(p, null); }

    /** Any scalar as text; def for nothing, a list or a section. */
    public String getString(String p, String def) {
        Object v = get(p);
        return v == null || v instanceof List || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String p, int def) { return get(p) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String p, boolean def) { return get(p) instanceof Boolean b ? b : def; }

    /** The list's scalar items as text; empty when there is no list. */
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        if (get(p) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Map)) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection s ? s : null;
    }

    /** This section's own keys in file order; deep adds the nested ones as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        keys(map, "", deep, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void keys(Map<String, Object> m, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof Map) {
                keys((Map<String, Object>) e.getValue(), prefix + e.getKey() + ".", true, out);
            }
        }
    }

    /** Copies parsed YAML maps so each has String keys and keeps its order. */
    protected static Object normalize(Object o) {
        if (!(o instanceof Map<?, ?> m)) {
            return o;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), normalize(v)));
        return out;
    }
}
