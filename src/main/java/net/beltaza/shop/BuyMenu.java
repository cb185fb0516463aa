/*
 * Shows the buy screen for one good of one category: the configured layout filled with placeholder
 * values, the quantity buttons, a preview of the good, and confirm and cancel buttons. The
 * constructor works out the title once. Each draw looks the category and good up again in
 * plugin.catalog() and builds the placeholder map from the current amount. onClick sends each
 * click to a handler by its action id: cancel goes back to CategoryMenu on fromPage, confirm buys
 * amount behind a cooldown, and any action with an amount-change edits amount and redraws.
 */
package net.beltaza.shop;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.shop.lib.gui.ItemSpec;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The buy screen: a preview of a good, the quantity controls and the confirm
 * and cancel buttons.
 */
final class BuyMenu extends ShopMenu {

    private final String categoryId;
    private final String entryId;
    private final int fromPage;
    private final int rows;
    private final String title;
    /**
     * The chosen quantity, shared by placeholders, preview and purchase. The step buttons keep it
     * in 1..effectiveMax; a shift-click on a raising button sets it to whatever fillAmount
     * returns.
     */
    private int amount = 1;
    /**
     * Time in milliseconds before which confirm clicks are ignored. It starts at 0, so the first
     * confirm always passes.
     */
    private long kaufSperreBis;

    BuyMenu(Player viewer, ShopPlugin plugin, String categoryId, String entryId, int fromPage) {
        super(viewer, plugin);
        this.categoryId = categoryId;
        this.entryId = entryId;
        this.fromPage = fromPage;
        BuyMenuConfig config = plugin.buyMenu();
        this.rows = config.menu().rows();
        ShopCategory category = plugin.catalog().category(categoryId);
        // The entry is null when either the category or the entry id is unknown. The title then
        // uses empty strings for the missing labels.
        ShopEntry entry = category == null ? null : category.entry(entryId);
        // The title is fixed at construction and only knows item and category, so later amount
        // changes never show in it.
        this.title = Text.apply(config.menu().title(), Map.of(
                "item", entry == null ? "" : entry.label(),
                "category", category == null ? "" : category.label()));
    }

    @Override protected String title() { return title; }
    @Override protected int rows() { return rows; }

    /**
     * Callers must pass a non-null category and entry; draw calls this only after its null check.
     * Each price key and its _full twin come from the same betrag call, differing only in the
     * boolean flag. When guthaben returns null, balance shows as "?".
     */
    private Map<String, String> placeholders(ShopCategory category, ShopEntry entry) {
        Map<String, String> values = new HashMap<>();
        values.put("item", entry.label());
        values.put("category", category.label());
        values.put("amount", String.valueOf(amount));
        values.put("max", String.valueOf(entry.effectiveMax()));
        double total = entry.totalPrice(amount);
        values.put("price", plugin.betrag(entry, total, false));
        values.put("price_full", plugin.betrag(entry, total, true));
        values.put("unit_price", plugin.betrag(entry, entry.price(), false));
        values.put("unit_price_full", plugin.betrag(entry, entry.price(), true));
        values.put("currency", plugin.waehrung(entry));
        Double balance = plugin.guthaben(viewer, entry);
        values.put("balance", balance == null ? "?" : plugin.betrag(entry, balance, false));
        values.put("balance_full", balance == null ? "?" : plugin.betrag(entry, balance, true));
        return values;
    }

    @Override
    protected void draw() {
        ShopCategory category = plugin.catalog().category(categoryId);
        ShopEntry entry = category == null ? null : category.entry(entryId);
        // If the good can no longer be found, nothing is drawn.
        if (entry == null) return;
        BuyMenuConfig config = plugin.buyMenu();
        Map<String, String> values = placeholders(category, entry);
        config.menu().render(getInventory(), values);

        // Any button whose action has a configured stack size is redrawn with that count. For
        // example, a "+10" button with stack-size 10 shows ten items; a size of 0 leaves the
        // rendered item alone.
        for (int slot = 0; slot < getInventory().getSize(); slot++) {
            String action = config.menu().actionAt(slot);
            if (action == null) continue;
            int size = config.stackSize(action);
            ItemStack button = getInventory().getItem(slot);
            if (size > 0 && button != null) {
                button.setAmount(size);
                put(slot, button);
            }
        }
        // A good whose effective maximum is 1 or less has nothing to adjust, so its quantity
        // buttons are replaced.
        if (entry.effectiveMax() <= 1) hideAmountButtons(config);

        // The preview is placed last, so it overrides whatever render put in those slots.
        for (int slot : config.menu().slotsOfAction(BuyMenuConfig.ACTION_PREVIEW)) {
            put(slot, preview(entry, config, values));
        }
    }

