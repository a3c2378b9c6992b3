// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
