/* Stand-in server (stubs/): inventories, the player's inventory and open views, and how the host prints items. */
package net.beltaza.shop.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** A chest-like inventory; getItem hands out the stored stack, setItem stores a copy. */
class HostInventory implements Inventory {
    final InventoryHolder holder;
    final String title;
    final ItemStack[] items;

    HostInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }
    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }
    @Override public ItemStack[] getStorageContents() { return getContents(); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** Fills similar stacks that are not full first, then empty slots. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            // A null item is skipped here, whereas Bukkit's addItem throws on one.
            if (item == null || item.getType().isAir()) continue;
            int rest = item.getAmount(), max = Math.max(1, Math.min(64, item.getMaxStackSize()));
            for (int s = 0; s < items.length && rest > 0; s++) {
                ItemStack have = items[s];
                if (have != null && have.getAmount() < max && have.isSimilar(item)) {
                    int put = Math.min(rest, max - have.getAmount());
                    have.setAmount(have.getAmount() + put);
                    rest -= put;
                }
            }
            for (int s = 0; s < items.length && rest > 0; s++) {
                if (items[s] != null) continue;
                items[s] = item.clone();
                items[s].setAmount(Math.min(rest, max));
                rest -= items[s].getAmount();
            }
            if (rest > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(rest);
                left.put(i, leftover);
            }
        }
        return left;
    }

    /** A player's inventory: 36 storage slots, the main hand is hotbar slot 0. */
    static final class Player extends HostInventory implements PlayerInventory {
        /**
         * Only the 36 storage slots, with the main hand fixed at slot 0; Bukkit's player inventory
         * has 41 slots, including armor and off hand, and its main hand follows the selected
         * hotbar slot.
         */
        Player(InventoryHolder holder) { super(holder, 36, "Inventory"); }

        @Override public ItemStack getItemInMainHand() { return items[0] == null ? new ItemStack(Material.AIR) : items[0]; }
    }

    /** An open view: a top inventory above the player's own. */
    record View(Inventory top, Inventory bottom, HumanEntity player, String title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }
    }

    /** One line per filled slot: {@code   slot N: MATERIAL xAMOUNT "name" [lore | lore] {ENCHANT level}}. */
    static List<String> lines(Inventory inventory) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) out.add("  slot " + i + ": " + describe(item));
        }
        return out;
    }

    static String describe(ItemStack item) {
        StringBuilder b = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return b.toString();
        if (meta.hasDisplayName()) b.append(" \"").append(StandInServer.strip(meta.getDisplayName())).append('"');
        if (meta.getLore() != null && !meta.getLore().isEmpty()) {
            b.append(" [").append(StandInServer.strip(String.join(" | ", meta.getLore()))).append(']');
        }
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>(item.getEnchantments());
        if (meta instanceof EnchantmentStorageMeta book) enchants.putAll(book.getStoredEnchants());
        if (!enchants.isEmpty()) {
            List<String> parts = new ArrayList<>();
            enchants.forEach((e, level) -> parts.add(e.getKey().getKey().toUpperCase(Locale.ROOT) + " " + level));
            b.append(" {").append(String.join(", ", parts)).append('}');
        }
        return b.toString();
    }

    /** Material and display name, as "received" lines print them. */
    static String label(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType().name() + (meta != null && meta.hasDisplayName() ? " \"" + StandInServer.strip(meta.getDisplayName()) + '"' : "");
    }
}
