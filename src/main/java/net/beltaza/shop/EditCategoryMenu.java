/*
 * Shows one page of a category's entries for editing: one click lifts an entry and a later click
 * on a free goods slot or another entry moves it there, shift-click removes it after a second
 * confirming shift-click, and right-click asks for a price. draw rebuilds the whole inventory from
 * the catalog on every refresh, using the state fields page, selected, armedRemove/armedUntil and
 * the fallback arrow slots. onClick changes that state and then calls refresh. Changes to the
 * catalog go through editor.moveGood and editor.remove, which return null on success or a message
 * key that is passed to editor.refuse.
 */
package net.beltaza.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.shop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Inhalt einer Kategorie, Seite fuer Seite: Gegenstand anheben und in
 * einem freien Warenfeld wieder absetzen.
 *
 * Shiftklick entfernt einen Eintrag (zweimal innerhalb von fuenf
 * Sekunden), Rechtsklick fragt nach dem Preis.
 */
final class EditCategoryMenu extends EditorMenu {

    /**
     * Only the id is kept. Every method looks the category up again in the catalog, so a category
     * deleted while the menu is open shows up as null rather than as stale data.
     */
    private final String categoryId;
    /**
     * rows is fixed when the menu is built (3 if the category was missing then) and rows() returns
     * this value, so later layout edits do not resize an open menu.
     */
    private final int rows;
    /* Welche Seite gerade zu sehen ist. */
    private int page;

    /* Id des angehobenen Gegenstands, null wenn keiner. */
    private String selected;

    /* Entfernen muss vor armedUntil fuer denselben Eintrag wiederholt werden. */
    private String armedRemove;
    /**
     * A System.currentTimeMillis deadline. remove sets it to now plus ShopEditor.CONFIRM_MILLIS,
     * and both draw and remove treat the arming as valid only while now is below it.
     */
    private long armedUntil;

    /* Ersatzfelder zum Blaettern, wenn das Layout keine Pfeile hat; -1 wenn keins. */
    private int fallbackPrevious = -1;
    /**
     * Both fields are reset and recomputed on every draw by fallbackSlots. onClick compares
     * clicked slots against the values from the most recent draw.
     */
    private int fallbackNext = -1;

    EditCategoryMenu(final Player viewer, final ShopPlugin plugin, final String categoryId,
                     final int page) {
        super(viewer, plugin);
        this.categoryId = categoryId;
        final ShopCategory category = plugin.catalog().category(categoryId);
        // A page number passed in from outside (for example the one saved by the price prompt) is
        // clamped here, and a missing category falls back to page 0.
        this.page = category == null ? 0 : category.clampPage(page);
        this.rows = category == null ? 3 : category.menu().rows();
    }

    @Override
    protected String title() {
        final ShopCategory category = plugin.catalog().category(categoryId);
        // The page is stored 0-based and shown 1-based: page 0 of a three-page category renders as
        // 1/3. If the category is missing, the id stands in for the label and the page count is
        // shown as 1.
        return Text.apply(editor.text("title-category",
                        "\u25B6 Edit | %category% (%page%/%max_page%)"),
                Map.of("category", category == null ? categoryId : category.label(),
                        "id", categoryId,
                        "page", String.valueOf(page + 1),
                        "max_page",
                        String.valueOf(category == null ? 1 : category.pageCount())));
    }

    @Override
    protected int rows() {
        return rows;
    }

