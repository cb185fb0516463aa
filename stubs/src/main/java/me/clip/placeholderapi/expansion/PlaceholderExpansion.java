/* Stand-in for the PlaceholderAPI API (stubs/): only the members this plugin calls. */
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A provider of %identifier_...% placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The value for the params after "identifier_", null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        // Only a Player object is passed on; PlaceholderAPI passes getPlayer() for any online
        // OfflinePlayer, and null otherwise.
        return onPlaceholderRequest(player instanceof Player p ? p : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    /** False when the identifier is taken. */
    public boolean register() {
        Map<String, PlaceholderExpansion> registry = PlaceholderAPI.registry();
        synchronized (PlaceholderAPI.class) {
            return registry.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
        }
    }
}
