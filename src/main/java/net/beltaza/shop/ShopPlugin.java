package net.beltaza.shop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.shop.lib.config.ConfigFile;
import net.beltaza.shop.lib.economy.EconomyHook;
import net.beltaza.shop.lib.gui.MenuListener;
import net.beltaza.shop.lib.gui.Menus;
import net.beltaza.shop.lib.platform.Scheduler;
import net.beltaza.shop.lib.storage.StorageFactory;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The shop plugin: categories, goods paid with money, points or another
 * plugin's currency, and shop keys.
 */
public final class ShopPlugin extends ShopBase {

    /** A menu sound as it was written in the config, so {@code reload} can change it. */
    private record Sfx(String name, float volume, float pitch) {}

    private ConfigFile shopFile;
    private ConfigFile buyMenuFile;
    /** The category files read last time, id {@code ->} the file behind it. */
    private volatile Map<String, File> categoryFiles = Map.of();
    /**
     * The category files read last time as YAML, kept in memory so the shop
     * renders without reading from disk. Refreshed with the catalog.
     */
    private volatile Map<String, ConfigurationSection> categoryFileSections = Map.of();
    /** The catalog, shop.yml plus every category file. */
    private volatile Catalog catalog;
    /** Read from menu-buy.yml. */
    private volatile BuyMenuConfig buyMenu;
    private ShopStore store;
    private Scheduler.Task saveTask;
    private ShopEditor editor;

    private final Map<String, Sfx> sounds = new java.util.HashMap<>();
    /** When each player last bought something, for the purchase cooldown. */
    private final Map<java.util.UUID, Long> lastPurchase = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long PURCHASE_COOLDOWN = 300;
    /**
     * Buyers waiting for a cost-command to finish. A slow server scheduler
     * could otherwise let one purchase twice before its command charged.
     */
    private final java.util.Set<java.util.UUID> charging = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Multiplies the prices read from shop.yml; NONE leaves them as written. */
    private PriceMultiplier priceMultiplier = PriceMultiplier.NONE;
    private int defaultMaxAmount = 64;
    private int defaultLeftClick = ShopCategory.OPEN_BUY_MENU;
    private int defaultRightClick = ShopCategory.OPEN_BUY_MENU;
    private boolean refuseWhenFull = true;
    private boolean hideLockedCategories;
    private boolean hideLockedGoods;
    private String afterPurchase = "category";
    private String shardCategory = "shards";
    private String usePermission = "skshop.use";
    private String reloadPermission = "skshop.reload";
    private String adminPermission = "skshop.admin";

    @Override
    protected String[] eigeneAbschnitte() {
        return new String[] {PriceMultiplier.KEY};
    }

    @Override
    protected void start() {
        shopFile = ConfigFile.shared(this, "shop.yml").load(false);
        buyMenuFile = new ConfigFile(this, "menu-buy.yml").load(false);
        readSettings();
        buildCatalog();

        store = new ShopStore(this, StorageFactory.baue(
                        this, config().yaml().getConfigurationSection("storage")));
        store.load();
        // The timer saves the store, so it is started only after the store has loaded.
        startSaveTask();

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ShopPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skshop_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        ShopPrompt prompt = new ShopPrompt(this);
        getServer().getPluginManager().registerEvents(prompt, this);

        // The editor asks for chat input through the prompt.
        editor = new ShopEditor(this, prompt);

        ShopCommand shop = new ShopCommand(this);
        var command = getCommand("shop");
        if (command != null) {
            command.setExecutor(shop);
            command.setTabCompleter(shop);
        } else {
            getLogger().warning("Command /shop is missing from plugin.yml.");
        }
        // /shardshop shares the /shop executor, and its absence is not logged.
        PluginCommand shardCmd = getCommand("shardshop");
        if (shardCmd != null) {
            shardCmd.setExecutor(shop);
            shardCmd.setTabCompleter(shop);
        }
        ShopAdminCommand admin = new ShopAdminCommand(this);
        var shopAdmin = getCommand("skshop");
        if (shopAdmin != null) {
            shopAdmin.setExecutor(admin);
            shopAdmin.setTabCompleter(admin);
        } else {
            getLogger().warning("Command /skshop is missing from plugin.yml.");
        }

        getLogger().info("Shop ready: " + catalog.categories().size() + " categories, "
                + catalog.goodsCount() + " goods.");
    }

    @Override
    protected void stop() {
        // Close open shop and editor menus so no click reaches a disabled plugin.
        closeShopMenus();
        // The timer is cancelled before the store shuts down, so no timed save runs against a
        // store that is closing.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (store != null) store.shutdown();
    }

