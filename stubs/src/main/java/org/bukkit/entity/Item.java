/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
