/*
 * Answers PlaceholderAPI requests under the identifier "skshop". The token is lower-cased, then
 * exact names are tried first, then the prefixes "keys_", "price_" and "rawprice_". Anything
 * unmatched yields an empty string. Balances come from the store without creating records, so a
 * player with none reads as zero.
 */
package net.beltaza.shop;

import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.shop.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/** {@code %skshop_…%} placeholders for other plugins. */
final class ShopPlaceholders extends PlaceholderExpansion {

    private final ShopPlugin plugin;

    private ShopPlaceholders(ShopPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(ShopPlugin plugin) {
        return new ShopPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skshop";
    }

    @Override
    public String getAuthor() {
        return "Northwind Works";
    }

    @Override
    public String getVersion() {
        // Reports the plugin's own version from its description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // survive /papi reload style restarts
    }

    @Override
    public String onRequest(OfflinePlayer offline, String raw) {
        String token = raw.toLowerCase(Locale.ROOT);
        // find rather than get, so asking about an unknown player does not add an empty record to
        // the store.
        ShopData data = offline == null ? null : plugin.store().find(offline.getUniqueId());

        return switch (token) {
            case "points" -> String.valueOf(data == null ? 0L : data.points());
            case "points_short" -> EconomyHook.format(data == null ? 0.0 : data.points());
            // Exact cases win over prefixes, so a crate key with id "total" cannot be read through
            // "keys_total".
            case "keys_total" -> String.valueOf(schluesselGesamt(data));
            case "categories" -> String.valueOf(plugin.catalog().categories().size());
            case "goods" -> String.valueOf(plugin.catalog().goodsCount());
            default -> {
                if (token.startsWith("keys_")) {
                    // The rest of the token is passed as the key id, and ShopData.keys normalises
                    // it before the lookup.
                    yield String.valueOf(data == null ? 0 : data.keys(token.substring("keys_".length())));
                }
                if (token.startsWith("price_")) {
                    yield preis(token.substring("price_".length()), false);
                }
                if (token.startsWith("rawprice_")) {
                    yield preis(token.substring("rawprice_".length()), true);
                }
                yield "";
            }
        };
    }

    /** {@code <category>_<itemid>} -> price. */
    private String preis(String address, boolean raw) {
        // Address "tools_pick" matches category "tools" and asks it for entry "pick". Categories
        // are tried in map order, and the first one that has the entry wins.
        for (ShopCategory category : plugin.catalog().categories().values()) {
            String prefix = category.id().toLowerCase(Locale.ROOT) + "_";
            if (!address.startsWith(prefix)) {
                continue;
            }
            ShopEntry entry = category.entry(address.substring(prefix.length()));
            if (entry == null) {
                continue;
            }
            // Raw gives the bare numeric price. Otherwise the amount is formatted through the
            // catalog defaults for the entry's currency.
            if (raw) {
                return String.valueOf(entry.price());
            }
            // formatted with the catalog's currency defaults
            return plugin.catalog().defaults().amount(entry.currency(), entry.price());
        }
        // No category prefix led to an existing entry.
        return "";
    }

    /**
     * Adds up every key count as a long, so the total can exceed an int.
     */
    private static long schluesselGesamt(ShopData data) {
        if (data == null) {
            return 0L;
        }
        long total = 0L;
        for (Map.Entry<String, Integer> holding : data.allKeys().entrySet()) {
            total += holding.getValue();
        }
        return total;
    }
}