    /** Reads the permission, purchasing, price and sound settings. */
    private void readSettings() {
        var settings = config().yaml();
        usePermission = settings.getString("permissions.use", "skshop.use");
        reloadPermission = settings.getString("permissions.reload", "skshop.reload");
        adminPermission = settings.getString("permissions.admin", "skshop.admin");
        // A negative value is clamped to 0, and 0 turns the cooldown off. The default is the value
        // of PURCHASE_COOLDOWN, read as milliseconds.
        cooldownMillis = Math.max(0, settings.getLong("purchasing.cooldown-millis", PURCHASE_COOLDOWN));
        // The value is kept within 1 to 64. For example, 100 becomes 64 and 0 becomes 1.
        defaultMaxAmount = Math.max(1, Math.min(64, settings.getInt("purchasing.max-amount", 64)));
        refuseWhenFull = settings.getBoolean("purchasing.refuse-when-inventory-full", true);
        hideLockedCategories = settings.getBoolean("purchasing.hide-locked-categories", false);
        hideLockedGoods = settings.getBoolean("purchasing.hide-locked-goods", false);
        afterPurchase = settings.getString("purchasing.after-purchase", "category")
                .toLowerCase(Locale.ROOT);
        shardCategory = settings.getString("shardshop-category", "shards")
                .trim().toLowerCase(Locale.ROOT);
        // "menu" and any other word map to -1, "none" and "off" map to 0, and a number is clamped
        // to 0 to 64. For example, "16" gives 16 and "200" gives 64.
        defaultLeftClick = clickMode(settings.getString("purchasing.left-click", "menu"));
        defaultRightClick = clickMode(settings.getString("purchasing.right-click", "menu"));

        priceMultiplier = PriceMultiplier.read(settings, getLogger());
        if (!priceMultiplier.equals(PriceMultiplier.NONE)) {
            getLogger().info("Prices from shop.yml are multiplied: money x" + priceMultiplier.money()
                    + ", points x" + priceMultiplier.points() + ", cost-command x"
                    + priceMultiplier.costCommand()
                    + " (price-multiplier in settings.yml).");
        }

        // The map is cleared so sounds removed from the config also stop playing after a reload.
        sounds.clear();
        var soundSection = settings.getConfigurationSection("sounds");
        if (soundSection != null) {
            for (String key : soundSection.getKeys(false)) {
                sounds.put(key, new Sfx(
                        soundSection.getString(key + ".name", ""),
                        (float) soundSection.getDouble(key + ".volume", 1.0D),
                        (float) soundSection.getDouble(key + ".pitch", 1.0D)));
            }
        }
    }

    /** A click setting as a number: 0 for none/off, a fixed amount up to 64, or -1 for anything else. */
    private int clickMode(String raw) {
        String mode = raw == null ? "menu" : raw.trim().toLowerCase(Locale.ROOT);
        if (mode.equals("none") || mode.equals("off")) return 0;
        try {
            // A negative number such as "-5" gives 0, the same as off.
            return Math.max(0, Math.min(64, Integer.parseInt(mode)));
        } catch (NumberFormatException ex) {
            return ShopCategory.OPEN_BUY_MENU;
        }
    }

    /** Reads the catalog from shop.yml and the category files, and the buy menu from menu-buy.yml. */
    private void buildCatalog() {
        // This also refreshes categoryFiles and categoryFileSections. It needs readSettings to
        // have run first, because defaultMaxAmount, the click modes and priceMultiplier feed
        // Catalog.load.
        var categories = readCategoryFiles();
        this.catalog = Catalog.load(shopFile.yaml(), categories, defaultMaxAmount,
                defaultLeftClick, defaultRightClick, priceMultiplier, getLogger());
        this.buyMenu = BuyMenuConfig.load(buyMenuFile.yaml(), getLogger());
        warnUngedeckteEintraege();
    }

