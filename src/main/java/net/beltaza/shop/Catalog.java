/*
 * Builds the read-only catalogue: the fallback texts, the main menu layout, all categories, and a
 * map from main-menu slots to categories. Inline sections from shop.yml are merged with the
 * separately supplied sections, with the separate ones winning, and each one is turned into a
 * ShopCategory. Each category's symbol is found in the main layout to decide which slots open it.
 * load is the only way to construct a Catalog; afterwards the getters only expose unmodifiable
 * views.
 */
package net.beltaza.shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.shop.lib.gui.MenuConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Everything that is shown: the main menu, all categories and all goods.
 * Immutable once built.
 */
public final class Catalog {

    /** Fallback texts for goods. */
    public record Defaults(String name, List<String> moneyLore, List<String> pointsLore,
                           String moneyLabel, String pointsLabel,
                           String moneyFormat, String pointsFormat) {
        /**
         * POINTS picks the points lore; any other currency gets the money lore. label works the
         * same way.
         */
        public List<String> lore(Currency currency) {
            return currency == Currency.POINTS ? pointsLore : moneyLore;
        }

        public String label(Currency currency) {
            return currency == Currency.POINTS ? pointsLabel : moneyLabel;
        }

        /** Formats a price with the currency's configured template. */
        public String amount(Currency currency, double price) {
            // Example: POINTS, 12.6, with the default "%price% Points" gives "13 Points", because
            // format rounds points.
            return (currency == Currency.POINTS ? pointsFormat : moneyFormat)
                    .replace("%price%", currency.format(price));
        }
    }

    private final MenuConfig mainMenu;
    private final Map<String, ShopCategory> categories;
    private final Map<Integer, ShopCategory> mainSlots;
    private final Defaults defaults;
    private final int goodsCount;

    private Catalog(MenuConfig mainMenu, Map<String, ShopCategory> categories,
                    Map<Integer, ShopCategory> mainSlots, Defaults defaults, int goodsCount) {
        this.mainMenu = mainMenu;
        this.categories = categories;
        this.mainSlots = mainSlots;
        this.defaults = defaults;
        this.goodsCount = goodsCount;
    }

    /**
     * Reads the catalogue. Categories can live in {@code shop.yml} or in
     * {@code categories/*.yml}; a category present in both is resolved in
     * favour of the separate file.
     */
    public static Catalog load(YamlConfiguration yaml, Map<String, ConfigurationSection> separateFiles,
                               int defaultMaxAmount, int defaultLeftClick, int defaultRightClick,
                               PriceMultiplier priceMultiplier, Logger log) {
        // Each missing key falls back to the literal default shown, so Defaults never holds a null
        // string.
        Defaults defaults = new Defaults(
                yaml.getString("defaults.name", "&f%item%"),
                stringList(yaml, "defaults.money-lore"),
                stringList(yaml, "defaults.points-lore"),
                yaml.getString("defaults.money-label", "$"),
                yaml.getString("defaults.points-label", "Points"),
                yaml.getString("defaults.money-format", "$%price%"),
                yaml.getString("defaults.points-format", "%price% Points"));
        ConfigurationSection menuSection = yaml.getConfigurationSection("main-menu");
        if (menuSection == null) {
            log.severe("Shop: shop.yml has no `main-menu:` section - the shop will be empty.");
            // An empty section is created so MenuConfig.load still gets something to read; the
            // main menu is then built from that empty section.
            menuSection = yaml.createSection("main-menu");
        }
        MenuConfig mainMenu = MenuConfig.load(menuSection, "menu.layout", log);

        // Categories keep merge order: shop.yml order first, then file-only ids. A file that
        // replaces an inline id keeps the inline position, since LinkedHashMap.put on an existing
        // key does not move it.
        Map<String, ShopCategory> categories = new LinkedHashMap<>();
        Map<Integer, ShopCategory> mainSlots = new HashMap<>();
        int goods = 0;

        // Merge the two sources; the file-based ones win.
        Map<String, ConfigurationSection> all = new LinkedHashMap<>();
        ConfigurationSection inline = yaml.getConfigurationSection("categories");
        if (inline != null) {
            for (String id : inline.getKeys(false)) {
                ConfigurationSection section = inline.getConfigurationSection(id);
                if (section != null) all.put(id, section);
            }
        }
        for (Map.Entry<String, ConfigurationSection> entry : separateFiles.entrySet()) {
            ConfigurationSection replaced = all.put(entry.getKey(), entry.getValue());
            // The warning appears only if the replaced inline section set a symbol; an inline stub
            // without one is replaced silently.
            if (replaced != null && replaced.isSet("symbol")) {
                log.warning("Shop: category '" + entry.getKey() + "' is in shop.yml and in "
                        + "categories/" + entry.getKey() + ".yml - the file is used, the "
                        + "section in shop.yml is ignored. Delete one of the two.");
            }
        }

        for (Map.Entry<String, ConfigurationSection> entry : all.entrySet()) {
            ShopCategory category = ShopCategory.from(entry.getValue(), entry.getKey(), defaults,
                    defaultMaxAmount, defaultLeftClick, defaultRightClick, priceMultiplier, log);
            // Categories that ShopCategory.from rejects are left out and their goods are not
            // counted.
            if (category == null) continue;
            categories.put(entry.getKey(), category);
            goods += category.size();
            // Every slot showing the category's symbol in the main layout opens it.
            for (Integer slot : mainMenu.layout().slotsOf(category.symbol())) {
                // A later category overwrites an earlier one on a shared slot, which is why the
                // warning names the later id as reachable.
                ShopCategory already = mainSlots.put(slot, category);
                if (already != null) {
                    log.warning("Shop: categories '" + already.id() + "' and '" + entry.getKey()
                            + "' both use the symbol '" + category.symbol() + "' in "
                            + "main-menu.menu.layout - only '" + entry.getKey() + "' is reachable.");
                }
            }
        }
        return new Catalog(mainMenu, Collections.unmodifiableMap(categories),
                Collections.unmodifiableMap(mainSlots), defaults, goods);
    }

    private static List<String> stringList(YamlConfiguration yaml, String path) {
        List<String> list = yaml.getStringList(path);
        // An empty result is swapped for a new, mutable ArrayList.
        return list.isEmpty() ? new ArrayList<>() : list;
    }

    public MenuConfig mainMenu() { return mainMenu; }
    /**
     * Returns null for an unknown id; the menus check for this before drawing or handling clicks.
     */
    public ShopCategory category(String id) { return categories.get(id); }
    public Map<String, ShopCategory> categories() { return categories; }
    public Map<Integer, ShopCategory> mainSlots() { return mainSlots; }
    public Defaults defaults() { return defaults; }
    /** All goods across all categories. */
    public int goodsCount() { return goodsCount; }
}
