// Stand-in for the Paper/Bukkit API: configuration values by dotted path. As in Bukkit, the one-argument getters
// fall back on the defaults (the jar's file), the two-argument ones on the value passed.
package org.bukkit.configuration;

import java.util.Map;

public class MemorySection {
    private final Map<?, ?> values;
    private final MemorySection defaults;

    protected MemorySection(Map<?, ?> values, MemorySection defaults) {
        this.values = values == null ? Map.of() : values;
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    public String getString(String path) {
        return getString(path, defaults == null ? null : defaults.getString(path, null));
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, defaults == null ? 0 : defaults.getInt(path, 0));
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, defaults != null && defaults.getBoolean(path, false));
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
