/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory;

/** Something that owns an inventory (a menu, a player). */
public interface InventoryHolder {
    Inventory getInventory();
}
