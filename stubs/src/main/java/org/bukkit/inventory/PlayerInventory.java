/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory;

/** A player's inventory: 36 storage slots, 0-8 the hotbar, the main hand is slot 0. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
}
