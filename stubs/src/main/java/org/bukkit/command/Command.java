// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
