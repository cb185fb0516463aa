/* Stand-in for the Bukkit API (stubs/): only the materials and members this plugin uses. */
package org.bukkit;

import java.util.Locale;

/** Item and block types; extend the list below as needed (default: an item stacking to 64). */
public enum Material {
    AIR(64, false), WATER(64, false), STONE, DIRT, COBBLESTONE, OAK_LOG, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT,
    DIAMOND_SWORD(1), DIAMOND_PICKAXE(1), BOW(1), ARROW, BOOK, ENCHANTED_BOOK(1), PAPER, CHEST, ENDER_CHEST,
    TRIPWIRE_HOOK, COMMAND_BLOCK, BARRIER, NAME_TAG, EXPERIENCE_BOTTLE, PRISMARINE_SHARD, AMETHYST_SHARD,
    ENDER_PEARL(16), OAK_SIGN(16), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TIPPED_ARROW, FIREWORK_ROCKET,
    TOTEM_OF_UNDYING(1), GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE;

    private final int maxStack;
    private final boolean item;

    Material() { this(64, true); }
    Material(int maxStack) { this(maxStack, true); }
    Material(int maxStack, boolean item) { this.maxStack = maxStack; this.item = item; }

    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return item; }
    public int getMaxStackSize() { return maxStack; }

    /** By name in any case, with or without "minecraft:", spaces read as underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        // Trims both ends and removes no other characters, while Bukkit's matchMaterial keeps
        // outer spaces as underscores and strips non-word characters, so " stone" matches only
        // here.
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try { return valueOf(n); } catch (IllegalArgumentException unknown) { return null; }
    }
}
