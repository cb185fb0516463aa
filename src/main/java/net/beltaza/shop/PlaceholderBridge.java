package net.beltaza.shop;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * Kapselt den Zugriff auf PlaceholderAPI in einer eigenen Klasse.
 */
final class PlaceholderBridge {

    private PlaceholderBridge() {
    }

    /**
     * Returns the text with this player's PlaceholderAPI placeholders replaced.
     */
    static String apply(final Player player, final String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
