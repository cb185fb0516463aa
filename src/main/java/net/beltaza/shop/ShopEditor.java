package net.beltaza.shop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.shop.lib.item.Items;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The in-game shop editor back end: it changes what the catalog is made of. Every
 * change is applied to a freshly loaded configuration and saved; only after a
 * successful save is the live catalog told that it changed.
 */
final class ShopEditor {

    /** The price grammar: a number with an optional k/m/b suffix (10, 2.5k, 3b). */
    private static final Pattern PRICE = Pattern.compile("(\\d+(?:\\.\\d+)?)([kmb]?)");

    static final long CONFIRM_MILLIS = 5_000L;

    private final ShopPlugin plugin;
    private final ShopPrompt prompt;

    ShopEditor(ShopPlugin plugin, ShopPrompt prompt) {
        this.plugin = plugin;
        this.prompt = prompt;
    }

    /** One editor text from {@code editor.*}, or the fallback. */
    String text(String field, String fallback) {
        return plugin.settings().getString("editor." + field, fallback);
    }

    /** One editor line block from {@code editor.*}. */
    List<String> lines(String block) {
        return plugin.settings().getStringList("editor." + block);
    }

    /**
     * Applies one change to shop.yml and saves it. The callback edits the
     * configuration and returns either {@code null} (applied) or a message key
     * (nothing is saved then). Returns {@code null} on save, the key on a refusal
     * or a failed load or write - failures are logged.
     */
    String write(Change change) {
        return write(plugin.shopFile(), change);
    }

    /** One change to one category - its own file if it has one, else its section in {@code shop.yml}. */
    String writeCategory(String categoryId, CategoryChange change) {
        File file = plugin.categoryFile(categoryId);
        // A category with a file is edited in that file. Without one, it is edited in its section
        // of shop.yml.
        if (file != null) {
            // A file-backed category IS the file - the callback gets its whole root.
            return write(file, cfg -> cfg.getKeys(false).isEmpty() ? "editor-gone" : change.apply(cfg));
        }
        return write(cfg -> {
            ConfigurationSection section = cfg.getConfigurationSection("categories." + categoryId);
            return section == null ? "editor-gone" : change.apply(section);
        });
    }

