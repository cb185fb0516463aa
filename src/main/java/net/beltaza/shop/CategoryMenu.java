/*
 * Shows one page of a category's goods together with its navigation buttons. The constructor
 * clamps the page and fixes rows and title, falling back to 3 rows and "Shop" when the category is
 * unknown. Clicks check the slot's action first. Otherwise the good in that slot is either opened
 * in BuyMenu, which is given this page to return to, or bought directly, depending on the
 * category's left and right click settings.
 */
package net.beltaza.shop;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * A category: the goods on the current page plus the navigation buttons.
 */
final class CategoryMenu extends ShopMenu {

    private final String categoryId;
    private final int page;
    private final int rows;
    private final String title;

    CategoryMenu(Player viewer, ShopPlugin plugin, String categoryId, int page) {
        super(viewer, plugin);
        this.categoryId = categoryId;
        ShopCategory category = plugin.catalog().category(categoryId);
        // The page is clamped once here, so turn and draw always work from a valid index.
        this.page = category == null ? 0 : category.clampPage(page);
        this.rows = category == null ? 3 : category.menu().rows();
        this.title = category == null ? "Shop" : category.title(this.page);
    }

    @Override protected String title() { return title; }
    @Override protected int rows() { return rows; }

    @Override
    protected void draw() {
        ShopCategory category = plugin.catalog().category(categoryId);
        if (category == null) return;
        category.menu().render(getInventory(), Map.of(
                "category", category.label(),
                "page", String.valueOf(page + 1),
                "max_page", String.valueOf(category.pageCount())));
        category.menu().paging(getInventory(), page, category.pageCount());

        for (Map.Entry<Integer, ShopEntry> placed : category.placed(page).entrySet()) {
            ShopEntry entry = placed.getValue();
            // Goods the player may not buy are left out when the config hides them.
            if (!plugin.allowed(viewer, entry) && plugin.hideLockedGoods()) continue;
            put(placed.getKey(), entry.icon());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        ShopCategory category = plugin.catalog().category(categoryId);
        if (category == null) { spaeter(viewer::closeInventory); return; }

        // Navigation buttons take precedence over goods.
        String action = category.menu().actionAt(event.getSlot());
        // A slot that carries any action, even an unknown one, is never treated as a good.
        if (action != null) {
            switch (action) {
                case "back" -> {
                    plugin.sound(viewer, "click");
                    spaeter(() -> new MainMenu(viewer, plugin).open());
                }
                case "previous" -> turn(category, page - 1);
                case "next" -> turn(category, page + 1);
                case "close" -> spaeter(viewer::closeInventory);
                default -> {
                    // Unknown actions do nothing.
                }
            }
            return;
        }

        ShopEntry entry = category.entryAt(page, event.getSlot());
        if (entry == null) return;
        // The click value is taken from the category: 0 means ignore, OPEN_BUY_MENU opens the buy
        // screen, and any other value is the amount bought at once.
        int click = event.isRightClick() ? category.rightClick() : category.leftClick();
        if (click == 0) return;
        // -1 opens the buy screen; any other value buys that amount directly.
        if (click == ShopCategory.OPEN_BUY_MENU) {
            plugin.sound(viewer, "click");
            spaeter(() -> new BuyMenu(viewer, plugin, categoryId, entry.id(), page).open());
            return;
        }
        // Only a successful direct purchase redraws the page.
        if (plugin.purchase(viewer, category, entry, click)) refresh();
    }

    /**
     * Pressing "next" on the last page clamps back to the same page, so there is no sound and no
     * reopen.
     */
    private void turn(ShopCategory category, int target) {
        int clamped = category.clampPage(target);
        if (clamped == page) return;
        plugin.sound(viewer, "click");
        spaeter(() -> new CategoryMenu(viewer, plugin, categoryId, clamped).open());
    }
}
