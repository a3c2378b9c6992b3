// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Values by path; as in Bukkit, a dot in a key separates sections. */
public class ConfigurationSection {

    /** Leaf values by their whole path. */
    protected final Map<String, Object> values = new LinkedHashMap<>();
    /** Where a path that is not set here is looked up. */
    protected ConfigurationSection defaults;

    public Object get(String path) {
        Object value = values.get(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (String path : values.keySet()) {
            keys.add(deep ? path : path.split("\\.")[0]);
        }
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        values.forEach((key, value) -> {
            if (key.startsWith(path + ".")) {
                section.values.put(key.substring(path.length() + 1), value);
            }
        });
        if (section.values.isEmpty()) {
            return defaults != null ? defaults.getConfigurationSection(path) : null;
        }
        return section;
    }
}
