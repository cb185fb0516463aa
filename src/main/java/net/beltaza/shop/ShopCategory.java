/*
 * Builds one shop category from its configuration section and answers the menu code's lookups
 * about it. `from` reads the currency, label, symbol, layout, icon, command and click modes,
 * logging a warning and falling back where a value is missing or bad. It turns each goods block
 * into a `ShopEntry` and sorts the entries into pinned ones (keyed by page and slot) and floating
 * ones (in config order). `paginate` merges these into a list of per-page slot maps, which
 * `entryAt`, `placed`, `locate`, `pageCount` and `title` read afterwards. All fields are final and
 * are set once by the private constructor.
 */
package net.beltaza.shop;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.shop.lib.gui.ItemSpec;
import net.beltaza.shop.lib.gui.MenuConfig;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One shop category: an icon on the main menu, its own menu layout, the goods
 * it stocks and the currency that buys them.
 *
 * <p>A {@code goods:} entry with {@code slot: N} (and optionally {@code page:})
 * is pinned to that cell. Every other entry falls to the next free cell marked
 * with the goods symbol, in the layout's order, page after page.
 *
 * <p>A category with {@code command:} set is a <b>doorway</b>: it has no goods
 * to edit.
 */
public final class ShopCategory {

    /** Click mode that opens the buy menu instead of buying. */
    public static final int OPEN_BUY_MENU = -1;

    private final String id;
    private final String label;
    private final char symbol;
    private final String permission;
    private final Currency currency;
    private final ItemStack icon;
    private final MenuConfig menu;
    private final String command;
    /**
     * Every entry that parsed, in config order, including entries that later end up on no page
     * because their slot is out of range or they lost a slot clash.
     */
    private final Map<String, ShopEntry> byId;
    /** Per page: which cell each {@code goods:} entry holds. */
    private final List<Map<Integer, ShopEntry>> pages;
    /**
     * `OPEN_BUY_MENU` (-1), 0 for no action, or a number from 1 to 64, as produced by `clickMode`.
     */
    private final int leftClick;
    private final int rightClick;
    /**
     * Layout cells marked with the goods symbol, in layout order; floating entries are placed only
     * here.
     */
    private final List<Integer> goodsSlots;

    private ShopCategory(String id, String label, char symbol, String permission, Currency currency,
                         ItemStack icon, MenuConfig menu, String command, Map<String, ShopEntry> byId,
                         List<Map<Integer, ShopEntry>> pages, int leftClick, int rightClick,
                         List<Integer> goodsSlots) {
        this.id = id;
        this.label = label;
        this.symbol = symbol;
        this.permission = permission;
        this.currency = currency;
        this.icon = icon;
        this.menu = menu;
        this.command = command;
        this.byId = byId;
        this.pages = pages;
        this.leftClick = leftClick;
        this.rightClick = rightClick;
        // Stored as an unmodifiable copy so that `goodsSlots()` can hand it out directly.
        this.goodsSlots = List.copyOf(goodsSlots);
    }

