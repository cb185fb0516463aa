/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory;

import java.util.HashMap;

/** A container of item slots (the host implements it). */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Leftovers that did not fit, keyed by the argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    void clear();
    InventoryHolder getHolder();
}
