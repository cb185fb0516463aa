/* Stand-in for the Bukkit API (stubs/): only the registries and members this plugin calls. */
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** Lookup of keyed game objects. */
public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;
    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;

    /** The object with this key, or null (also for a null key). */
    T get(NamespacedKey key);
}