    /**
     * Category files under {@code categories/}, in name order.
     * Empty when there are none. A file with a bad name, a repeated id, or
     * that cannot be read or is empty is skipped with a warning.
     */
    private Map<String, ConfigurationSection> readCategoryFiles() {
        File[] files = categoriesFolder().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the folder does not exist. That case clears both maps like
        // an empty folder.
        if (files == null || files.length == 0) {
            categoryFiles = Map.of();
            categoryFileSections = Map.of();
            return Map.of();
        }
        // Case-insensitive name order makes the outcome deterministic when two files differ only
        // in case.
        java.util.Arrays.sort(files, java.util.Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        var out = new java.util.LinkedHashMap<String, ConfigurationSection>();
        var owners = new java.util.HashMap<String, File>();
        for (File file : files) {
            String fileName = file.getName();
            // The filter guarantees a ".yml" suffix in any case, so four characters are cut. For
            // example, "Tools.YML" becomes "tools".
            String id = fileName.substring(0, fileName.length() - 4).toLowerCase(Locale.ROOT);
            if (!ShopEditor.validCategoryId(id)) {
                getLogger().warning("Shop: categories/" + fileName + " is ignored - a category file name may only"
                        + " use letters, digits, _ and -, because the name is the id players type after /shop.");
                continue;
            }
            // An id is claimed only by a file that loaded and was not empty. A broken or empty
            // first file lets a later case-variant take the id.
            if (owners.containsKey(id)) {
                // Ids differ only in case: the first file in name order wins.
                getLogger().warning("Shop: categories/" + fileName + " and categories/"
                        + owners.get(id).getName() + " are the same category '" + id + "' - only the first is used.");
                continue;
            }
            var section = new YamlConfiguration();
            try {
                section.load(file);
            } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException ex) {
                getLogger().severe("Shop: categories/" + fileName + " could not be read, so the category '"
                        + id + "' is missing until it is fixed: " + ex.getMessage());
                continue;
            }
            if (section.getKeys(false).isEmpty()) {
                getLogger().warning("Shop: categories/" + fileName
                        + " is empty - no category '" + id + "'.");
                continue;
            }
            owners.put(id, file);
            out.put(id, section);
        }
        // Both maps are replaced whole at the end. A reader of the volatile fields sees either the
        // old set or the new one, never a half-built one.
        categoryFiles = Map.copyOf(owners);
        categoryFileSections = java.util.Collections.unmodifiableMap(out);
        return out;
    }

    /** The folder category files live in, whether or not it exists yet. */
    File categoriesFolder() {
        return new File(shopFile.file().getParentFile(), "categories");
    }

    /** The file a category lives in, or null when it lives in shop.yml. */
    File categoryFile(String categoryId) {
        return categoryFiles.get(categoryId);
    }

    /**
     * A category's section: from the category files read last time, otherwise
     * from the categories in shop.yml.
     */
    ConfigurationSection categorySection(String categoryId) {
        // A category file takes precedence over a category of the same id in shop.yml.
        ConfigurationSection cached = categoryFileSections.get(categoryId);
        if (cached != null) return cached;
        return shopFile.yaml().getConfigurationSection("categories." + categoryId);
    }

    /** Whether a category made in the editor gets its own file. Off by default. */
    boolean newCategoriesAsFiles() {
        return config().yaml().getBoolean("editor.category-files", false);
    }

    /**
     * Warns about entries paid with a cost-command that name no
     * {@code balance-placeholder}: this shop cannot check whether the buyer
     * can afford them.
     */
    private void warnUngedeckteEintraege() {
        List<String> missing = new ArrayList<>();
        for (ShopCategory category : catalog.categories().values()) {
            for (ShopEntry entry : category.entries()) {
                if (!entry.paysByCommand()) continue;
                // A null and an empty placeholder are both treated as naming none.
                if (entry.balancePlaceholder() == null || entry.balancePlaceholder().isEmpty()) {
                    missing.add(category.id() + "/" + entry.id());
                }
            }
        }
        if (missing.isEmpty()) return;
        getLogger().warning("These shop entries are paid with a cost-command but name no"
                + " balance-placeholder, so this shop cannot check whether the buyer can afford"
                + " them - if the other plugin does not refuse, they are free: " + String.join(", ", missing));
        getLogger().warning("Add balance-placeholder to each of them to close that.");
    }

    private void startSaveTask() {
        // The previous timer is cancelled so a reload never leaves two save tasks running.
        if (saveTask != null) saveTask.cancel();
        // The interval is counted in ticks, at 20 per second, with a floor of 30 seconds. The
        // default of 300 seconds gives 6000 ticks.
        long time = 20L * Math.max(30,
                config().yaml().getInt("data.save-interval-seconds", 300));
        saveTask = Scheduler.timer(this, () -> store.save(false, false), time, time);
    }

    /**
     * Re-reads the settings, shop.yml, menu-buy.yml and the category files.
     * Open shop and editor menus are closed first, so no menu buys from the
     * old catalog.
     */
    public void reload() {
        // Menus are closed first. Then settings must be read before the catalog is built, and the
        // save task is restarted last so a changed interval takes effect.
        closeShopMenus();
        config().load(true);
        shopFile.load(false);
        buyMenuFile.load(false);
        readSettings();
        buildCatalog();
        startSaveTask();
    }

