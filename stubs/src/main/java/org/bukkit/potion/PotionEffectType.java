/* Stand-in for the Bukkit API (stubs/): only the effect types and members this plugin uses. */
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect. */
public abstract class PotionEffectType implements Keyed {
    /**
     * Only the four types declared below are registered in this stub, so getByKey gives null for
     * any other vanilla effect key, which Bukkit would resolve.
     */
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new HashMap<>();
    public static final PotionEffectType SPEED = vanilla("speed"), STRENGTH = vanilla("strength"),
        REGENERATION = vanilla("regeneration"), NIGHT_VISION = vanilla("night_vision");

    /** The effect type with this key, or null. */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    @Override public String toString() { return "PotionEffectType[" + getKey() + "]"; }

    private static PotionEffectType vanilla(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        PotionEffectType type = new PotionEffectType() {
            @Override public NamespacedKey getKey() { return key; }
        };
        BY_KEY.put(key, type);
        return type;
    }
}
