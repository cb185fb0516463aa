/*
 * Writes one info line after start-up naming the plugin, the version from its description and
 * whether the server runs Folia.
 */
package net.beltaza.shop.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line a plugin logs once it has started. */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plugin is ready, with its version and platform. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                + " is ready" + (Scheduler.folia() ? " (Folia)." : "."));
    }
}