    /** Closes every open shop and editor menu. */
    private void closeShopMenus() {
        Menus.closeAll(this, holder -> holder instanceof ShopMenu
                || holder instanceof EditorMenu);
    }

    /**
     * Re-reads the catalog after the editor wrote a change to disk. Only shop
     * menus are closed; editor menus stay open.
     */
    void catalogChanged() {
        Menus.closeAll(this, holder -> holder instanceof ShopMenu);
        shopFile.load(false);
        buildCatalog();
    }

    /** The shop editor. */
    ShopEditor editor() {
        return editor;
    }

    /** Tells the sender what the prices in shop.yml are multiplied by, if anything. */
    void tellPriceMultiplier(org.bukkit.command.CommandSender to) {
        if (priceMultiplier.equals(PriceMultiplier.NONE)) return;
        tell(to, "editor-multiplier", Map.of(
                "money", String.valueOf(priceMultiplier.money()),
                "points", String.valueOf(priceMultiplier.points()),
                "cost_command", String.valueOf(priceMultiplier.costCommand())));
    }

    /** The shop.yml file. */
    File shopFile() {
        return shopFile.file();
    }

    /** The settings config, live; a copy would go stale the first time the config is reloaded. */
    YamlConfiguration settings() {
        return config().yaml();
    }

    public Catalog catalog() {
        return catalog;
    }

    public BuyMenuConfig buyMenu() {
        return buyMenu;
    }

    public ShopStore store() {
        return store;
    }

    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    public boolean hideLockedCategories() {
        return hideLockedCategories;
    }

    public boolean hideLockedGoods() {
        return hideLockedGoods;
    }

    public String afterPurchase() {
        return afterPurchase;
    }

    public String usePermission() {
        return usePermission;
    }

    public String reloadPermission() {
        return reloadPermission;
    }

    public String adminPermission() {
        return adminPermission;
    }

    public void openMain(Player player) {
        sound(player, "open");
        new MainMenu(player, this).open();
    }

    /**
     * Opens a category, or runs its command as the player when it has one.
     */
    public void openCategory(Player player, ShopCategory category) {
        // An empty command means an ordinary category that opens a menu.
        if (!category.command().isEmpty()) {
            String command = Text.apply(category.command(),
                    Map.of("player", player.getName()));
            player.closeInventory();
            // The command runs as the player, with the player's permissions. The menu is closed
            // first.
            org.bukkit.Bukkit.dispatchCommand(player, command);
            return;
        }
        sound(player, "open");
        new CategoryMenu(player, this, category.id(), 0).open();
    }

    /** Whether the player has the entry's permission, if it names one. */
    public boolean allowed(Player player, ShopEntry entry) {
        // An empty permission means every player may buy the entry.
        return entry.permission().isEmpty() || player.hasPermission(entry.permission());
    }

    /** The player's balance: points from the store, money from the economy. */
    public double balance(Player player, Currency currency) {
        // A player with no stored data reads as 0 points.
        if (currency == Currency.POINTS) {
            ShopData data = store.find(player.getUniqueId());
            return data == null ? 0D : data.points();
        }
        return economy().balance(player);
    }

    /** The balance in another plugin's currency, logging why it could not be read. */
    private Double fremdesGuthaben(Player player, ShopEntry entry) {
        return fremdesGuthaben(player, entry, true);
    }

