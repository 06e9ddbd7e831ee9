// Stand-in for the Paper API: one level of a YAML file, with values as SnakeYAML reads them.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        return values.get(key) instanceof Map<?, ?> section ? new ConfigurationSection(section) : null;
    }

    // Only direct children are read here, so deep is not used.
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : values.keySet()) {
            keys.add(String.valueOf(key));
        }
        return keys;
    }

    public boolean isSet(String key) {
        return values.get(key) != null;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
