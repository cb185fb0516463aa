/*
 * Parses a menu definition into a grid of symbols plus the items those symbols stand for. It then
 * renders the grid into an inventory and maps clicked slots back to action names. A slot's item is
 * always found through the symbol the layout shows there, so rendering, action lookup and paging
 * all go through symbolAt and the per-symbol index. load does all the checking and warns about bad
 * rows or items; after that the object does not change and can serve any number of inventories.
 */
package net.beltaza.shop.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/**
 * A menu as a config section writes it: {@code menu.title},
 * {@code menu.filler-symbol}, {@code menu.layout} (rows of 9 symbols) and
 * {@code items.<id>} with a {@code symbol}, an optional {@code action} and the
 * {@link ItemSpec} keys.
 */
public final class MenuConfig {

    /** The layout grid: one symbol per slot. */
    public static final class Layout {

        /**
         * As load builds them: 1 to 6 rows, each exactly 9 chars long.
         */
        private final List<String> rows;
        private final char filler;

        private Layout(List<String> rows, char filler) {
            this.rows = rows;
            this.filler = filler;
        }

        /** The slots showing {@code symbol}, in slot order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            // Walks only the grid's own slots, e.g. 27 slots for three rows.
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) slots.add(slot);
            }
            return slots;
        }

        /** The symbol at a slot; the filler outside the grid. */
        public char symbolAt(int slot) {
            // Example with 3 rows: slot 30 gives row 3, past the last row, so the filler comes
            // back; slot 13 reads row 1, column 4.
            if (slot < 0 || slot / 9 >= rows.size()) return filler;
            return rows.get(slot / 9).charAt(slot % 9);
        }
    }

    /** One configured item: its symbol, its action (null for none) and how it looks. */
    private record Item(char symbol, String action, ItemSpec spec) {
    }

    private final String title;
    private final char filler;
    private final Layout layout;
    private final Map<String, Item> items;
    /**
     * Symbol to item, used for every slot lookup.
     */
    private final Map<Character, Item> bySymbol;

    private MenuConfig(String title, char filler, Layout layout, Map<String, Item> items) {
        this.title = title;
        this.filler = filler;
        this.layout = layout;
        this.items = items;
        this.bySymbol = new LinkedHashMap<>();
        // putIfAbsent keeps the first item per symbol in config order. A later item with the same
        // symbol is still reachable by id through item(id) but never fills a slot. Items without a
        // symbol all share the key char 0.
        for (Item item : items.values()) bySymbol.putIfAbsent(item.symbol(), item);
    }

    /**
     * Reads the menu under {@code section}; {@code layoutPath} names the layout list, and
     * title and filler symbol sit beside it. Rows are cut or padded to 9 symbols, at most
     * 6 rows are used, and a missing layout gives one row of filler.
     */
    public static MenuConfig load(ConfigurationSection section, String layoutPath, Logger log) {
        // Example: 'menu.layout' gives base 'menu.', so the title and filler come from
        // 'menu.title' and 'menu.filler-symbol'. A plain 'layout' gives base '' and reads them
        // from the section itself.
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        // The full path is used in warnings only; the root section has an empty path.
        String where = section.getCurrentPath().isEmpty() ? layoutPath : section.getCurrentPath() + "." + layoutPath;
        String fillerText = section.getString(base + "filler-symbol", "-");
        // Only the first char counts, and an empty string falls back to '-' like a missing key.
        char filler = fillerText.isEmpty() ? '-' : fillerText.charAt(0);

        List<String> rows = new ArrayList<>();
        for (String row : section.getStringList(layoutPath)) {
            if (row.length() != 9) {
                log.warning("Menu row '" + row + "' at " + where + " is not 9 symbols long - it is cut or padded.");
            }
            // Appending 9 fillers and cutting to 9 both pads and trims. With '-' as filler, 'AB'
            // becomes 'AB-------', and a 12-char row loses its last 3.
            String fixed = (row + String.valueOf(filler).repeat(9)).substring(0, 9);
            rows.add(fixed);
        }
        if (rows.size() > 6) {
            log.warning(where + " has " + rows.size() + " rows - only the first 6 are used.");
            // Copied, so the kept list no longer views the longer one.
            rows = new ArrayList<>(rows.subList(0, 6));
        }
        // An empty or missing layout still gives one row, which keeps rows() at least 1 and the
        // inventory size valid.
        if (rows.isEmpty()) rows.add(String.valueOf(filler).repeat(9));

        Map<String, Item> items = new LinkedHashMap<>();
        ConfigurationSection itemSection = section.getConfigurationSection("items");
        if (itemSection != null) {
            for (String id : itemSection.getKeys(false)) {
                ConfigurationSection item = itemSection.getConfigurationSection(id);
                // A key holding a plain value instead of a section is skipped without a warning.
                if (item == null) continue;
                String symbol = item.getString("symbol", "");
                if (symbol.isEmpty()) {
                    log.warning("Menu item " + item.getCurrentPath() + " has no `symbol:` - it is not shown.");
                }
                // An item without a symbol is still read and stored, so it stays reachable through
                // item(id).
                char sign = symbol.isEmpty() ? 0 : symbol.charAt(0);
                // The filler item has no action; any other item's action is its `action:`, else its id.
                String action = sign == filler ? null : item.getString("action", id);
                // ItemSpec.from reads the look from the same section and warns with this id about
                // a bad material.
                items.put(id, new Item(sign, action, ItemSpec.from(item, id, log)));
            }
        }
        // A missing title reads as empty.
        return new MenuConfig(section.getString(base + "title", ""), filler, new Layout(rows, filler), items);
    }

