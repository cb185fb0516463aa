/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.potion.PotionEffect;

/** The meta of potions and tipped arrows: custom effects. */
public interface PotionMeta extends ItemMeta {
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
    boolean hasCustomEffects();
    List<PotionEffect> getCustomEffects();
    @Override PotionMeta clone();
}
