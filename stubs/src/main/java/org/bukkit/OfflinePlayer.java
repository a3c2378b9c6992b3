// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {

    private final Server server;
    private final UUID uuid;

    public OfflinePlayer(Server server, UUID uuid) {
        this.server = server;
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Server getServer() {
        return server;
    }

    public boolean isOp() {
        return server.operators.contains(uuid);
    }
}
