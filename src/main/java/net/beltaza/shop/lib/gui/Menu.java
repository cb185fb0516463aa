/*
 * Base for one-player chest menus that are their own InventoryHolder, which is how the listener
 * tells that a click belongs to a menu. open builds the inventory, lets the subclass draw into it
 * and shows it; refresh redraws that same inventory in place. The static owner ties menus to the
 * plugin whose MenuListener was made, and spaeter depends on it.
 */
package net.beltaza.shop.lib.gui;

import net.beltaza.shop.lib.platform.Scheduler;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * A chest menu for one player. Subclasses say how it looks ({@link #title()},
 * {@link #rows()}, {@link #draw()}) and what a click does ({@link #onClick}).
 * Clicks reach it through the {@link MenuListener}, already cancelled.
 */
public abstract class Menu implements InventoryHolder {

    /** The plugin whose {@link MenuListener} serves the menus; set when the listener is made. */
    static volatile Plugin owner;

    /** The player the menu is shown to. */
    protected final Player viewer;
    /**
     * Null until open(), so refresh and getInventory have nothing to work on before the first
     * open.
     */
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** The title, with {@code &} colour codes. */
    protected abstract String title();

    /** The number of rows, 1 to 6. */
    protected abstract int rows();

    /** Fills the inventory. */
    protected abstract void draw();

    /** Handles a click anywhere in the view while this menu is open. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Builds a fresh inventory, draws it and opens it for the viewer. */
    public void open() {
        // rows() is clamped to 1..6, so 8 gives 54 slots and 0 gives 9; the title's '&' codes are
        // turned into section-sign codes.
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.chat(title()));
        // draw runs before the inventory is shown, so the viewer never sees it empty.
        draw();
        viewer.openInventory(inventory);
    }

    /** Clears the inventory and draws it again. */
    public void refresh() {
        // Clearing first removes items the new draw does not set again; the open view updates
        // without being reopened.
        inventory.clear();
        draw();
    }

    /** This menu's inventory, once {@link #open()} has built it. */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the click hit this menu rather than the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Compared by identity with this menu's own inventory, so a click in the player's
        // inventory below, or outside the window (null), gives false.
        return event.getClickedInventory() != null && event.getClickedInventory() == inventory;
    }

    /** A copy of the item for showing only: its attribute lines are hidden. */
    protected static ItemStack displayOnly(ItemStack item) {
        // Working on a clone keeps the flag off the caller's stack.
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    /** Runs the task on the next tick on the viewer's scheduler, outside the click event. */
    protected void spaeter(Runnable task) {
        // Uses owner, so a MenuListener must have been made first. Running later lets the task
        // open or close inventories after the click event has finished.
        Scheduler.atEntity(owner, viewer, task);
    }
}
