/*
 * Common base for the shop GUI views, giving subclasses the plugin and a put helper that writes
 * one item into this menu's inventory.
 */
package net.beltaza.shop;

import net.beltaza.shop.lib.gui.Menu;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Shared base for the GUI views. */
abstract class ShopMenu extends Menu {

    protected final ShopPlugin plugin;

    protected ShopMenu(Player player, ShopPlugin plugin) {
        super(player);
        this.plugin = plugin;
    }

    protected void put(int slot, ItemStack item) {
        Inventory inventory = getInventory();
        // Slots outside the inventory, including negative ones, are skipped silently.
        if (slot >= 0 && slot < inventory.getSize()) {
            inventory.setItem(slot, item);
        }
    }
}
