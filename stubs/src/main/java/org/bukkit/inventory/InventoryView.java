/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the top inventory above their own. Raw slots count the top first. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();

    default int countSlots() { return getTopInventory().getSize() + getBottomInventory().getSize(); }

    /** The inventory a raw slot is in, null outside the view. */
    default Inventory getInventory(int rawSlot) {
        // Any slot outside the view gives null in this stub, whereas Bukkit throws for slots other
        // than -1 and -999.
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** A raw slot as a slot of its own inventory (player rows first, hotbar last in the view). */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int i = rawSlot - top;
        return i < 27 ? i + 9 : i - 27;
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }
}