    public static ShopCategory from(ConfigurationSection section, String id, Catalog.Defaults defaults,
                                    int defaultEntryAmount, int defaultLeftClick, int defaultRightClick,
                                    PriceMultiplier multiplier, Logger logger) {
        // Defaults to "money"; an unrecognised name also ends up as `MONEY`, after a warning.
        Currency currency = Currency.parse(section.getString("currency", "money"));
        if (currency == null) {
            logger.warning("Shop: unknown currency at " + section.getCurrentPath() + " - falling back to money.");
            currency = Currency.MONEY;
        }

        // Without a label, `pretty` derives one from the id, e.g. "iron_tools" becomes "Iron
        // tools".
        String label = section.getString("label", pretty(id));
        // No fallback letter: a category without `symbol:` must stay OFF the main menu.
        String rawSymbol = section.getString("symbol", "");
        char symbol = rawSymbol.isEmpty() ? 0 : rawSymbol.charAt(0);
        if (symbol == 0) {
            logger.warning("Shop: category '" + id + "' has no `symbol:` - it will not appear on the"
                    + " main menu. Add one and put the same letter in main-menu.menu.layout.");
        }
        MenuConfig menu = MenuConfig.load(section, "menu.layout", logger);
        // Only the first character counts ("gg" gives 'g'); a missing or empty value gives 'x'.
        char goodsSymbol = firstChar(section.getString("menu.goods-symbol", "x"), 'x');
        // <category> is the menu name, <id> the internal key
        Map<String, String> words = Map.of("category", label, "id", id);

        ItemStack icon = buildIcon(section, id, words, logger);

        // A non-empty command makes the category a doorway; the admin command and its tab
        // completion treat those as having nothing to edit.
        String command = section.getString("command", "");
        List<Integer> goodsSlots = menu.layout().slotsOf(goodsSymbol);
        Map<String, ShopEntry> byId = new LinkedHashMap<>();
        // Page number → (slot → entry) for entries that set their own `slot:`.
        Map<Integer, Map<Integer, ShopEntry>> claimed = new HashMap<>();
        List<ShopEntry> floating = new ArrayList<>();

        ConfigurationSection goods = section.getConfigurationSection("goods");
        if (goods != null) {
            for (String entryId : goods.getKeys(false)) {
                ConfigurationSection block = goods.getConfigurationSection(entryId);
                if (block == null) continue;
                ShopEntry entry = ShopEntry.from(block, entryId, currency, defaultEntryAmount, defaults, multiplier, logger);
                if (entry == null) continue;
                // Added before the slot checks, so `entry(id)` and `size()` still see entries that
                // end up hidden.
                byId.put(entryId, entry);

                if (entry.configuredSlot() >= 0) {
                    // The bound is the menu's cell count, e.g. 3 rows give 27 cells, so slot 27 is
                    // rejected. A pinned slot need not be a goods cell.
                    if (entry.configuredSlot() >= menu.rows() * 9) {
                        logger.warning("Shop: " + id + "/" + entryId + " sits on slot "
                                + entry.configuredSlot() + " but the menu only has " + menu.rows() * 9
                                + " slots - entry hidden.");
                        continue;
                    }
                    Map<Integer, ShopEntry> page = claimed.computeIfAbsent(entry.configuredPage(), p -> new HashMap<>());
                    // `put` replaces the earlier entry, so on a clash the one later in config
                    // order is the one shown.
                    ShopEntry rival = page.put(entry.configuredSlot(), entry);
                    if (rival != null) {
                        logger.warning("Shop: " + id + "/" + entryId + " and " + id + "/" + rival.id()
                                + " both claim slot " + entry.configuredSlot() + " on page "
                                + (entry.configuredPage() + 1) + " - only " + entryId + " is shown.");
                    }
                } else {
                    floating.add(entry);
                }
            }
        }

        List<Map<Integer, ShopEntry>> pages = paginate(id, goodsSymbol, goodsSlots, claimed, floating, logger);

        // A missing key yields null, and `clickMode` then uses the global default passed in.
        int left = clickMode(section.getString("left-click"), defaultLeftClick, section, logger);
        int right = clickMode(section.getString("right-click"), defaultRightClick, section, logger);

        return new ShopCategory(id, label, symbol, section.getString("permission", ""), currency,
                icon, menu, command, byId, pages, left, right, goodsSlots);
    }

    /**
     * Lay the floating goods out, one page of free cells at a time.
     * Fixed-slot entries keep their cell.
     */
    private static List<Map<Integer, ShopEntry>> paginate(String id, char goodsSymbol, List<Integer> goodsSlots,
                                                          Map<Integer, Map<Integer, ShopEntry>> claimed,
                                                          List<ShopEntry> floating, Logger logger) {
        List<Map<Integer, ShopEntry>> pages = new ArrayList<>();
        // A layout with no goods cells still gets one empty page, so `pageCount` is 1 and
        // `clampPage` has a page to clamp to.
        if (goodsSlots.isEmpty()) {
            if (!floating.isEmpty() || !claimed.isEmpty()) {
                logger.warning("Shop: category '" + id + "' has goods but no '" + goodsSymbol
                        + "' in its layout - nothing is shown. Put that character in `menu.layout:` where the goods should sit.");
            }
            pages.add(Map.of());
            return pages;
        }

        // The highest page that has pinned entries, or -1 if none; the loop keeps emitting pages
        // at least through this one, even when they hold no floaters.
        int lastFixed = claimed.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
        Deque<ShopEntry> rest = new ArrayDeque<>(floating);
        int page = 0;
        // Example: goods cells [10,11,12], page 1 pins slot 11, five floaters. Page 0 takes three
        // floaters at 10, 11 and 12. Page 1 keeps its pin at 11 and takes two at 10 and 12. The
        // queue is then empty and page 2 > 1, so two pages result.
        while (true) {
            // Each page starts as a copy of its pinned entries, and floaters fill only the cells
            // those leave free.
            Map<Integer, ShopEntry> cells = new HashMap<>(claimed.getOrDefault(page, Map.of()));
            int placed = 0;
            for (int slot : goodsSlots) {
                if (rest.isEmpty()) break;
                if (cells.containsKey(slot)) continue;
                cells.put(slot, rest.poll());
                placed++;
            }
            pages.add(cells);
            page++;

            if (rest.isEmpty() && page > lastFixed) break;
            if (placed == 0 && page > lastFixed + 1) {
                // A full page still holds more floaters: no free cell will ever open
                logger.warning("Shop: category '" + id + "' cannot place " + rest.size()
                        + " more goods - every '" + goodsSymbol
                        + "' slot is claimed by a `slot:` of its own. Add another '"
                        + goodsSymbol + "' or free one.");
                break;
            }
        }
        return pages;
    }