    private ItemStack preview(ShopEntry entry, BuyMenuConfig config, Map<String, String> values) {
        ItemStack icon = entry.icon();
        // Only the displayed count is clamped to 1..max stack size; amount 100 on a 64-stack item
        // shows 64, and amount itself stays 100.
        icon.setAmount(Math.max(1, Math.min(amount, icon.getMaxStackSize())));
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            // An empty template keeps the good's own name; lore is handled the same way.
            if (!config.previewName().isEmpty()) {
                meta.setDisplayName(Text.item(Text.apply(config.previewName(), values)));
            }
            if (!config.previewLore().isEmpty()) {
                meta.setLore(Text.lore(Text.apply(config.previewLore(), values)));
                // Keep the good's enchantments visible after replacing the lore.
                entry.revealEnchantments(meta);
            }
            icon.setItemMeta(meta);
        }
        return icon;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        ShopCategory category = plugin.catalog().category(categoryId);
        ShopEntry entry = category == null ? null : category.entry(entryId);
        // If the good has disappeared from the catalogue, the screen is closed instead of acting
        // on it.
        if (entry == null) { spaeter(viewer::closeInventory); return; }
        BuyMenuConfig config = plugin.buyMenu();
        String action = config.menu().actionAt(event.getSlot());
        if (action == null) return;

        switch (action) {
            case BuyMenuConfig.ACTION_CANCEL -> {
                plugin.sound(viewer, "click");
                spaeter(() -> new CategoryMenu(viewer, plugin, categoryId, fromPage).open());
            }
            case BuyMenuConfig.ACTION_CONFIRM -> {
                if (System.currentTimeMillis() < kaufSperreBis) return;
                // The cooldown starts before the purchase, so a failed purchase also blocks the
                // next confirm for cooldownMillis.
                kaufSperreBis = System.currentTimeMillis() + plugin.cooldownMillis();
                // A failed purchase still redraws, so prices and balance shown are current.
                if (plugin.purchase(viewer, category, entry, amount)) afterPurchase();
                else refresh();
            }
            default -> {
                Integer change = config.amountChange(action);
                // Actions with no amount-change, such as preview, do nothing here.
                if (change == null) return;
                // Shift on a raising button uses the plugin's fill amount;
                // otherwise the button's step is clamped to 1..max.
                int wanted = (change > 0 && event.isShiftClick())
                        ? plugin.fillAmount(viewer, entry)
                        : clamp(amount + change, entry.effectiveMax());
                // With amount 1, a step of -1 gives clamp(0, max) = 1, so there is no sound and no
                // redraw.
                if (wanted == amount) return;
                amount = wanted;
                plugin.sound(viewer, "amount");
                refresh();
            }
        }
    }

    private void afterPurchase() {
        // "close" closes the screen and "stay" redraws this screen. Any other value returns to the
        // category page the player came from.
        switch (plugin.afterPurchase()) {
            case "close" -> spaeter(viewer::closeInventory);
            case "stay" -> refresh();
            default -> spaeter(() -> new CategoryMenu(viewer, plugin, categoryId, fromPage).open());
        }
    }

    /** Removes the quantity buttons from a screen whose quantity cannot change. */
    private void hideAmountButtons(BuyMenuConfig config) {
        ItemSpec filler = config.menu().item("filler");
        for (int slot = 0; slot < getInventory().getSize(); slot++) {
            String action = config.menu().actionAt(slot);
            if (action == null || config.amountChange(action) == null) continue;
            ItemStack item = filler == null ? null : filler.build();
            // With no filler, or a filler that builds to air, the slot is emptied.
            put(slot, item == null || item.getType().isAir() ? null : item);
        }
    }

    /** Keeps {@code value} inside {@code 1..max}. */
    private static int clamp(int value, int max) { return Math.max(1, Math.min(value, max)); }
}
