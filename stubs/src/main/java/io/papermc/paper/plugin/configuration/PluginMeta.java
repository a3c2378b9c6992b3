// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says of the plug-in. */
public final class PluginMeta {

    private final String version;

    /**
     * Paper's PluginMeta is an interface.
     */
    public PluginMeta(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
