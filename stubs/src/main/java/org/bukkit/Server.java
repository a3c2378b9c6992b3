// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server's state that the plug-in reads; the host (com.cysaria.standin.PaperStandin) fills it. */
public class Server {

    protected final PluginManager pluginManager = new PluginManager();
    protected final BukkitScheduler scheduler = new BukkitScheduler();
    /** Online players by name. */
    protected final Map<String, Player> players = new ConcurrentHashMap<>();
    protected final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    protected int maxPlayers = 20;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy; Paper returns a live read-only view.
        return List.copyOf(players.values());
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new OfflinePlayer(this, uuid);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }
}
