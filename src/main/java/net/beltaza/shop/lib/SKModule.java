/*
 * Gives the library's plugins a shared JavaPlugin base, so any subclass can switch itself off with
 * one call to the server's plugin manager.
 */
package net.beltaza.shop.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base of every plugin built on this library: a {@link JavaPlugin} that can
 * take itself out of the server when its start fails.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the server's plugin manager. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
