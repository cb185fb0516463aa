/*
 * Shows the player-facing main shop menu: the layout is rendered and each category icon is placed
 * at its slot. Categories the viewer may not use are left empty when hideLockedCategories is on,
 * and shown otherwise. A click on the close action closes the menu, a locked category is refused
 * with a message and sound, and a category with a command closes the menu and runs that command as
 * the player. Any other category opens CategoryMenu at page 0.
 */
package net.beltaza.shop;

import java.util.Map;

import net.beltaza.shop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Hauptmenü des Shops.
 */
final class MainMenu extends ShopMenu {

    MainMenu(final Player viewer, final ShopPlugin plugin) {
        super(viewer, plugin);
    }

    @Override
    protected String title() {
        return plugin.catalog().mainMenu().title();
    }

    @Override
    protected int rows() {
        return plugin.catalog().mainMenu().rows();
    }

    @Override
    protected void draw() {
        final Catalog catalog = plugin.catalog();
        catalog.mainMenu().render(getInventory(), Map.of());
        for (final Map.Entry<Integer, ShopCategory> entry : catalog.mainSlots().entrySet()) {
            final ShopCategory category = entry.getValue();
            // A locked category is only hidden when hiding is switched on; in that case its slot
            // gets null instead of the icon.
            if (!category.allowed(viewer) && plugin.hideLockedCategories()) {
                put(entry.getKey(), null);
            } else {
                /* Gesperrte bleiben sichtbar, wenn sie nicht versteckt werden sollen. */
                put(entry.getKey(), category.icon());
            }
        }
    }

    @Override
    protected void onClick(final InventoryClickEvent event) {
        // Unlike the editor menus, there is no click-type or permission filter here, only the
        // top-inventory check.
        if (!clickedTopInventory(event)) {
            return;
        }
        final Catalog catalog = plugin.catalog();
        final ShopCategory category = catalog.mainSlots().get(event.getSlot());
        if (category == null) {
            if ("close".equals(catalog.mainMenu().actionAt(event.getSlot()))) {
                spaeter(viewer::closeInventory);
            }
            return;
        }
        // Locked categories can still be visible and clicked, so access is checked again on click.
        if (!category.allowed(viewer)) {
            plugin.tell(viewer, "category-locked", Map.of("category", category.label()));
            plugin.sound(viewer, "denied");
            return;
        }
        plugin.sound(viewer, "click");

        if (!category.command().isEmpty()) {
            /* Eine Kategorie mit Befehl: Fenster schliessen und den Befehl
               als Spieler ausfuehren. */
            final String command = Text.apply(category.command(), Map.of("player", viewer.getName()));
            // The %player% placeholder was already filled with the viewer's name before this
            // lambda, and the command is dispatched with the viewer as sender after the inventory
            // closes.
            spaeter(() -> {
                viewer.closeInventory();
                Bukkit.dispatchCommand(viewer, command);
            });
            return;
        }

        spaeter(() -> new CategoryMenu(viewer, plugin, category.id(), 0).open());
    }
}
