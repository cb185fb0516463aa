/*
 * Checks each online player's top inventory holder against the caller's test and closes the
 * matching views.
 */
package net.beltaza.shop.lib.gui;

import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Operations over the menus players have open. */
public final class Menus {

    private Menus() {
    }

    /** Closes the open menu of every online player whose menu holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            // Inventories without a holder are never passed to the test.
            if (holder != null && which.test(holder)) player.closeInventory();
        }
    }
}
