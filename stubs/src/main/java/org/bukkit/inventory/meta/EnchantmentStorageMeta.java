/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

/** The meta of an enchanted book: enchantments stored for an anvil. */
public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();
    Map<Enchantment, Integer> getStoredEnchants();
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    boolean removeStoredEnchant(Enchantment ench);
    @Override EnchantmentStorageMeta clone();
}
