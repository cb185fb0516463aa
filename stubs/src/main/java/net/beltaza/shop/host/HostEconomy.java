/* Stand-in server (stubs/): the in-memory economy the stand-in "Vault" offers. */
package net.beltaza.shop.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances start at 0, two fractional digits; every change prints "[NAME] money: old -> new". */
final class HostEconomy implements Economy {
    private final StandInServer server;
    private final Map<UUID, Double> balances = new HashMap<>();

    HostEconomy(StandInServer server) { this.server = server; }

    @Override public boolean isEnabled() { return true; }
    @Override public String getName() { return "StandInEconomy"; }
    @Override public int fractionalDigits() { return 2; }
    @Override public synchronized double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        return new EconomyResponse(amount, set(player, balance - amount), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        return new EconomyResponse(amount, set(player, balance + amount), ResponseType.SUCCESS, null);
    }

    synchronized double set(OfflinePlayer player, double value) {
        // Keeps the balance rounded to cents through Math.round: for example, 2.346 becomes 234.6,
        // rounds to 235 and is stored as 2.35; the change line is printed only when the rounded
        // value differs from the old one.
        double old = getBalance(player), now = Math.round(value * 100) / 100D;
        balances.put(player.getUniqueId(), now);
        if (old != now) server.out("[" + player.getName() + "] money: " + money(old) + " -> " + money(now));
        return now;
    }

    static String money(double value) { return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString(); }
}
