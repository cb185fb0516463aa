/* Stand-in for the Bukkit API (stubs/): the item metas behind ItemMeta and its sub-interfaces. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.potion.PotionEffect;

/** The plain meta; the nested kinds add book, potion and rocket fields. Public only for {@link #forType}. */
public class ItemMetaBase implements ItemMeta {
    private String name;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer model;

    ItemMetaBase() {}

    /** A fresh, empty meta of the kind this material carries; null for air. */
    public static ItemMeta forType(Material type) {
        return switch (type) {
            case AIR -> null;
            case ENCHANTED_BOOK -> new Stored();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new Potion();
            case FIREWORK_ROCKET -> new Rocket();
            default -> new ItemMetaBase();
        };
    }

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public String getDisplayName() { return name; }
    @Override public void setDisplayName(String name) { this.name = name; }
    @Override public boolean hasLore() { return lore != null; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    @Override public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return put(enchants, ench, level, ignoreLevelRestriction);
    }
    @Override public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }
    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(Arrays.asList(itemFlags)); }
    @Override public void removeItemFlags(ItemFlag... itemFlags) { flags.removeAll(Arrays.asList(itemFlags)); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public boolean hasCustomModelData() { return model != null; }
    /**
     * A meta without custom model data gives 0 in this stub, unlike Bukkit, which throws
     * IllegalStateException and expects hasCustomModelData to be checked first.
     */
    @Override public int getCustomModelData() { return model == null ? 0 : model; }
    @Override public void setCustomModelData(Integer data) { model = data; }

    /** Sets a level; false when above the maximum without ignoring it, or when nothing changed. */
    static boolean put(Map<Enchantment, Integer> map, Enchantment ench, int level, boolean ignore) {
        if (!ignore && (level < 1 || level > ench.getMaxLevel())) return false;
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    @Override public ItemMetaBase clone() {
        try {
            ItemMetaBase c = (ItemMetaBase) super.clone();
            c.lore = getLore();
            c.enchants = getEnchants();
            c.flags = EnumSet.copyOf(flags);
            return c;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMetaBase m && m.getClass() == getClass() && Objects.equals(name, m.name)
            && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags)
            && Objects.equals(model, m.model);
    }
    @Override public int hashCode() { return Objects.hash(name, lore, enchants, flags, model); }

    /** The fields that are set, for toString. */
    Map<String, Object> fields() {
        Map<String, Object> f = new LinkedHashMap<>();
        if (name != null) f.put("name", name);
        if (lore != null) f.put("lore", lore);
        if (!enchants.isEmpty()) f.put("enchants", enchants);
        if (!flags.isEmpty()) f.put("flags", flags);
        if (model != null) f.put("custom-model", model);
        return f;
    }
    @Override public String toString() { return fields().toString(); }

    /** Enchanted book. */
    private static final class Stored extends ItemMetaBase implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();
        @Override public boolean hasStoredEnchants() { return !stored.isEmpty(); }
        @Override public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }
        @Override public boolean addStoredEnchant(Enchantment ench, int level, boolean ignore) { return put(stored, ench, level, ignore); }
        @Override public boolean removeStoredEnchant(Enchantment ench) { return stored.remove(ench) != null; }
        @Override public Stored clone() { Stored c = (Stored) super.clone(); c.stored = getStoredEnchants(); return c; }
        @Override public boolean equals(Object o) { return super.equals(o) && stored.equals(((Stored) o).stored); }
        @Override public int hashCode() { return 31 * super.hashCode() + stored.hashCode(); }
        @Override Map<String, Object> fields() { Map<String, Object> f = super.fields(); if (!stored.isEmpty()) f.put("stored", stored); return f; }
    }

    /** Potion, splash/lingering potion, tipped arrow. */
    private static final class Potion extends ItemMetaBase implements PotionMeta {
        private List<PotionEffect> effects = new ArrayList<>();
        @Override public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).getType() != effect.getType()) continue;
                if (!overwrite || effects.get(i).equals(effect)) return false;
                effects.set(i, effect);
                return true;
            }
            return effects.add(effect);
        }
        @Override public boolean hasCustomEffects() { return !effects.isEmpty(); }
        @Override public List<PotionEffect> getCustomEffects() { return new ArrayList<>(effects); }
        @Override public Potion clone() { Potion c = (Potion) super.clone(); c.effects = getCustomEffects(); return c; }
        @Override public boolean equals(Object o) { return super.equals(o) && effects.equals(((Potion) o).effects); }
        @Override public int hashCode() { return 31 * super.hashCode() + effects.hashCode(); }
        @Override Map<String, Object> fields() { Map<String, Object> f = super.fields(); if (!effects.isEmpty()) f.put("effects", effects); return f; }
    }

    /** Firework rocket. */
    private static final class Rocket extends ItemMetaBase implements FireworkMeta {
        private int power = 1;
        /**
         * Any power is stored as given in this stub, while Bukkit's setPower rejects a negative
         * power with IllegalArgumentException.
         */
        @Override public void setPower(int power) { this.power = power; }
        @Override public int getPower() { return power; }
        @Override public Rocket clone() { return (Rocket) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && power == ((Rocket) o).power; }
        @Override public int hashCode() { return 31 * super.hashCode() + power; }
        @Override Map<String, Object> fields() { Map<String, Object> f = super.fields(); if (power != 1) f.put("power", power); return f; }
    }
}