    /** The title, with its placeholders and colour codes as written. */
    public String title() {
        return title;
    }

    /** The number of layout rows, 1 to 6. */
    public int rows() {
        return layout.rows.size();
    }

    /** The layout grid. */
    public Layout layout() {
        return layout;
    }

    /** The symbol of empty cells. */
    public char fillerSymbol() {
        return filler;
    }

    /** Puts the item of each slot's symbol into the inventory, built with the placeholders. */
    public void render(Inventory inventory, Map<String, String> placeholders) {
        // Never writes past the smaller of the inventory and the layout; a 6-row inventory with a
        // 3-row layout keeps slots 27 and up untouched.
        int size = Math.min(inventory.getSize(), rows() * 9);
        for (int slot = 0; slot < size; slot++) {
            Item item = bySymbol.get(layout.symbolAt(slot));
            // A symbol with no item empties the slot, clearing whatever was there.
            inventory.setItem(slot, item == null ? null : item.spec().build(placeholders));
        }
    }

    /**
     * Shows the {@code previous} and {@code next} buttons only where there is a page to
     * go to; elsewhere their slots show the filler.
     */
    public void paging(Inventory inventory, int page, int pages) {
        // Runs after render and overwrites the buttons with the filler item. Example: page 0 of 3
        // hides only 'previous', and page 2 of 3 hides only 'next'. With one page, or pages 0,
        // both are hidden.
        if (page <= 0) fill(inventory, slotsOfAction("previous"));
        if (page >= pages - 1) fill(inventory, slotsOfAction("next"));
    }

    private void fill(Inventory inventory, List<Integer> slots) {
        // Looked up by symbol, so these slots match the layout's filler cells; without a filler
        // item they are emptied.
        Item filling = bySymbol.get(filler);
        for (int slot : slots) {
            // Slots past the end of the inventory are skipped.
            if (slot < inventory.getSize()) inventory.setItem(slot, filling == null ? null : filling.spec().build());
        }
    }

    /** The action of the item at a slot, or null. */
    public String actionAt(int slot) {
        // Outside the grid the filler's item answers, and load gives it a null action.
        Item item = bySymbol.get(layout.symbolAt(slot));
        return item == null ? null : item.action();
    }

    /** The slots whose item has this action. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        // Scans every grid slot, so an action shown in several cells returns all of them.
        for (int slot = 0; slot < rows() * 9; slot++) {
            if (action.equals(actionAt(slot))) slots.add(slot);
        }
        return slots;
    }

    /** The item with this id, or null. */
    public ItemSpec item(String id) {
        // Looked up by id, so this also reaches items that share or lack a symbol.
        Item item = items.get(id);
        return item == null ? null : item.spec();
    }
}