    /**
     * The balance in another plugin's currency, read through the entry's
     * balance-placeholder: null when the entry names none, NaN when it
     * cannot be read.
     *
     * @param warn whether to log why the balance could not be read
     */
    private Double fremdesGuthaben(Player player, ShopEntry entry, boolean warn) {
        String placeholder = entry.balancePlaceholder();
        if (placeholder == null || placeholder.isEmpty()) return null;
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            if (warn) getLogger().warning("Shop: " + entry.label() + " is paid with a cost-command and names"
                    + " a balance-placeholder, but PlaceholderAPI is not installed."
                    + " The purchase is refused rather than given away.");
            return Double.NaN;
        }
        String value = PlaceholderBridge.apply(player, placeholder);
        // PlaceholderAPI hands back the placeholder text unchanged when nothing resolves it. That
        // case is treated like a blank answer.
        if (value == null || value.isBlank() || value.equals(placeholder)) {
            if (warn) getLogger().warning("Shop: nobody answers " + placeholder
                    + " - is the plugin that owns that currency installed?");
            return Double.NaN;
        }
        // Drop thousands separators and everything that is not part of a number.
        String cleaned = value.replace(",", "").replaceAll("[^0-9.-]", "");
        try {
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException ex) {
            if (warn) getLogger().warning("Shop: " + placeholder + " answered \"" + value
                    + "\", which is not a number - the purchase is refused.");
            return Double.NaN;
        }
    }

    /**
     * An entry's spendable balance, or null when this shop cannot read it.
     */
    Double guthaben(Player player, ShopEntry entry) {
        if (!entry.paysByCommand()) return balance(player, entry.currency());
        // An unreadable balance (NaN) is reported as unknown.
        Double read = fremdesGuthaben(player, entry, false);
        // Reads without logging. An unreadable balance and a missing placeholder both come back as
        // null.
        return read == null || read.isNaN() ? null : read;
    }

    /**
     * A price as text; {@code full} adds the currency name. Entries paid by
     * cost-command use their own currency name.
     */
    String betrag(ShopEntry entry, double amount, boolean full) {
        if (!entry.paysByCommand()) {
            Currency currency = entry.currency();
            return full ? catalog.defaults().amount(currency, amount)
                    : currency.format(amount);
        }
        String symbol = entry.currencyName();
        // With full set and a name present, this gives something like "250 Gems". Otherwise it
        // gives just "250".
        return full && symbol != null && !symbol.isEmpty()
                ? zahl(amount) + " " + symbol
                : zahl(amount);
    }

    /**
     * The currency name for an entry; empty when a cost-command entry names none.
     */
    String waehrung(ShopEntry entry) {
        if (!entry.paysByCommand()) return catalog.defaults().label(entry.currency());
        return entry.currencyName() == null ? "" : entry.currencyName();
    }

    private String waehrungsname(ShopEntry entry, Currency fallback) {
        String symbol = entry.currencyName();
        // Falls back to the shop's own label for the given currency when the entry names none.
        return symbol == null || symbol.isEmpty() ? catalog.defaults().label(fallback) : symbol;
    }

    /** A number as text, without decimals when it is whole. */
    private static String zahl(double amount) {
        // A whole value prints without decimals: 5.0 gives "5", while 2.5 stays "2.5". Infinity is
        // excluded because floor leaves it unchanged.
        if (amount == Math.floor(amount) && !Double.isInfinite(amount)) {
            return String.valueOf((long) amount);
        }
        return String.valueOf(amount);
    }

    public String shardCategory() {
        return shardCategory;
    }

    /** The purchase cooldown in milliseconds. */
    public long cooldownMillis() {
        return cooldownMillis;
    }

    private long cooldownMillis;

    /** Withdraw a price in either currency. */
    private boolean charge(Player player, Currency currency, double amount) {
        // A zero or negative price charges nothing and counts as paid.
        if (amount <= 0D) return true;
        if (currency == Currency.POINTS) {
            // Points are whole numbers. A price of 2.5 takes 3 points and 2.4 takes 2. Unlike
            // balance(), store.get is used here rather than find.
            return store.get(player.getUniqueId()).takePoints(Math.round(amount));
        }
        return economy().withdraw(player, amount);
    }

    /**
     * One purchase, end to end: the checks, the charge, the delivery.
     * Returns whether it went through.
     */
    public boolean purchase(Player player, ShopCategory category, ShopEntry entry, int asked) {
        if (!player.hasPermission(usePermission)) {
            refuse(player, "no-permission", Map.of());
            return false;
        }
        if (!category.allowed(player)) {
            refuse(player, "category-locked", Map.of("category", category.label()));
            return false;
        }
        // A category that runs a command sells nothing.
        if (!category.command().isEmpty()) {
            refuse(player, "category-locked", Map.of("category", category.label()));
            return false;
        }
        if (!allowed(player, entry)) {
            refuse(player, "item-locked", Map.of("item", entry.label()));
            return false;
        }

        long now = System.currentTimeMillis();
        Long last = lastPurchase.get(player.getUniqueId());
        // With a 300 ms cooldown and a last purchase 100 ms ago, this refuses and reports 200
        // remaining millis. A cooldown of 0 never refuses.
        if (last != null && now - last < cooldownMillis) {
            refuse(player, "cooldown", Map.of("millis", String.valueOf(cooldownMillis - (now - last))));
            return false;
        }

        // The amount is clamped to at least 1 and at most fillCap. For example, asking for 0 gives
        // 1, and asking for 1000 with a cap of 64 gives 64.
        int amount = Math.max(1, Math.min(asked, fillCap(entry)));
        Currency currency = entry.currency();
        double price = entry.totalPrice(amount);

        // Another plugin's currency: refuse when its balance cannot be read
        // or is too low. Without a balance-placeholder there is no check.
        if (entry.paysByCommand()) {
            Double balance = fremdesGuthaben(player, entry);
            // NaN means a placeholder is named but unreadable. The purchase is refused rather than
            // left to the other plugin.
            if (balance != null && balance.isNaN()) {
                refuse(player, "currency-unavailable", Map.of("currency", waehrungsname(entry, currency)));
                return false;
            }
            // A null balance means the entry names no balance-placeholder. In that case there is
            // no affordability check at all, and the other plugin alone decides.
            if (balance != null && balance < price) {
                refuse(player, "not-enough-currency", Map.of(
                        "currency", waehrungsname(entry, currency),
                        "price", zahl(price), "balance", zahl(balance),
                        "missing", zahl(Math.max(0D, price - balance))));
                return false;
            }
        } else if (currency == Currency.MONEY && price > 0D && !economy().available()) {
            refuse(player, "no-economy", Map.of());
            return false;
        }
        // When refuseWhenFull is off, the purchase goes ahead and whatever does not fit is dropped
        // at the player's feet by giveInChunks.
        if (entry.needsInventorySpace() && refuseWhenFull
                && freeSpaceFor(player, entry.payload()) < amount) {
            refuse(player, "inventory-full", Map.of());
            return false;
        }

        java.util.UUID id = player.getUniqueId();
        // Delivery commands are built before anything is charged. A purchase paid by cost-command
        // therefore delivers exactly what was priced for this amount.
        List<String> delivery = lieferBefehle(player, entry, amount);
        if (entry.paysByCommand()) {
            // Only one cost-command purchase per player at a time.
            if (!charging.add(id)) return false;
            // The cooldown is recorded before any cost command runs. It therefore still applies
            // when a cost command later fails. For shop currencies it is recorded only after a
            // successful charge.
            merkeKauf(id, now);
            List<String> cost = entry.costCommands(player.getName(), id.toString(), amount, price);
            // Without Folia the whole purchase runs here, synchronously. The finally block
            // releases the charging mark whether the commands succeed, fail or throw.
            if (!Scheduler.folia()) {
                try {
                    return perBefehlBezahlen(player, entry, amount, price, cost, delivery);
                } finally {
                    charging.remove(id);
                }
            }
            // Folia: console commands run on the global region.
            Scheduler.global(this, () -> {
                try {
                    perBefehlBezahlen(player, entry, amount, price, cost, delivery);
                } finally {
                    charging.remove(id);
                }
            });
            return true;
        }

        if (!charge(player, currency, price)) {
            // The balance is read after the failed charge, so "missing" reflects what the player
            // has now. It is never negative.
            double balance = balance(player, currency);
            double missing = Math.max(0D, price - balance);
            Catalog.Defaults defaults = catalog.defaults();
            refuse(player, currency == Currency.POINTS ? "not-enough-points" : "not-enough-money", Map.of(
                    "price", currency.format(price),
                    "price_full", defaults.amount(currency, price),
                    "balance", currency.format(balance),
                    "balance_full", defaults.amount(currency, balance),
                    "missing", currency.format(missing),
                    "missing_full", defaults.amount(currency, missing),
                    // {currency} is the shop's own currency label here.
                    "currency", defaults.label(currency)));
            return false;
        }
        merkeKauf(id, now);

        // Under Folia, console delivery runs on the global region first and the hand-over follows
        // on the buyer's scheduler. With no delivery commands, the hand-over runs right here.
        if (!delivery.isEmpty() && Scheduler.folia()) {
            // Folia: the console commands on the global region, the hand-over
            // on the buyer's own scheduler.
            Scheduler.global(this, () -> {
                konsoleLiefern(player, entry, delivery);
                beimSpieler(player, () -> uebergeben(player, entry, amount, price, true));
            });
            return true;
        }
        konsoleLiefern(player, entry, delivery);
        uebergeben(player, entry, amount, price, false);
        return true;
    }

    /**
     * Records a purchase for the cooldown, dropping entries whose cooldown
     * has passed once the map grows past 128.
     */
    private void merkeKauf(java.util.UUID id, long now) {
        lastPurchase.put(id, now);
        // Pruning starts only past 128 entries, and only expired entries are removed. The map can
        // still hold more than 128 while every entry is within its cooldown.
        if (lastPurchase.size() > 128) {
            lastPurchase.entrySet().removeIf(e -> now - e.getValue() > cooldownMillis);
        }
    }

    /**
     * Run the cost commands, in order, and refuse the purchase the moment one of them fails.
     */
    private boolean perBefehlBezahlen(Player player, ShopEntry entry, int amount, double price,
                                       List<String> cost, List<String> delivery) {
        // Commands run strictly in order and stop at the first failure. Earlier cost commands are
        // not undone, and no delivery command runs.
        for (String command : cost) {
            if (!konsole(command)) {
                getLogger().warning("Shop: the cost-command '" + command + "' of " + entry.label()
                        + " failed for " + player.getName() + " - nothing was delivered."
                        + (cost.size() > 1 ? " Cost lines before it had already run." : ""));
                // Tell the player on their own scheduler.
                beimSpieler(player, () -> {
                    if (player.isOnline()) {
                        refuse(player, "purchase-failed", Map.of(
                                "item", entry.label(),
                                "currency", waehrungsname(entry, entry.currency())));
                    }
                });
                return false;
            }
        }
        konsoleLiefern(player, entry, delivery);
        // Only checked under Folia, where the hand-over happens later on the player's scheduler.
        // Without Folia the hand-over follows at once.
        if (Scheduler.folia() && !player.isOnline()) {
            getLogger().severe("Shop: " + player.getName() + " paid for " + amount + "x "
                    + entry.label() + " but left before it was handed over - give it by hand.");
            return true;
        }
        beimSpieler(player, () -> uebergeben(player, entry, amount, price, Scheduler.folia()));
        return true;
    }

    /**
     * The console commands that deliver a command entry, built before
     * anything is charged.
     */
    private static List<String> lieferBefehle(Player player, ShopEntry entry, int amount) {
        if (entry.kind() != ShopEntry.Kind.COMMAND) return List.of();
        List<String> commands = new ArrayList<>();
        // With per-unit commands, buying 3 runs the command lines three times with amount 1 and
        // unit 1 to 3. Otherwise they run once with amount 3 and unit 1.
        int deliveries = entry.commandPerUnit() ? amount : 1;
        for (int unit = 1; unit <= deliveries; unit++) {
            commands.addAll(entry.commands(player.getName(),
                    player.getUniqueId().toString(), entry.commandPerUnit() ? 1 : amount, unit));
        }
        return commands;
    }

    private void konsoleLiefern(Player player, ShopEntry entry, List<String> commands) {
        for (String command : commands) {
            if (!konsole(command)) {
                getLogger().warning("Shop: " + player.getName() + " paid for " + entry.label()
                        + ", but '" + command + "' failed - run it by hand.");
            }
        }
    }

    /** Runs a console command; false when it failed or threw. */
    private boolean konsole(String command) {
        try {
            return org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), command);
        } catch (RuntimeException ex) {
            getLogger().warning("Shop: '" + command + "' threw " + ex);
            return false;
        }
    }

    /** Runs the work on the player's scheduler under Folia, otherwise right away. */
    private void beimSpieler(Player player, Runnable work) {
        if (!Scheduler.folia()) {
            work.run();
            return;
        }
        try {
            Scheduler.atEntity(this, player, work);
        } catch (RuntimeException ex) {
            getLogger().warning("Shop: could not get back to " + player.getName() + ": " + ex);
        }
    }

    private void uebergeben(Player player, ShopEntry entry, int amount, double price, boolean remenu) {
        int dropped = 0;
        switch (entry.kind()) {
            case ITEM, ENCHANTMENT -> {
                // Measured before giving, because giving fills the very space being counted.
                dropped = Math.max(0, amount - freeSpaceFor(player, entry.payload()));
                giveInChunks(player, entry.payload(), amount);
            }
            // The key count is keysPerUnit times amount. For example, 2 keys per unit times 5
            // units gives 10.
            case KEY -> store.get(player.getUniqueId()).addKeys(entry.crateId(),
                    entry.keysPerUnit() * amount);
            default -> {
                // Command goods were delivered by console commands before this.
            }
        }
        Map<String, String> said = Map.of("amount", String.valueOf(amount), "item", entry.label(),
                "price", betrag(entry, price, false),
                "price_full", betrag(entry, price, true),
                "currency", waehrung(entry));
        tell(player, "purchased", said);
        announce(player, said);
        if (dropped > 0) tell(player, "dropped", Map.of("amount", String.valueOf(dropped)));
        sound(player, "purchase");
        // Refresh an open shop menu.
        if (remenu && player.getOpenInventory().getTopInventory().getHolder() instanceof ShopMenu menu) {
            menu.refresh();
        }
    }

    /** Gives items in stacks of at most {@code getMaxStackSize}, dropping what does not fit. */
    private static void giveInChunks(Player player, ItemStack payload, int amount) {
        // For example, 100 items with a stack size of 64 go as 64 then 36. With a stack size of 16
        // they go as six stacks of 16 and then 4.
        int chunk = Math.max(1, payload.getMaxStackSize());
        int remaining = amount;
        while (remaining > 0) {
            int take = Math.min(remaining, chunk);
            ItemStack part = payload.clone();
            part.setAmount(take);
            player.getInventory().addItem(part).values().forEach(
                    leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            remaining -= take;
        }
    }

    /**
     * The most one purchase may take: the entry's max amount when it is below
     * 64, otherwise 36 full stacks.
     */
    int fillCap(ShopEntry entry) {
        // Below 64, the entry's own max amount is the cap as it stands. Otherwise the cap is 36
        // full stacks: 2304 for a stack size of 64, 576 for 16. A null payload counts as 64 per
        // stack.
        if (entry.maxAmount() < 64) return entry.maxAmount();
        int stack = entry.payload() == null ? 64 : Math.max(1, entry.payload().getMaxStackSize());
        return 36 * stack;
    }

    /**
     * The most a player can take from this entry right now: how often they
     * can afford it, and how much fits in their inventory.
     */
    int fillAmount(Player player, ShopEntry entry) {
        int cap = fillCap(entry);
        if (entry.needsInventorySpace()) {
            cap = Math.min(cap, freeSpaceFor(player, entry.payload()));
        }
        // Priced for one unit. A free entry skips reading the balance entirely.
        double price = entry.totalPrice(1);
        // An unknown balance does not limit the amount.
        Double balance = price > 0D ? guthaben(player, entry) : null;
        // The amount is capped by how many units the balance buys. For example, a balance of 250
        // at 40 each gives 6.
        if (balance != null) cap = (int) Math.min(cap, java.math.BigDecimal.valueOf(balance)
                .divide(java.math.BigDecimal.valueOf(price), 0, java.math.RoundingMode.FLOOR).doubleValue());
        // Never below 1, even when the player can afford nothing. purchase() then refuses with the
        // proper message.
        return Math.max(1, cap);
    }

    /** How many items of this kind fit, counting partially filled stacks. */
    static int freeSpaceFor(Player player, ItemStack payload) {
        int perStack = Math.max(1, payload.getMaxStackSize());
        int free = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            // An empty slot counts as a whole stack. A partial stack counts only when it is
            // similar to the payload, and only for its remaining room.
            if (stack == null || stack.getType().isAir()) {
                free += perStack;
            } else if (stack.getAmount() < perStack && stack.isSimilar(payload)) {
                free += perStack - stack.getAmount();
            }
        }
        return free;
    }

    /** Messages carry the prefix; blank means no message at all, never a bare one. */
    public void tell(org.bukkit.command.CommandSender to, String key, Map<String, String> placeholders) {
        String message = config().yaml().getString("messages." + key, "");
        // An empty or missing key sends nothing. The prefix is never sent on its own.
        if (message == null || message.isEmpty()) return;
        to.sendMessage(Text.chat(Text.apply(
                config().yaml().getString("prefix", "") + message, placeholders)));
    }

    public void tell(org.bukkit.command.CommandSender to, String key) {
        tell(to, key, Map.of());
    }

    private void announce(Player player, Map<String, String> placeholders) {
        String bar = config().yaml().getString("messages.purchased-action-bar", "");
        if (bar != null && !bar.isEmpty()) {
            Text.actionBar(player, Text.apply(bar, placeholders));
        }
        String title = config().yaml().getString("messages.purchased-title", "");
        String sub = config().yaml().getString("messages.purchased-subtitle", "");
        if ((title == null || title.isEmpty()) && (sub == null || sub.isEmpty())) return;
        player.sendTitle(
                title == null || title.isEmpty() ? "" : Text.chat(Text.apply(title, placeholders)),
                sub == null || sub.isEmpty() ? "" : Text.chat(Text.apply(sub, placeholders)),
                4, 20, 4);
    }

    private void refuse(Player player, String key, Map<String, String> placeholders) {
        tell(player, key, placeholders);
        sound(player, "denied");
    }

    public void sound(Player player, String key) {
        Sfx sound = sounds.get(key);
        // A sound with an empty name, or no config entry at all, plays nothing.
        if (sound == null || sound.name().isEmpty()) return;
        player.playSound(player.getLocation(), sound.name(), sound.volume(), sound.pitch());
    }
}