    /**
     * Loads, edits and saves under one lock, so two edits can never interleave and one cannot
     * overwrite the other with a stale copy. Each edit starts from the file as it is on disk, not
     * from the live catalog.
     */
    synchronized String write(File file, Change change) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            // A missing or unreadable file is a failure, and nothing is changed.
            cfg.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Shop editor: could not read " + file.getName()
                    + ", nothing was changed: " + e.getMessage());
            return "editor-save-failed";
        }
        // A refusal returns before the save, so the file is left exactly as it was loaded.
        String refusal = change.apply(cfg);
        if (refusal != null) return refusal;
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Shop editor: could not write " + file.getName() + ": " + e.getMessage());
            return "editor-save-failed";
        }
        // The catalog is told only after the file is written; callers that re-read the catalog
        // afterwards see the new state.
        plugin.catalogChanged();
        return null;
    }

    /**
     * A price as it is written to the yaml: integral values stay free of a decimal
     * point (10, not 10.0), everything else rounds to cents.
     */
    static Object number(Currency currency, double amount) {
        double rounded = currency.round(amount);
        // Whole values under 1e15 become a long so the yaml shows 2500, not 2500.0. Anything else
        // is kept as a double at two decimals, so 3.14159 arriving here is written as 3.14.
        if (rounded == Math.floor(rounded) && !Double.isInfinite(rounded) && Math.abs(rounded) < 1e15) {
            return (long) rounded;
        }
        return Math.round(rounded * 100.0) / 100.0;
    }

    /**
     * Parses a chat price with the k/m/b suffixes ("12", "2.5k", "3b"). Returns a
     * negative number when the input is not a price at all.
     */
    static double parsePrice(String input) {
        if (input == null) return -1;
        // Dollar signs, commas and underscores are dropped before matching, so "$1,000" and
        // "1_000" both read as 1000. The pattern has no sign, so "-5" never matches.
        String clean = input.trim().toLowerCase(Locale.ROOT).replace("$", "").replace(",", "").replace("_", "");
        Matcher m = PRICE.matcher(clean);
        if (!m.matches()) return -1;
        double value;
        try {
            value = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
        double factor = switch (m.group(2)) {
            case "k" -> 1e3;
            case "m" -> 1e6;
            case "b" -> 1e9;
            default -> 1;
        };
        double result = value * factor;
        // The cap of 1e15 matches the bound in number(), so every accepted price can be written
        // back as a whole long when it is integral. "2.5k" gives 2500 and "3b" gives 3e9. "0"
        // gives 0, which is accepted as a price because only negative values mean "not a price".
        return Double.isInfinite(result) || result > 1e15 ? -1 : result;
    }

    /**
     * Adds the held stack as a new good of that category - a plain material (with
     * its enchantments) as a bare {@code material:} line, anything with further
     * extras as its exact {@code base64:} - priced at the typed amount.
     */
    void addHandItem(Player player, String category, String rawPrice) {
        String catId = category.toLowerCase(Locale.ROOT);
        ShopCategory cat = plugin.catalog().category(catId);
        if (cat == null) {
            refuse(player, "unknown-category", Map.of("category", category));
            return;
        }
        if (!cat.command().isEmpty()) {
            // A doorway category has no goods.
            refuse(player, "editor-doorway", Map.of("category", cat.label()));
            return;
        }
        double price = parsePrice(rawPrice);
        if (price < 0) {
            refuse(player, "bad-price", Map.of("input", rawPrice));
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            refuse(player, "addhand-empty", Map.of());
            return;
        }
        // A copy set to amount 1 describes and encodes a single item and leaves the held stack
        // untouched.
        ItemStack stack = hand.clone();
        stack.setAmount(1);
        Object priceValue = number(cat.currency(), price);
        Map<String, Object> good = describe(stack, priceValue);
        if (good == null) {
            refuse(player, "editor-save-failed", Map.of());
            return;
        }
        // A lambda cannot assign a local, so the generated key is passed out through this
        // one-element array.
        String[] id = new String[1];
        String saveError = writeCategory(catId, cfg -> {
            ConfigurationSection goods = cfg.getConfigurationSection("goods");
            if (goods == null) goods = cfg.createSection("goods");
            String key = uniqueKey(goods, stack.getType().name().toLowerCase(Locale.ROOT));
            goods.createSection(key, good);
            id[0] = key;
            return null;
        });
        if (saveError != null) {
            refuse(player, saveError, Map.of());
            return;
        }
        // The catalog was rebuilt by the save, so the new entry is looked up fresh. If it is not
        // found, the message falls back to the key and the category's currency.
        ShopCategory fresh = plugin.catalog().category(catId);
        ShopEntry added = fresh == null ? null : fresh.entry(id[0]);
        Currency currency = added == null ? cat.currency() : added.currency();
        plugin.tell(player, "addhand-added", Map.of(
                "item", added == null ? id[0] : added.label(),
                "id", id[0], "category", cat.label(),
                "price_full", plugin.catalog().defaults().amount(currency, ((Number) priceValue).doubleValue())));
        plugin.sound(player, "purchase");
    }

    /** The shop.yml spelling of one stack: material, price and either enchantments or an exact {@code base64:}. */
    static Map<String, Object> describe(ItemStack stack, Object price) {
        Map<String, Object> good = new LinkedHashMap<>();
        good.put("material", stack.getType().name());
        good.put("price", price);
        // This is a stack of the same material carrying only the enchantments. If it matches the
        // held stack, nothing else differs, and the readable form is enough.
        ItemStack plain = new ItemStack(stack.getType());
        var enchants = stack.getEnchantments();
        if (!enchants.isEmpty()) {
            ItemMeta meta = plain.getItemMeta();
            if (meta != null) {
                // The level restriction is ignored so levels above the vanilla maximum are kept.
                for (var entry : enchants.entrySet()) meta.addEnchant(entry.getKey(), entry.getValue(), true);
                plain.setItemMeta(meta);
            }
        }
        if (plain.isSimilar(stack)) {
            if (!enchants.isEmpty()) {
                // Nothing beyond material and enchantments: the enchantments are
                // written as a readable list (vanilla ones by their bare key).
                List<String> codes = new ArrayList<>();
                for (var entry : enchants.entrySet()) {
                    NamespacedKey key = entry.getKey().getKey();
                    // A vanilla enchantment is written as "SHARPNESS:5". Any other namespace keeps
                    // its full key, for example "ns:name:2".
                    String name = key.getNamespace().equals(NamespacedKey.MINECRAFT)
                            ? key.getKey().toUpperCase(Locale.ROOT) : key.toString();
                    codes.add(name + ":" + entry.getValue());
                }
                good.put("enchantments", codes);
            }
            return good;
        }
        // More meta than material and enchantments: a display name is kept as the
        // good's plain label, the whole stack is stored exactly in `base64:`.
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String name = Text.strip(meta.getDisplayName()).trim();
            if (!name.isEmpty()) good.put("label", name);
        }
        String encoded = Items.encodeExact(stack);
        // An empty encoding means the stack could not be stored. The caller then refuses with
        // editor-save-failed.
        if (encoded.isEmpty()) return null;
        good.put("base64", encoded);
        return good;
    }

    /** The shapes a category id may take. */
    private static final Pattern CATEGORY_ID = Pattern.compile("[a-z0-9_-]{1,32}");

    static boolean validCategoryId(String id) {
        // "reload" is excluded as a category id.
        return id != null && CATEGORY_ID.matcher(id).matches() && !id.equals("reload");
    }

    /** The pool new category symbols are picked from. */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Generic fallback section bodies for the case that no category section exists to
     * copy them from.
     */
    private static Map<String, Object> fallbackMenu() {
        Map<String, Object> menu = new LinkedHashMap<>();
        menu.put("title", "\u25b6 Shop | %category%");
        menu.put("filler-symbol", "-");
        menu.put("goods-symbol", "x");
        menu.put("layout", List.of("---------", "-xxxxxxx-", "-xxxxxxx-", "-xxxxxxx-", "-xxxxxxx-", "b--------"));
        return menu;
    }

    private static Map<String, Object> fallbackItems() {
        Map<String, Object> back = new LinkedHashMap<>();
        back.put("material", "RED_STAINED_GLASS_PANE");
        back.put("name", "&#FF2121&lBACK");
        back.put("lore", List.of("&#FF2121\u25b6 &fClick to go back"));
        back.put("symbol", "b");
        back.put("action", "back");
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("back", back);
        return items;
    }

    /**
     * Adds a complete, empty category: its icon at {@code slot} on the front page,
     * a free symbol, and (as a file or in shop.yml, per the new-categories-as-files
     * setting) the shared look ({@link #modelOf}) with no goods yet.
     */
    void addSection(Player player, String rawId, String icon, Integer slot, String rawLabel) {
        String id = rawId.toLowerCase(Locale.ROOT);
        if (!validCategoryId(id)) {
            refuse(player, "addsection-bad-id", Map.of("input", rawId));
            return;
        }
        Catalog catalog = plugin.catalog();
        File target = new File(plugin.categoriesFolder(), id + ".yml");
        // An existing file refuses the id even when the catalog did not load it.
        if (catalog.category(id) != null || target.exists()) {
            refuse(player, "addsection-exists", Map.of("id", id));
            return;
        }

        // The icon: "hand" reads the held stack's material, custom model and name;
        // a typed material must exist and be an item.
        Map<String, Object> iconMap = new LinkedHashMap<>();
        String handName = "";
        if (icon.equalsIgnoreCase("hand")) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand == null || hand.getType().isAir()) {
                refuse(player, "addsection-empty-hand", Map.of());
                return;
            }
            iconMap.put("material", hand.getType().name());
            ItemMeta meta = hand.getItemMeta();
            if (meta != null) {
                if (meta.hasDisplayName()) {
                    // Written back with & color codes.
                    handName = meta.getDisplayName().replace('\u00a7', '&');
                }
                try {
                    if (meta.hasCustomModelData()) iconMap.put("custom-model", meta.getCustomModelData());
                } catch (RuntimeException ignored) {
                    // custom model data not available - the icon goes without it
                }
            }
            // Any enchantment on the held stack only makes the icon glow; the enchantments
            // themselves are not copied.
            if (!hand.getEnchantments().isEmpty()) iconMap.put("glow", true);
        } else {
            Material material = Material.matchMaterial(icon);
            if (material == null || material.isAir() || !material.isItem()) {
                refuse(player, "addsection-bad-material", Map.of("input", icon));
                return;
            }
            iconMap.put("material", material.name());
        }

        // The label: typed > the held item's custom name > the id.
        String typed = rawLabel == null ? "" : rawLabel.trim();
        // For example, id "ore_shop" with no typed label and no held name gives the title "Ore
        // shop" and the icon name "&f&lORE SHOP". The substring is safe because a valid id has at
        // least one char.
        String label = typed.isEmpty() ? handName : typed;
        String plainLabel = Text.strip(label).trim();
        if (plainLabel.isEmpty()) {
            // The id, capitalized, with underscores as spaces.
            plainLabel = id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).replace('_', ' ');
        }
        if (label.isEmpty()) {
            label = "&f&l" + plainLabel.toUpperCase(Locale.ROOT);
        }

        // The position: a typed slot must be a vacant page-1 slot of the front page.
        int size = catalog.mainMenu().rows() * 9;
        int place;
        if (slot != null) {
            place = slot;
            // The slot must lie within the front page's rows times 9. For example, 6 rows allow
            // slots 0 to 53.
            if (place < 0 || place >= size || !EditMainMenu.isFree(catalog, place)) {
                refuse(player, "addsection-bad-slot",
                        Map.of("input", String.valueOf(slot), "max", String.valueOf(size - 1)));
                return;
            }
        } else {
            place = firstFree(catalog, size);
            if (place < 0) {
                refuse(player, "addsection-no-room", Map.of());
                return;
            }
        }

        Map<String, Object> model = modelOf(catalog);
        boolean asFile = plugin.newCategoriesAsFiles();
        String title = plainLabel;
        String name = label;
        // The category file is saved inside the callback, before shop.yml. If the shop.yml save
        // then fails, this remembers which file has to be deleted again.
        File[] written = new File[1]; // a file to take back when the layout refuses
        // Symbols of file-backed categories, not visible in shop.yml's tree.
        List<Character> fileSymbols = new ArrayList<>();
        // File-backed categories are not in shop.yml's tree, so their symbols are collected from
        // the catalog before the write. This keeps the new symbol from colliding with them.
        for (ShopCategory category : catalog.categories().values()) {
            if (plugin.categoryFile(category.id()) != null && category.symbol() != '\0') {
                fileSymbols.add(category.symbol());
            }
        }
        // Inside the write, the order matters: the layout and the slot are checked against the
        // file first, then a symbol is picked, and only then is anything saved or changed. A
        // refusal before the file save leaves nothing behind.
        String error = write(cfg -> {
            List<String> layout = new ArrayList<>(cfg.getStringList("main-menu.menu.layout"));
            if (layout.isEmpty()) return "editor-layout-manual";
            // A layout with fewer rows than the slot needs is padded with filler rows. For
            // example, slot 40 is on row 4, so it needs five rows.
            char filler = firstChar(cfg.getString("main-menu.menu.filler-symbol", "-"), '-');
            while (layout.size() <= place / 9) layout.add(String.valueOf(filler).repeat(9));
            // The slot has to be filler in the file itself, not just in the catalog. The file may
            // have changed since the catalog was built, and a taken slot is never overwritten.
            if (charAt(layout, place, filler) != filler) return "editor-layout-manual";
            if (cfg.isConfigurationSection("categories." + id)) return "addsection-exists";
            // Returns '\0' when all 62 symbols of the pool are already used. The layout is then
            // left for hand editing.
            char symbol = freeLetter(cfg, layout, filler, id, fileSymbols);
            if (symbol == '\0') return "editor-layout-manual";

            iconMap.put("name", name);
            iconMap.put("lore", new ArrayList<>(lines("new-category-lore")));

            // Field order: label, symbol, currency, permission, icon, look, goods.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("label", title);
            body.put("symbol", String.valueOf(symbol));
            // A new category starts with the money currency and an empty permission.
            body.put("currency", "money");
            body.put("permission", "");
            body.put("icon", iconMap);
            // This adds the copied "menu" and "items" between icon and goods, keeping the field
            // order.
            body.putAll(model);
            body.put("goods", new LinkedHashMap<String, Object>());

            if (asFile) {
                // The file holds the category as its root keys.
                YamlConfiguration fresh = new YamlConfiguration();
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    // Nested maps become sections through createSection, so icon, menu, items and
                    // goods are written as YAML sections in the category file.
                    if (entry.getValue() instanceof Map<?, ?> nested) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> value = (Map<String, Object>) nested;
                        fresh.createSection(entry.getKey(), value);
                    } else {
                        fresh.set(entry.getKey(), entry.getValue());
                    }
                }
                fresh.options().setHeader(List.of(
                        "SKShop category '" + id + "' - added in-game with /skshop addsection.",
                        "The same keys as one category under `categories:` in shop.yml; the file",
                        "name is its id. Its place on the front page is the letter '" + symbol + "'",
                        "in main-menu.menu.layout of shop.yml."));
                try {
                    plugin.categoriesFolder().mkdirs();
                    fresh.save(target);
                } catch (IOException e) {
                    plugin.getLogger().severe("Shop editor: could not write categories/" + target.getName()
                            + ": " + e.getMessage());
                    return "editor-save-failed";
                }
                written[0] = target;
            } else {
                cfg.createSection("categories." + id, body);
                cfg.setComments("categories." + id, List.of("Added in-game with /skshop addsection"));
            }

            setChar(layout, place, symbol, filler);
            cfg.set("main-menu.menu.layout", layout);
            return null;
        });
        if (error != null) {
            // If the file was written but shop.yml was not, the file is deleted so it does not
            // load as a category without a place. If the delete fails, the warning says so.
            if (written[0] != null && !written[0].delete()) {
                plugin.getLogger().warning("Shop editor: categories/" + written[0].getName()
                        + " stays without a place on the front page - delete it or add its letter by hand.");
            }
            refuse(player, error, Map.of("id", id));
            return;
        }
        ShopCategory added = plugin.catalog().category(id);
        plugin.tell(player, "addsection-added", Map.of(
                "category", added == null ? title : added.label(),
                "id", id, "slot", String.valueOf(place),
                "file", asFile ? "categories/" + id + ".yml" : "shop.yml"));
        plugin.sound(player, "purchase");
    }

    /** The first free page-1 slot after the highest taken one, wrapping to the start; -1 if full. */
    private static int firstFree(Catalog catalog, int size) {
        // For example, with slots 10 and 12 taken on a 54-slot page, 13 to 53 are tried first,
        // then 0 to 12.
        int highest = -1;
        for (int index : catalog.mainSlots().keySet()) highest = Math.max(highest, index);
        for (int slot = highest + 1; slot < size; slot++) {
            if (EditMainMenu.isFree(catalog, slot)) return slot;
        }
        for (int slot = 0; slot <= highest && slot < size; slot++) {
            if (EditMainMenu.isFree(catalog, slot)) return slot;
        }
        return -1;
    }

    /**
     * The first free symbol of the pool, over every symbol in use - layout,
     * item symbols, category sections and the given extra symbols.
     */
    private static char freeLetter(YamlConfiguration cfg, List<String> layout, char filler, String id, List<Character> extra) {
        StringBuilder used = new StringBuilder();
        used.append(filler);
        for (String row : layout) used.append(row);
        ConfigurationSection items = cfg.getConfigurationSection("main-menu.items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                String symbol = items.getString(key + ".symbol", "");
                // Only the first char of a symbol string counts as used, the same char the layout
                // uses.
                if (symbol != null && !symbol.isEmpty()) used.append(symbol.charAt(0));
            }
        }
        ConfigurationSection categories = cfg.getConfigurationSection("categories");
        if (categories != null) {
            for (String key : categories.getKeys(false)) {
                String symbol = categories.getString(key + ".symbol", "");
                if (symbol != null && !symbol.isEmpty()) used.append(symbol.charAt(0));
            }
        }
        for (char symbol : extra) used.append(symbol);
        // The id's initial is tried first.
        for (char c : (Character.toUpperCase(id.charAt(0)) + LETTERS).toCharArray()) {
            // The id's initial comes first, so "tools" tries 'T' before A-Z, a-z and 0-9. An id
            // starting with '_' or '-' skips that try because neither is a letter or digit.
            if (Character.isLetterOrDigit(c) && used.indexOf(String.valueOf(c)) < 0) return c;
        }
        return '\0';
    }

    /** The shared look of the catalog, copied from the first normal category section with a menu. */
    private Map<String, Object> modelOf(Catalog catalog) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (ShopCategory category : catalog.categories().values()) {
            // Doorway categories and categories without goods slots are skipped, because their
            // menus do not show goods.
            if (!category.command().isEmpty() || category.goodsSlots().isEmpty()) continue;
            ConfigurationSection original = plugin.categorySection(category.id());
            ConfigurationSection menu = original == null ? null : original.getConfigurationSection("menu");
            if (menu == null) continue;
            // The menu is copied as plain values so the new category shares no section objects
            // with the original.
            Map<String, Object> copy = plain(menu);
            // A title without a category placeholder would name the wrong category.
            if (!(copy.get("title") instanceof String title)
                    || (!title.contains("%category%") && !title.contains("%id%"))) {
                // The placeholder check falls back to the generic title whenever the copied title
                // is not a string.
                copy.put("title", fallbackMenu().get("title"));
            }
            out.put("menu", copy);
            ConfigurationSection items = original.getConfigurationSection("items");
            out.put("items", items == null ? new LinkedHashMap<>() : plain(items));
            return out;
        }
        out.put("menu", fallbackMenu());
        out.put("items", fallbackItems());
        return out;
    }

    /** A YAML section as plain values (maps, lists, scalars). */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection nested) {
                out.put(key, plain(nested));
            } else if (value instanceof List<?> list) {
                out.put(key, new ArrayList<>(list));
            } else {
                out.put(key, value);
            }
        }
        return out;
    }

    /** A fresh id in the goods branch - the base name, numbered on collisions (iron_ore_2). */
    private static String uniqueKey(ConfigurationSection goods, String base) {
        // For example, "iron_ore" is taken as it is, then "iron_ore_2", "iron_ore_3" and so on.
        if (!goods.contains(base)) return base;
        for (int n = 2; ; n++) {
            String id = base + "_" + n;
            if (!goods.contains(id)) return id;
        }
    }

    /** Re-prices one good of a category. */
    String setPrice(String categoryId, String goodId, Object price) {
        return writeCategory(categoryId, cfg -> {
            ConfigurationSection good = cfg.getConfigurationSection("goods." + goodId);
            if (good == null) return "editor-gone";
            // The price is stored as given; callers pass the result of number().
            good.set("price", price);
            return null;
        });
    }

    /** Removes one good of a category. */
    String remove(String categoryId, String goodId) {
        return writeCategory(categoryId, cfg -> {
            ConfigurationSection goods = cfg.getConfigurationSection("goods");
            if (goods == null || !goods.isConfigurationSection(goodId)) return "editor-gone";
            // Setting null deletes the key, so the good's whole section is removed.
            goods.set(goodId, null);
            return null;
        });
    }

    /**
     * Pins the good at ({@code targetPage}, {@code targetSlot}) in its category
     * ({@code page:} counts from 1 in the yaml and is omitted on page 1). A good
     * already on that slot takes the moved good's old place.
     */
    String moveGood(String categoryId, String goodId, int targetPage, int targetSlot) {
        ShopCategory category = plugin.catalog().category(categoryId);
        if (category == null) return "editor-gone";
        // The good's current page and slot come from the live catalog, before the write. The page
        // is 0-based here.
        int[] from = category.locate(goodId);
        if (from == null) return "editor-gone";
        ShopEntry swap = category.entryAt(targetPage, targetSlot);
        // The good on the target slot is noted now. A good found on its own slot is not treated as
        // a swap partner.
        String swapId = swap == null || swap.id().equals(goodId) ? null : swap.id();
        // Nothing is written when the good is already on the target slot.
        if (from[0] == targetPage && from[1] == targetSlot) return null; // already there - no rewrite
        return writeCategory(categoryId, cfg -> {
            ConfigurationSection goods = cfg.getConfigurationSection("goods");
            ConfigurationSection moved = goods == null ? null : goods.getConfigurationSection(goodId);
            if (moved == null) return "editor-gone";
            pin(moved, targetPage, targetSlot);
            if (swapId != null) {
                ConfigurationSection other = goods.getConfigurationSection(swapId);
                // The displaced good gets the moved good's old page and slot. If it is gone from
                // the file, only the moved good is pinned.
                if (other != null) pin(other, from[0], from[1]);
            }
            return null;
        });
    }

    private static void pin(ConfigurationSection good, int page, int slot) {
        good.set("slot", slot);
        // Page index 1 is written as page: 2. Page 0 removes the key, because setting null deletes
        // it.
        good.set("page", page > 0 ? page + 1 : null); // 1-based in the file, omitted on page 1
    }

    /**
     * Swaps two symbols in the front-page layout. Rows shorter than the slots are
     * padded with the filler symbol; the slot/symbol pairs are re-verified inside
     * the write, so a layout that changed in between is not touched.
     */
    String moveCategory(int fromSlot, char fromSymbol, int toSlot, char toSymbol) {
        return write(cfg -> {
            List<String> layout = new ArrayList<>(cfg.getStringList("main-menu.menu.layout"));
            if (layout.isEmpty()) return "editor-layout-manual";
            char filler = firstChar(cfg.getString("main-menu.menu.filler-symbol", "-"), '-');
            // The grid must reach both rows before it is read or written.
            int lastRow = Math.max(fromSlot, toSlot) / 9;
            while (layout.size() <= lastRow) layout.add(String.valueOf(filler).repeat(9));
            // Both slots are read from the file. If either symbol differs from what the editor
            // showed, nothing is swapped and nothing is saved.
            char atFrom = charAt(layout, fromSlot, filler);
            char atTo = charAt(layout, toSlot, filler);
            if (atFrom != fromSymbol || atTo != toSymbol) return "editor-layout-manual";
            setChar(layout, fromSlot, atTo, filler);
            setChar(layout, toSlot, atFrom, filler);
            cfg.set("main-menu.menu.layout", layout);
            return null;
        });
    }

    /**
     * Removes a whole category: its section in shop.yml and/or its own file, and
     * its symbol from the front-page layout unless another category still uses it.
     */
    String removeCategory(String categoryId) {
        File file = plugin.categoryFile(categoryId); // null when shop.yml hosts it
        ShopCategory category = plugin.catalog().category(categoryId);
        // Symbols of the other file-backed categories - those stay in the layout.
        List<Character> survivors = new ArrayList<>();
        for (ShopCategory other : plugin.catalog().categories().values()) {
            if (other.id().equals(categoryId)) continue;
            // Only file-backed categories are collected here. Categories in shop.yml are checked
            // against the loaded configuration inside the write.
            if (plugin.categoryFile(other.id()) == null || other.symbol() == 0) continue;
            survivors.add(other.symbol());
        }
        String rewriteError = write(cfg -> {
            ConfigurationSection categories = cfg.getConfigurationSection("categories");
            boolean inShopYml = categories != null && categories.isConfigurationSection(categoryId);
            if (!inShopYml && file == null) return "editor-gone";
            // The symbols that may leave the layout with this category.
            List<Character> orphaned = new ArrayList<>();
            // A file-backed category's symbol is known only from the catalog, since shop.yml does
            // not hold it.
            if (file != null && category != null && category.symbol() != 0) orphaned.add(category.symbol());
            if (inShopYml) {
                String symbol = categories.getString(categoryId + ".symbol", "");
                if (symbol != null && !symbol.isEmpty()) orphaned.add(symbol.charAt(0));
                // The section is removed before letterTaken runs, so the category's own symbol
                // does not count as still in use.
                categories.set(categoryId, null);
            }
            List<String> layout = new ArrayList<>(cfg.getStringList("main-menu.menu.layout"));
            // With no layout there is nothing to clean up, but the section removal is still saved.
            if (layout.isEmpty()) return null;
            char filler = firstChar(cfg.getString("main-menu.menu.filler-symbol", "-"), '-');
            for (char symbol : orphaned) {
                // A symbol shared by another category, file-backed or in shop.yml, stays in the
                // layout.
                if (survivors.contains(symbol) || letterTaken(categories, symbol)) continue; // still used elsewhere
                // Every instance of the orphaned symbol becomes filler.
                for (int r = 0; r < layout.size(); r++) {
                    layout.set(r, layout.get(r).replace(symbol, filler));
                }
            }
            cfg.set("main-menu.menu.layout", layout);
            return null;
        });
        // The category file is deleted only after shop.yml was saved without its letter. If the
        // shop.yml write fails, the file stays and the category still loads.
        if (rewriteError == null && file != null) {
            // A delete that fails because the file is already gone still counts as success.
            if (!file.delete() && file.exists()) {
                plugin.getLogger().severe("Shop editor: could not delete categories/" + file.getName()
                        + " - its letter is already off the front page; delete the file by hand.");
                return "editor-save-failed";
            }
            // write() already reported a change before the file was deleted. The catalog is told
            // again so it drops the file's category too.
            plugin.catalogChanged();
        }
        return rewriteError;
    }

    /** The confirmation step of a category removal: retype the id, then the category goes. */
    void askRemoveCategory(Player player, String categoryId) {
        ShopCategory category = plugin.catalog().category(categoryId);
        if (category == null) {
            refuse(player, "editor-gone", Map.of());
            return;
        }
        prompt.timeoutSeconds(plugin.settings().getInt("editor.prompt-seconds", 60));
        plugin.tell(player, "editor-ask-remove-category", Map.of(
                "id", category.id(), "category", category.label(), "goods", String.valueOf(category.size())));
        // Captured now: after the removal the category is gone.
        String label = category.label();
        prompt.ask(player, typed -> {
            // Only the exact id, trimmed and ignoring case, confirms the removal. Any other answer
            // cancels it.
            if (typed != null && typed.trim().equalsIgnoreCase(categoryId)) {
                String error = removeCategory(categoryId);
                if (error != null) {
                    refuse(player, error, Map.of());
                } else {
                    plugin.tell(player, "editor-category-removed", Map.of("category", label));
                    plugin.sound(player, "click");
                }
                reopenMain(player);
            } else {
                plugin.tell(player, "editor-cancelled");
                reopenMain(player);
            }
        });
    }

    /** Whether any section below {@code section} still uses the symbol. */
    private static boolean letterTaken(ConfigurationSection section, char symbol) {
        if (section == null) return false;
        for (String key : section.getKeys(false)) {
            String value = section.getString(key + ".symbol", "");
            if (value != null && !value.isEmpty() && value.charAt(0) == symbol) return true;
        }
        return false;
    }

    /** The first char of a string, or the fallback when it is null or empty. */
    private static char firstChar(String value, char fallback) {
        return value != null && !value.isEmpty() ? value.charAt(0) : fallback;
    }

    /** The char a layout row shows at a slot - the filler past a row's end. */
    private static char charAt(List<String> layout, int slot, char filler) {
        // The row must exist, so callers pad the layout to the slot's row first.
        String row = layout.get(slot / 9);
        int column = slot % 9;
        return column < row.length() ? row.charAt(column) : filler;
    }

    /** Sets the char at a slot, padding the row with the filler up to its column. */
    private static void setChar(List<String> layout, int slot, char symbol, char filler) {
        int row = slot / 9;
        int column = slot % 9;
        StringBuilder builder = new StringBuilder(layout.get(row));
        while (builder.length() <= column) builder.append(filler);
        // A short row is padded with filler up to the column, so the symbol lands at its exact
        // position.
        builder.setCharAt(column, symbol);
        layout.set(row, builder.toString());
    }

    /** The price prompt for one good, then back to the good's page. */
    void askPrice(Player player, String categoryId, String goodId, int page) {
        ShopCategory category = plugin.catalog().category(categoryId);
        ShopEntry entry = category == null ? null : category.entry(goodId);
        if (entry == null) {
            refuse(player, "editor-gone", Map.of());
            return;
        }
        prompt.timeoutSeconds(plugin.settings().getInt("editor.prompt-seconds", 60));
        plugin.tell(player, "editor-ask-price", Map.of(
                "item", entry.label(), "price_full", plugin.catalog().defaults().amount(entry.currency(), entry.basePrice())));
        prompt.ask(player, typed -> {
            // A null answer cancels the prompt and writes nothing.
            if (typed == null) {
                plugin.tell(player, "editor-cancelled");
                reopen(player, categoryId, page);
                return;
            }
            double price = parsePrice(typed);
            if (price < 0) {
                refuse(player, "bad-price", Map.of("input", typed));
                reopen(player, categoryId, page);
                return;
            }
            // The currency is the one read before the prompt was shown.
            String error = setPrice(categoryId, goodId, number(entry.currency(), price));
            if (error != null) {
                refuse(player, error, Map.of());
            } else {
                ShopCategory fresh = plugin.catalog().category(categoryId);
                ShopEntry updated = fresh == null ? null : fresh.entry(goodId);
                if (updated != null) {
                    plugin.tell(player, "editor-price-set", Map.of(
                            "item", updated.label(),
                            "price_full", plugin.catalog().defaults().amount(updated.currency(), updated.basePrice())));
                    plugin.sound(player, "purchase");
                }
            }
            reopen(player, categoryId, page);
        });
    }

    /** Back to the page the click came from - if the player is still online and may edit. */
    private void reopen(Player player, String categoryId, int page) {
        // Re-checked here: the prompt answer can come seconds later.
        if (!player.isOnline() || !player.hasPermission(plugin.adminPermission())) return;
        if (plugin.catalog().category(categoryId) == null) {
            reopenMain(player); // the category vanished while the player typed
            return;
        }
        new EditCategoryMenu(player, plugin, categoryId, page).open();
    }

    /** Back to the front-page editor. */
    private void reopenMain(Player player) {
        if (!player.isOnline() || !player.hasPermission(plugin.adminPermission())) return;
        new EditMainMenu(player, plugin).open();
    }

    /** A refusal: the chat message plus the denied sound. */
    void refuse(Player player, String key, Map<String, String> placeholders) {
        plugin.tell(player, key, placeholders);
        plugin.sound(player, "denied");
    }

    /** A configuration edit: applies onto the loaded configuration, or returns a message key. */
    @FunctionalInterface
    interface Change {
        String apply(YamlConfiguration cfg);
    }

    /** An edit of one category section - same contract. */
    @FunctionalInterface
    interface CategoryChange {
        String apply(ConfigurationSection category);
    }
}