    @Override
    protected void draw() {
        // Clearing first removes target markers, arrows and items left at old positions by the
        // previous draw.
        getInventory().clear();
        final ShopCategory category = plugin.catalog().category(categoryId);
        if (category == null) {
            return;
        }
        // The page is clamped again because removals can shrink the page count. For example,
        // deleting the only entry on the last page would otherwise leave page pointing past the
        // end.
        page = category.clampPage(page);
        category.menu().render(getInventory(), Map.of("category", category.label(),
                "page", String.valueOf(page + 1),
                "max_page", String.valueOf(category.pageCount())));
        category.menu().paging(getInventory(), page, category.pageCount());
        // The fallback arrows are placed before the goods and target markers, because the target
        // loop below reads fallbackPrevious and fallbackNext to keep markers off the arrows.
        fallbackSlots(category);

        // now is read once, so every entry is judged against the same instant when deciding
        // whether its removal is still armed.
        final long now = System.currentTimeMillis();
        final Catalog.Defaults defaults = plugin.catalog().defaults();
        final Map<Integer, ShopEntry> placed = category.placed(page);
        for (final Map.Entry<Integer, ShopEntry> entry : placed.entrySet()) {
            final ShopEntry good = entry.getValue();
            // Selection is compared by id, not slot. An entry lifted on one page therefore stays
            // lifted while paging, and move can then drop it onto a slot of the page now shown.
            final boolean isSelected = good.id().equals(selected);
            final List<String> lore = new ArrayList<>(editor.lines("goods-lore"));
            if (isSelected) {
                lore.addAll(editor.lines("selected-lore"));
            }
            if (good.id().equals(armedRemove) && now < armedUntil) {
                lore.addAll(editor.lines("remove-lore"));
            }
            // price_full is the base price formatted by the catalog defaults for the entry's
            // currency, filled into the editor lore placeholders.
            put(entry.getKey(), decorate(good.icon(), lore, Map.of(
                            "id", good.id(),
                            "item", good.label(),
                            "price_full", defaults.amount(good.currency(), good.basePrice())),
                    isSelected));
        }

        /* Moegliche Ablageorte, solange etwas angehoben ist: freie Warenfelder
           dieser Seite. */
        if (selected != null) {
            // Markers go only on goods slots of this page that hold no entry, carry no layout
            // action and are not a fallback arrow. These are the same empty goods slots on which
            // onClick accepts a drop.
            for (final int slot : category.goodsSlots()) {
                if (placed.containsKey(slot) || category.menu().actionAt(slot) != null
                        || slot == fallbackPrevious || slot == fallbackNext) {
                    continue;
                }
                put(slot, target());
            }
        }
    }

    /* Pfeile in der letzten Zeile, falls das Layout keine Blaetter-Aktionen hat. */
    private void fallbackSlots(final ShopCategory category) {
        fallbackPrevious = -1;
        fallbackNext = -1;
        if (category.pageCount() <= 1) {
            return;
        }
        // First slot index of the bottom row. With 3 rows this is 18, so the fallback arrows land
        // on 21 and 23.
        final int lastRow = (rows - 1) * 9;
        // The previous arrow appears only when the layout has no "previous" action, there is an
        // earlier page and the slot is frei. The next arrow follows the same rules for the last
        // page. With a single page neither is placed.
        if (category.menu().slotsOfAction("previous").isEmpty() && page > 0
                && frei(category, lastRow + 3)) {
            fallbackPrevious = lastRow + 3;
            put(fallbackPrevious, arrow("&#FF2121\u00AB " + page));
        }
        if (category.menu().slotsOfAction("next").isEmpty()
                && page < category.pageCount() - 1 && frei(category, lastRow + 5)) {
            fallbackNext = lastRow + 5;
            put(fallbackNext, arrow("&#71F521" + (page + 2) + " \u00BB"));
        }
    }

    /**
     * A slot counts here only if it has no layout action, no entry on the current page and is not
     * a goods slot at all. An arrow therefore never occupies a place an entry could be moved to.
     */
    private boolean frei(final ShopCategory category, final int slot) {
        return category.menu().actionAt(slot) == null
                && category.entryAt(page, slot) == null
                && !category.goodsSlots().contains(slot);
    }

