/*
 * Reads an item description from a config section once and turns it into a fresh ItemStack on
 * every build, filling %key% placeholders into name and lore each time. A spec never changes after
 * it is read, so a menu can build the same entry many times with different values. Colour codes
 * are turned when the stack is built, not when the section is read.
 */
package net.beltaza.shop.lib.gui;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.shop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An item as a config section writes it: {@code material}, {@code name},
 * {@code lore}, {@code custom-model} and {@code glow}.
 */
public final class ItemSpec {

    private final Material material;
    private final String name;
    private final List<String> lore;
    private final int customModel;
    private final boolean glow;

    private ItemSpec(Material material, String name, List<String> lore, int customModel, boolean glow) {
        this.material = material;
        this.name = name;
        this.lore = lore;
        this.customModel = customModel;
        this.glow = glow;
    }

    /** Reads the section; an unknown or missing material is warned about and shows as a barrier. */
    public static ItemSpec from(ConfigurationSection section, String id, Logger log) {
        // A missing key reads as empty and skips matchMaterial, landing in the same barrier
        // fallback as a misspelt name.
        String raw = section.getString("material", "");
        Material material = raw.isEmpty() ? null : Material.matchMaterial(raw);
        if (material == null) {
            log.warning("Unknown material '" + raw + "' at " + section.getCurrentPath() + " (" + id
                    + ") - showing a barrier.");
            material = Material.BARRIER;
        }
        // List.copyOf gives an unmodifiable copy of the lore. Missing keys give an empty name, no
        // lore, no model data and no glow.
        return new ItemSpec(material, section.getString("name", ""), List.copyOf(section.getStringList("lore")),
                section.getInt("custom-model", 0), section.getBoolean("glow", false));
    }

    /** A new stack with the placeholders filled into name and lore. */
    public ItemStack build(Map<String, String> placeholders) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // A material without meta, such as air, comes back as a plain stack without name or lore.
        if (meta == null) return stack;
        // Placeholders are filled before colour codes are turned, so a value that carries '&'
        // codes is coloured too.
        if (!name.isEmpty()) meta.setDisplayName(Text.item(Text.apply(name, placeholders)));
        if (!lore.isEmpty()) meta.setLore(Text.lore(Text.apply(lore, placeholders)));
        // 0 stands for no custom model data, so a model of 0 can never be set.
        if (customModel != 0) meta.setCustomModelData(customModel);
        if (glow) {
            // A hidden enchantment gives the glint and nothing else.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        // getItemMeta hands out a copy, so the changes only reach the stack once the meta is set
        // back.
        stack.setItemMeta(meta);
        return stack;
    }

    /** A new stack without placeholders. */
    public ItemStack build() {
        return build(Map.of());
    }
}
