// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    private final String name;
    private final Set<String> permissions;
    /** What the player was sent, as plain text. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public Player(Server server, UUID uuid, String name, Set<String> permissions) {
        super(server, uuid);
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops pass every check here; Bukkit gives ops only op-default permissions.
        return isOp() || permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        received.add(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
