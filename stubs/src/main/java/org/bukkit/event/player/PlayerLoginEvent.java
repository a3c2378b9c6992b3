// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {

    public enum Result {
        /**
         * Bukkit also has KICK_BANNED, KICK_WHITELIST and KICK_OTHER.
         */
        ALLOWED, KICK_FULL
    }

    private Result result;

    public PlayerLoginEvent(Player player, Result result) {
        super(player);
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public void allow() {
        result = Result.ALLOWED;
    }
}
