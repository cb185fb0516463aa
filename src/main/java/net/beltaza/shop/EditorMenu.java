/*
 * Common base for the editor menus: it holds the plugin and its ShopEditor, and provides the
 * shared helpers the concrete menus call while drawing and handling clicks. Drawing writes through
 * put, which ignores out-of-range slots. decorate and target build the item stacks shown, and
 * allowed and usableClick are the gates each onClick checks before acting.
 */
package net.beltaza.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.shop.lib.gui.Menu;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Gemeinsame Werkzeuge der Editor-Menues. Jede Aktion geht erst durch
 * die Rechte-Pruefung.
 */
abstract class EditorMenu extends Menu {

    protected final ShopPlugin plugin;
    protected final ShopEditor editor;

    protected EditorMenu(final Player viewer, final ShopPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.editor = plugin.editor();
    }

    /**
     * Slots outside the inventory are skipped rather than raising an error, and a null item clears
     * the slot. Anything else is stored as the displayOnly form of the item.
     */
    protected void put(final int slot, final ItemStack item) {
        final Inventory inventory = getInventory();
        if (slot >= 0 && slot < inventory.getSize()) {
            inventory.setItem(slot, item == null ? null : displayOnly(item));
        }
    }

    /**
     * Refusal has side effects: a no-permission message plus a close handed to spaeter. Callers
     * therefore only need to return when this is false.
     */
    protected boolean allowed() {
        if (viewer.hasPermission(plugin.adminPermission())) {
            return true;
        }
        plugin.tell(viewer, "no-permission");
        spaeter(viewer::closeInventory);
        return false;
    }

    /**
     * Only plain left, right, shift and double clicks pass. Number-key, drop, middle and other
     * click types are ignored by every editor onClick.
     */
    protected static boolean usableClick(final InventoryClickEvent event) {
        final ClickType click = event.getClick();
        return click == ClickType.LEFT || click == ClickType.RIGHT
                || click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
                || click == ClickType.DOUBLE_CLICK;
    }

    /**
     * Kopie des Symbols mit angehaengten Editor-Zeilen; ausgewaehlte
     * Eintraege glaenzen.
     */
    protected static ItemStack decorate(final ItemStack base, final List<String> lore,
                                        final Map<String, String> values, final boolean selected) {
        // The icon is cloned so the catalog's own stack never gains the editor lore or glint.
        final ItemStack item = base.clone();
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // Existing lore is kept, and the editor lines are appended after their placeholders are
        // filled from values.
        final List<String> all = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        all.addAll(Text.lore(Text.apply(lore, values)));
        meta.setLore(all);
        if (selected) {
            // A hidden enchantment gives the selected entry a glint without showing an enchantment
            // line.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Grünes Schild für ein mögliches Ablagefeld. */
    protected ItemStack target() {
        final ItemStack item = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.item(editor.text("target-name", "&#71F521\u25B6 Put it here")));
            item.setItemMeta(meta);
        }
        return item;
    }
}
