/*
 * Finds Vault's economy provider when hook() runs, then routes balance lookups, withdrawals and
 * amount formatting through it. While none is hooked, these fall back to a balance of zero,
 * refusal and two decimals. The provider is held in a static field, so every instance and the
 * static format helpers share whatever the last hook() found. A hook() that runs before an economy
 * plugin has registered its service finds none.
 */
package net.beltaza.shop.lib.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Money through Vault's {@link Economy} service, if the server has one. */
public final class EconomyHook {

    /** The economy found by the last {@link #hook()}; it also decides how amounts are formatted. */
    private static volatile Economy economy;

    private final Plugin plugin;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks for Vault's economy service; without one, money is unavailable and a warning says so. */
    public void hook() {
        // Cleared first, so a rehook that finds nothing leaves money unavailable instead of
        // keeping the old provider.
        economy = null;
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> provider =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            if (provider != null) economy = provider.getProvider();
        }
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy found - nothing can be paid with money.");
        }
    }

    /** Whether an economy is hooked. */
    public boolean available() {
        return economy != null;
    }

    /** The player's money; 0 without an economy. */
    public double balance(OfflinePlayer player) {
        // Read once into a local, because another thread's hook() can set the static field to null
        // between the check and the call.
        Economy hooked = economy;
        return hooked == null ? 0D : hooked.getBalance(player);
    }

    /** Takes the amount; false when there is no economy or it refused. */
    public boolean withdraw(OfflinePlayer player, double amount) {
        Economy hooked = economy;
        // Short-circuits without touching the economy when none is hooked; the amount is passed on
        // unchecked.
        return hooked != null && hooked.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** The economy's fractional digits; 2 without an economy or when it names no limit. */
    public static int nachkomma() {
        Economy hooked = economy;
        // Example: an economy answering 0 gives whole numbers only, one answering -1 gives 2.
        int digits = hooked == null ? -1 : hooked.fractionalDigits();
        return digits < 0 ? 2 : digits;
    }

    /**
     * A short amount: whole numbers without decimals, at most {@link #nachkomma()}
     * decimals, and from 1000 on the suffixes k, m and b (2500 gives 2.5k).
     */
    public static String format(double amount) {
        // NaN and the infinities have no BigDecimal form, so they are printed the way Java writes
        // them.
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return String.valueOf(amount);
        // The suffix is chosen after rounding, so 999999 reads 1m rather than 1000k.
        BigDecimal value = BigDecimal.valueOf(amount).setScale(nachkomma(), RoundingMode.HALF_UP);
        int step = 0;
        // 'b' is the last suffix, so at most 3 steps are taken and a trillion stays in billions:
        // 2e12 gives 2000b.
        while (step < 3 && value.abs().compareTo(BigDecimal.valueOf(1000)) >= 0) {
            step++;
            // Each step rescales the original amount, not the rounded one, so rounding happens
            // once per step. Example with 2 decimals: 1234567 gives 1234.57 at step 1, still at
            // least 1000, then 1.23 at step 2, read as 1.23m.
            value = BigDecimal.valueOf(amount).movePointLeft(3 * step).setScale(nachkomma(), RoundingMode.HALF_UP);
        }
        // stripTrailingZeros drops the '.00', and toPlainString keeps 100 from showing as 1E+2.
        // Example: 3000 gives 3.00, then 3, then 3k.
        return value.stripTrailingZeros().toPlainString() + new String[] {"", "k", "m", "b"}[step];
    }
}
