// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginMeta meta;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server once, before onEnable, with what plugin.yml says. */
    public final void init(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.meta = new PluginMeta(String.valueOf(description.get("version")));
        this.logger = Logger.getLogger(String.valueOf(description.get("name")));
        this.configFile = new File(dataFolder, "config.yml");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> commands.put(name.toString(), new PluginCommand(name.toString())));
        }
        dataFolder.mkdirs();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the server: true calls onEnable, false onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Copies config.yml out of the jar when the data folder has none. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml again; the jar's own config.yml gives the defaults. */
    public void reloadConfig() {
        // Unlike Bukkit, which logs a config.yml it cannot load and carries on with an empty
        // configuration, this stub throws.
        try {
            config = configFile.exists() ? FileConfiguration.load(Files.newInputStream(configFile.toPath())) : new FileConfiguration();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
        if (defaults != null) {
            config.setDefaults(FileConfiguration.load(defaults));
        }
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        // Unlike Bukkit, which lowercases the name and also tries the plug-in-prefixed form, this
        // stub finds only the exact name that plugin.yml declares.
        return commands.get(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }
}
