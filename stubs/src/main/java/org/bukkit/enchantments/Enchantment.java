/* Stand-in for the Bukkit API (stubs/): only the enchantments and members this plugin uses. */
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment; the vanilla ones below with their vanilla maximum levels. */
public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();
    public static final Enchantment SHARPNESS = vanilla("sharpness", 5), UNBREAKING = vanilla("unbreaking", 3),
        EFFICIENCY = vanilla("efficiency", 5), FORTUNE = vanilla("fortune", 3), MENDING = vanilla("mending", 1),
        PROTECTION = vanilla("protection", 4), FIRE_ASPECT = vanilla("fire_aspect", 2), LOOTING = vanilla("looting", 3),
        SILK_TOUCH = vanilla("silk_touch", 1), POWER = vanilla("power", 5);

    public abstract int getMaxLevel();

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    @Override public String toString() { return "Enchantment[" + getKey() + "]"; }

    private static Enchantment vanilla(String key, int max) {
        Enchantment e = new Vanilla(NamespacedKey.minecraft(key), max);
        BY_KEY.put(e.getKey(), e);
        return e;
    }

    private static final class Vanilla extends Enchantment {
        private final NamespacedKey key;
        private final int max;
        Vanilla(NamespacedKey key, int max) { this.key = key; this.max = max; }
        @Override public NamespacedKey getKey() { return key; }
        @Override public int getMaxLevel() { return max; }
    }
}
