/*
 * Stand-in of the Paper server (stubs/): a tree of settings read by dotted paths, with an optional
 * section of defaults consulted for paths that this one lacks.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected Map<String, Object> values;
    private ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values == null ? new LinkedHashMap<>() : values;
    }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    /** Sets a value in memory (the plug-in sets top-level paths only: dotted paths are not served). */
    public void set(String path, Object value) { values.put(path, value); }

    /** The value at a dotted path, else the defaults' value, else null. */
    public Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map) || !map.containsKey(key)) {
                return defaults != null ? defaults.get(path) : null;
            }
            node = map.get(key);
        }
        return node;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : String.valueOf(v);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** The list at the path with each element as text; an empty list when there is none. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }

    /** The nested section at the path, or null when the path holds no section. */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    /** The keys of this section itself (the plug-in asks for no nested paths: deep is not served). */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }
}
