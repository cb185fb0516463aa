/* Stand-in for the Vault API (stubs/): only the members this plugin calls. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy offered through the services manager. */
public interface Economy {
    boolean isEnabled();
    String getName();
    int fractionalDigits();
    double getBalance(OfflinePlayer player);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
