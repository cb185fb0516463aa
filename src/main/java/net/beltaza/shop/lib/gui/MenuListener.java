/*
 * Listener that shields every Menu inventory: any click or drag in a view whose top inventory is
 * held by a Menu is cancelled, and clicks are then passed to that menu. Making the listener
 * records the plugin that menu tasks run under, and it must be registered for the events to
 * arrive.
 */
package net.beltaza.shop.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/** Keeps items in menus: every click and drag is cancelled, and clicks go to the menu. */
public final class MenuListener implements Listener {

    /** Serves the menus of this plugin; their delayed tasks run under it. */
    public MenuListener(Plugin plugin) {
        Menu.owner = plugin;
    }

    /** Cancels the click and hands it to the open menu. */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        // getInventory is the view's top inventory, so clicks in the player's own inventory below
        // a menu are cancelled too.
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Cancelled at LOW priority before the menu sees it, so handlers at later priorities
        // already see it cancelled.
        event.setCancelled(true);
        menu.onClick(event);
    }

    /** Cancels any drag over an open menu. */
    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }
}
