/*
 * Edits the shop's main menu: categories are drawn at their slots with editor lore, right-click
 * lifts one, and the next click drops it on a free slot or onto another category through
 * editor.moveCategory. Left-click opens the category's content in EditCategoryMenu at page 0, and
 * shift-click closes the menu and hands removal to editor.askRemoveCategory. The only state is
 * selectedSlot. draw rebuilds everything from the catalog and clears selectedSlot when its
 * category is gone, and onClick changes selectedSlot and calls refresh.
 */
package net.beltaza.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Hauptmenue des Editors: eine Kategorie mit Rechtsklick anheben und auf
 * einem freien Feld oder einer anderen Kategorie ablegen, mit Linksklick
 * ihren Inhalt oeffnen, mit Shiftklick entfernen.
 */
final class EditMainMenu extends EditorMenu {

    /**
     * Fixed at construction from the main menu layout, so layout changes made later do not resize
     * this open menu.
     */
    private final int rows;
    /* Der angehobene Slot, -1 wenn keiner. */
    private int selectedSlot = -1;

    EditMainMenu(final Player viewer, final ShopPlugin plugin) {
        super(viewer, plugin);
        this.rows = plugin.catalog().mainMenu().rows();
    }

    @Override
    protected String title() {
        return editor.text("title-main", "\u25B6 Shop | Editor");
    }

    @Override
    protected int rows() {
        return rows;
    }

    @Override
    protected void draw() {
        getInventory().clear();
        final Catalog catalog = plugin.catalog();
        catalog.mainMenu().render(getInventory(), Map.of());

        /* Steht auf dem angehobenen Slot keine Kategorie mehr, ist nichts
           mehr angehoben. */
        if (selectedSlot >= 0 && catalog.mainSlots().get(selectedSlot) == null) {
            // Another edit can empty the lifted slot between draws; resetting here keeps
            // selectedSlot pointing only at a real category.
            selectedSlot = -1;
        }

        for (final Map.Entry<Integer, ShopCategory> entry : catalog.mainSlots().entrySet()) {
            final ShopCategory category = entry.getValue();
            // Unlike the category editor, selection is tracked by slot, since categories are moved
            // by slot and layout symbol.
            final boolean isSelected = entry.getKey() == selectedSlot;
            final List<String> lore = new ArrayList<>(editor.lines("category-lore"));
            if (isSelected) {
                lore.addAll(editor.lines("selected-lore"));
            }
            put(entry.getKey(), decorate(category.icon(), lore, Map.of(
                            "id", category.id(),
                            "category", category.label(),
                            "goods", String.valueOf(category.size())),
                    isSelected));
        }

        /* Mögliche Ablageorte, solange etwas angehoben ist. */
        if (selectedSlot >= 0) {
            // Every inventory slot is tested, and only those passing isFree get a target marker.
            for (int slot = 0; slot < getInventory().getSize(); slot++) {
                if (isFree(catalog, slot)) {
                    put(slot, target());
                }
            }
        }
    }

    /* Frei heisst: kein Kategoriefeld und im Layout nur das Fuellzeichen. */
    static boolean isFree(final Catalog catalog, final int slot) {
        // Shared by draw and onClick, so the slots showing a marker are exactly the empty slots
        // that accept a drop.
        return !catalog.mainSlots().containsKey(slot)
                && catalog.mainMenu().layout().symbolAt(slot) == catalog.mainMenu().fillerSymbol();
    }

    @Override
    protected void onClick(final InventoryClickEvent event) {
        if (!clickedTopInventory(event) || !usableClick(event) || !allowed()) {
            return;
        }
        final Catalog catalog = plugin.catalog();
        final int slot = event.getSlot();
        final ShopCategory category = catalog.mainSlots().get(slot);

        /* Shiftklick entfernt die Kategorie, mit Nachfrage. */
        if (category != null && event.isShiftClick()) {
            // Shift-click removal is checked before any lifted state, so it works even while
            // another category is lifted.
            final String id = category.id();
            spaeter(() -> {
                viewer.closeInventory();
                editor.askRemoveCategory(viewer, id);
            });
            return;
        }

        if (selectedSlot >= 0) {
            if (slot == selectedSlot) {
                /* Zweiter Klick auf dieselbe Stelle nimmt das Anheben zurueck. */
                selectedSlot = -1;
                plugin.sound(viewer, "click");
                refresh();
                return;
            }
            // Clicks on layout decorations or action slots are ignored while something is lifted,
            // and the selection stays.
            if (category == null && !isFree(catalog, slot)) {
                return; // nur auf Kategorien oder freien Feldern ablegen
            }
            place(catalog, slot, category);
            return;
        }

        // With nothing lifted, a slot without a category only reacts to the "close" action.
        if (category == null) {
            if ("close".equals(catalog.mainMenu().actionAt(slot))) {
                spaeter(viewer::closeInventory);
            }
            return;
        }

        if (event.isRightClick()) {
            selectedSlot = slot;
            plugin.sound(viewer, "click");
            refresh();
            return;
        }

        // Categories that run a command are refused here and cannot be opened for editing.
        if (!category.command().isEmpty()) {
            /* Eine Kategorie mit Befehl hat hier keinen Inhalt zum Bearbeiten. */
            editor.refuse(viewer, "editor-doorway", Map.of("category", category.label()));
            return;
        }

        plugin.sound(viewer, "click");
        final String id = category.id();
        spaeter(() -> new EditCategoryMenu(viewer, plugin, id, 0).open());
    }

    private void place(final Catalog catalog, final int slot, final ShopCategory occupant) {
        // The lifted category is looked up again. If it vanished, the selection is simply dropped
        // and the menu redrawn.
        final ShopCategory lifted = catalog.mainSlots().get(selectedSlot);
        final int from = selectedSlot;
        selectedSlot = -1;
        if (lifted == null) {
            refresh();
            return;
        }
        // Dropping onto another category passes that category's symbol, and dropping onto an empty
        // slot passes the layout's filler symbol. Either goes to moveCategory together with the
        // source slot, the lifted symbol and the target slot.
        final char fillsWith = occupant != null ? occupant.symbol() : catalog.mainMenu().fillerSymbol();
        final String problem = editor.moveCategory(from, lifted.symbol(), slot, fillsWith);
        if (problem != null) {
            editor.refuse(viewer, problem, Map.of());
        } else {
            plugin.tell(viewer, "editor-category-moved", Map.of("category", lifted.label()));
            plugin.sound(viewer, "click");
        }
        refresh();
    }
}
