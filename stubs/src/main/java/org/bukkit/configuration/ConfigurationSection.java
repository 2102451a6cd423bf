/*
 * Stand-in for the Spigot API, not the real thing: a tree of values read and written by dotted
 * paths ("a.b.c"). Maps become sections; set with null removes the path. Typed getters convert
 * numbers and fall back to the given default when the path is absent or of another kind.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value instanceof Map<?, ?> map ? new ConfigurationSection().putAll(map) : value);
            return;
        }
        String head = path.substring(0, dot);
        if (values.get(head) instanceof ConfigurationSection child) child.set(path.substring(dot + 1), value);
        else if (value != null) {
            ConfigurationSection made = new ConfigurationSection();
            values.put(head, made);
            made.set(path.substring(dot + 1), value);
        }
    }

    /** Fills this section from plain nested maps, as they are read from a file. */
    protected ConfigurationSection putAll(Map<?, ?> map) {
        map.forEach((k, v) -> { if (v != null) values.put(String.valueOf(k), v instanceof Map<?, ?> m ? new ConfigurationSection().putAll(m) : v); });
        return this;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection child) for (String sub : child.getKeys(true)) keys.add(k + "." + sub);
        });
        return keys;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** A new list each call, so callers may change it; an absent path gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) result.add(String.valueOf(o));
        return result;
    }

    /** The tree as plain nested maps, as it is written to a file. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection child ? child.toMap() : v));
        return map;
    }
}
