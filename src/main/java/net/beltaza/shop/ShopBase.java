package net.beltaza.shop;

import net.beltaza.shop.lib.SKModule;
import net.beltaza.shop.lib.config.ConfigFile;
import net.beltaza.shop.lib.economy.EconomyHook;
import net.beltaza.shop.lib.platform.Startup;

/**
 * The buyer-side base. Loads {@code settings.yml} into a {@link ConfigFile},
 * hooks the economy and then hands over to {@link #start()}.
 *
 * Declare your own config sections with {@link #eigeneAbschnitte()}.
 */
public abstract class ShopBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    // ---------- buyer-side base lifecycle ----------

    /**
     * Extra top-level sections loaded into the same {@link #config()}, e.g.
     * {@code return new String[] { "recipes", "settings" };}.
     */
    protected String[] eigeneAbschnitte() { return new String[0]; }

    /**
     * Stage 2 of the enable sequence, run after the base has set up
     *
     *   1. {@link #config()}      - settings.yml loaded
     *   2. {@link #economy()}     - economy hooked
     *
     * and before the startup line is printed.
     *
     * A thrown exception disables the plugin instead of half-starting it.
     */
    protected abstract void start() throws Exception;

    /**
     * Override to shut down whatever {@link #start()} opened.
     */
    protected void stop() { }

    /**
     * Bukkit boot hook. Config first so {@link #start()} can read it, economy
     * before the subclass so every part of the plugin sees a usable hook.
     */
    @Override
    public final void onEnable() {
        // Sections from eigeneAbschnitte() are loaded into this same ConfigFile.
        config = new ConfigFile(this, "settings.yml").load(true, eigeneAbschnitte());
        economy = new EconomyHook(this);
        economy.hook();
        // start() runs only after config and economy exist, so it may use both.
        try {
            start();
            // The startup line is printed only when start() returned normally.
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            // Any exception from start() ends here, and the plugin disables itself rather than
            // running half started.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() { return config; }

    protected EconomyHook economy() { return economy; }

}
