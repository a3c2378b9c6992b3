// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read with SnakeYAML; nested maps and dotted keys both become paths. */
public class FileConfiguration extends ConfigurationSection {

    /** Reads the stream (UTF-8) and closes it. */
    public static FileConfiguration load(InputStream in) {
        FileConfiguration config = new FileConfiguration();
        try (in) {
            if (new Yaml().load(in) instanceof Map<?, ?> root) {
                config.flatten("", root);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    private void flatten(String prefix, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                flatten(prefix + key + ".", child);
            } else {
                values.put(prefix + key, value);
            }
        });
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
