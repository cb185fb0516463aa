/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world: only dropping items. */
public interface World {
    Item dropItemNaturally(Location location, ItemStack item);
}