    /**
     * A category without an {@code icon:} section still shows up, with a barrier.
     */
    private static ItemStack buildIcon(ConfigurationSection section, String id,
                                       Map<String, String> words, Logger logger) {
        ConfigurationSection icon = section.getConfigurationSection("icon");
        if (icon == null) {
            logger.warning("Shop: category '" + id + "' has no `icon:` section - using a barrier.");
            // Builds a throwaway in-memory section so the fallback icon goes through the same
            // `ItemSpec` path as a configured one.
            ConfigurationSection fallback = new MemoryConfiguration().createSection(id);
            fallback.set("material", "BARRIER");
            fallback.set("name", "&#FF2121" + id);
            return ItemSpec.from(fallback, id, logger).build(words);
        }
        return ItemSpec.from(icon, id, logger).build(words);
    }

    /**
     * {@code menu} / {@code none} / any whole number, capped to 0..64.
     */
    private static int clickMode(String raw, int fallback, ConfigurationSection section, Logger logger) {
        if (raw == null || raw.isBlank()) return fallback;
        String key = raw.trim().toLowerCase(Locale.ROOT);
        // Three spellings all mean "open the buy menu".
        if (key.equals("menu") || key.equals("buy-menu") || key.equals("confirm")) return OPEN_BUY_MENU;
        if (key.equals("none") || key.equals("off")) return 0;
        try {
            // Numbers are clamped, e.g. 100 → 64 and -5 → 0, so a number can never produce
            // `OPEN_BUY_MENU`.
            return Math.max(0, Math.min(64, Integer.parseInt(key)));
        } catch (NumberFormatException bad) {
            logger.warning("Shop: '" + raw + "' at " + section.getCurrentPath()
                    + " is neither `menu`, `none` nor a number - using the global default.");
            return fallback;
        }
    }

    private static char firstChar(String raw, char fallback) {
        return raw == null || raw.isEmpty() ? fallback : raw.charAt(0);
    }

    private static String pretty(String id) {
        // Uppercases the first character and turns underscores into spaces; the rest keeps its
        // case.
        return id.substring(0, 1).toUpperCase() + id.substring(1).replace('_', ' ');
    }

    public String id() { return id; }

    public String label() { return label; }

    public char symbol() { return symbol; }

    public String permission() { return permission; }

    public Currency currency() { return currency; }

    /**
     * Returns a clone so callers cannot change the stored icon.
     */
    public ItemStack icon() { return icon.clone(); }

    public String command() { return command; }

    public MenuConfig menu() { return menu; }

    /** The category's menu name, stamped with internal key and page. */
    public String title(int page) {
        // Pages are 0-based internally but shown 1-based, e.g. page 0 of 3 is shown as "1" of "3".
        return Text.apply(menu.title(), Map.of(
                "category", label, "id", id,
                "page", String.valueOf(page + 1), "max_page", String.valueOf(pageCount())));
    }

    public ShopEntry entry(String id) { return byId.get(id); }

    public int pageCount() { return pages.size(); }

    /** Clamp to a real page. */
    public int clampPage(int page) {
        // Pages are never empty here (`paginate` always adds at least one), so with 3 pages, 7
        // gives 2 and -1 gives 0.
        return Math.max(0, Math.min(page, pages.size() - 1));
    }

    public ShopEntry entryAt(int page, int slot) {
        return placed(page).get(slot);
    }

    public Map<Integer, ShopEntry> placed(int page) {
        // An out-of-range page gives an empty map, so `entryAt` returns null rather than throwing.
        return page < 0 || page >= pages.size() ? Map.of() : pages.get(page);
    }

    public Collection<ShopEntry> entries() { return byId.values(); }

    /** Cells a goods entry may claim. */
    public List<Integer> goodsSlots() { return goodsSlots; }

    /** {@code [page, slot]} of a goods entry, or {@code null} when it is not on any page. */
    public int[] locate(String entryId) {
        // A linear scan in page order; the first page holding the entry wins.
        for (int page = 0; page < pages.size(); page++) {
            for (Map.Entry<Integer, ShopEntry> placed : pages.get(page).entrySet()) {
                if (placed.getValue().id().equals(entryId)) {
                    return new int[] { page, placed.getKey() };
                }
            }
        }
        return null;
    }

    /**
     * Counts every parsed entry, including hidden ones, so it can exceed the number actually
     * placed.
     */
    public int size() { return byId.size(); }

    public int leftClick() { return leftClick; }

    public int rightClick() { return rightClick; }

    public boolean allowed(Player player) {
        // An empty permission leaves the category open to everyone.
        return permission.isEmpty() || player.hasPermission(permission);
    }
}