    private static ItemStack arrow(final String name) {
        final ItemStack item = new ItemStack(Material.ARROW);
        final ItemMeta meta = item.getItemMeta();
        // Without item meta the arrow is returned unnamed.
        if (meta != null) {
            meta.setDisplayName(Text.item(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    protected void onClick(final InventoryClickEvent event) {
        // The checks run in this order: top inventory, accepted click type, permission. allowed()
        // already tells the player and closes the menu on refusal, so this method only returns.
        if (!clickedTopInventory(event) || !usableClick(event) || !allowed()) {
            return;
        }
        final ShopCategory category = plugin.catalog().category(categoryId);
        // The category was deleted since the last draw, so the player is sent back to the main
        // editor menu.
        if (category == null) {
            editor.refuse(viewer, "editor-gone", Map.of());
            spaeter(() -> new EditMainMenu(viewer, plugin).open());
            return;
        }
        final int slot = event.getSlot();
        // The fallback arrows are checked before layout actions because their slots carry no
        // action in the layout.
        if (slot == fallbackPrevious) {
            turn(category, page - 1);
            return;
        }
        if (slot == fallbackNext) {
            turn(category, page + 1);
            return;
        }
        final String action = category.menu().actionAt(slot);
        if (action != null) {
            switch (action) {
                case "close" -> spaeter(viewer::closeInventory);
                case "back" -> {
                    plugin.sound(viewer, "click");
                    spaeter(() -> new EditMainMenu(viewer, plugin).open());
                }
                case "previous" -> turn(category, page - 1);
                case "next" -> turn(category, page + 1);
                default -> {
                }
            }
            return;
        }

        // A click on an empty slot only matters with something lifted, and only on a goods slot;
        // anything else is ignored.
        final ShopEntry good = category.entryAt(page, slot);
        if (good == null) {
            if (selected != null && category.goodsSlots().contains(slot)) {
                move(slot);
            }
            return;
        }
        // isShiftClick is true for both shift-left and shift-right, so shift-right removes rather
        // than asking for a price.
        if (event.isShiftClick()) {
            remove(category, good);
        } else if (event.isRightClick()) {
            // The id and current page are copied into locals for the lambda, so the price prompt
            // can reopen this same page later even if the page field changes first.
            final String id = good.id();
            final int openPage = page;
            spaeter(() -> {
                viewer.closeInventory();
                editor.askPrice(viewer, categoryId, id, openPage);
            });
        } else if (selected == null) {
            /* Ein Klick hebt ihn an, ein zweiter legt ihn ab. */
            selected = good.id();
            // Nothing was lifted, so this entry becomes the lifted one and the redraw adds the
            // selection lore and glint.
            plugin.sound(viewer, "click");
            refresh();
        } else if (selected.equals(good.id())) {
            selected = null;
            plugin.sound(viewer, "click");
            refresh();
        } else {
            /* Auf einen anderen Gegenstand: dorthin verschieben. */
            move(slot);
        }
    }

    /* Setzt den angehobenen Eintrag auf das angeklickte Feld der gerade
       angezeigten Seite. */
    private void move(final int slot) {
        // The selection is cleared before the move is attempted, so nothing stays lifted even when
        // moveGood refuses.
        final String goodId = selected;
        selected = null;
        final String problem = editor.moveGood(categoryId, goodId, page, slot);
        if (problem != null) {
            editor.refuse(viewer, problem, Map.of());
        } else {
            // The label is looked up again after the move, falling back to the raw id if the entry
            // can no longer be found.
            final ShopCategory category = plugin.catalog().category(categoryId);
            final ShopEntry good = category == null ? null : category.entry(goodId);
            plugin.tell(viewer, "editor-moved",
                    Map.of("item", good == null ? goodId : good.label()));
            plugin.sound(viewer, "click");
        }
        refresh();
    }

    private void remove(final ShopCategory category, final ShopEntry good) {
        final long now = System.currentTimeMillis();
        // A second shift-click on the same entry before armedUntil removes it. A click on a
        // different entry, or one after the deadline, only re-arms.
        if (good.id().equals(armedRemove) && now < armedUntil) {
            // Disarming first means the confirmed removal cannot fire again. The selection is
            // dropped when it pointed at the removed entry, so no vanished id stays lifted.
            armedRemove = null;
            if (good.id().equals(selected)) {
                selected = null;
            }
            final String problem = editor.remove(categoryId, good.id());
            if (problem != null) {
                editor.refuse(viewer, problem, Map.of());
            } else {
                plugin.tell(viewer, "editor-removed", Map.of("item", good.label(),
                        "category", category.label()));
                plugin.sound(viewer, "click");
            }
            refresh();
            return;
        }
        // Only one entry can be armed at a time; arming another replaces it and restarts the
        // deadline.
        armedRemove = good.id();
        armedUntil = now + ShopEditor.CONFIRM_MILLIS;
        plugin.tell(viewer, "editor-confirm-remove", Map.of("item", good.label()));
        plugin.sound(viewer, "denied");
        refresh();
    }

    private void turn(final ShopCategory category, final int to) {
        // Clamping turns out-of-range requests into no-ops. For example, "previous" on page 0
        // clamps back to 0, so there is no sound and no redraw.
        final int wanted = category.clampPage(to);
        if (wanted == page) {
            return;
        }
        page = wanted;
        plugin.sound(viewer, "click");
        refresh();
    }
}
