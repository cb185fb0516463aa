/*
 * Plays through the shop menus as a player: the main menu and its doorway slot, /shop <category>
 * and /shardshop, paged category menus, click settings, and the buy menu with its amount buttons
 * and after-purchase modes. settings() and lockedKeys() build variants of the bundled resources by
 * passing search and replace text pairs to resource(). Tests that need a second configuration stop
 * the server and call start() again.
 */
package net.beltaza.shop;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 2-5: the main menu, /shop and /shardshop, the category menu and the buy menu. */
class MenuTest extends ServerTest {

    /** settings.yml without the purchase cooldown, with further replacements. */
    static String settings(String... more) {
        // The first pair turns off the purchase cooldown so that repeated buy clicks are not
        // refused; any further pairs are appended after it.
        return resource("settings.yml", Stream.concat(Stream.of("cooldown-millis: 300", "cooldown-millis: 0"), Stream.of(more)).toArray(String[]::new));
    }

    /** shop.yml with the keys category behind the permission shop.vip. */
    static String lockedKeys() {
        // Adds a permission line directly under the keys label.
        return resource("shop.yml", "label: Keys", "label: Keys\n    permission: shop.vip");
    }

    /** Job 2: /shop opens the main menu; a category click opens it, the doorway runs its command, close closes. */
    @Test
    void mainMenuOpensCategoriesAndTheDoorway() {
        start();
        // The main menu has 3 rows; slot 10 holds General, 16 the doorway and 22 close.
        assertHas(run("join Steve", "Steve: /shop"), "menu opened: Shop (3 rows)");
        assertHas(run("click Steve 10"), "menu opened: General (1/1)");
        run("Steve: /shop");
        assertHas(run("click Steve 16"), "menu opened: Shard Shop");
        run("Steve: /shop");
        // Slot 0 is filler, so clicking it prints nothing.
        assertTrue(run("click Steve 0").isEmpty());
        assertHas(run("click Steve 22"), "menu closed");
        assertNull(server.player("Steve").menu());
    }

    /** A locked category is hidden when set so and refused on click; the doorway runs as the player with %player%. */
    @Test
    void lockedCategoryAndDoorwayCommand() {
        // The doorway command becomes 'shop %player%', so clicking it runs /shop Steve as Steve,
        // and the refusal shows that %player% was filled in.
        start("settings.yml", settings("hide-locked-categories: false", "hide-locked-categories: true"),
                "shop.yml", lockedKeys().replace("command: 'shop shards'", "command: 'shop %player%'"));
        assertHasNot(run("join Steve", "Steve: /shop"), "slot 14: TRIPWIRE_HOOK");
        // Even though the locked icon is hidden, a click on its slot is still checked and refused.
        List<String> out = run("click Steve 14");
        assertHas(out, "You may not open Keys.");
        assertHasNot(out, "menu opened");
        assertHas(run("perm Steve shop.vip", "Steve: /shop"), "slot 14: TRIPWIRE_HOOK");
        assertHas(run("click Steve 14"), "menu opened: Keys");
        run("Steve: /shop");
        out = run("click Steve 16");
        assertHas(out, "menu closed");
        assertHas(out, "There is no category Steve.");
    }

    /** Job 3: /shop <category> in any case; unknown and locked refused; players only, with the use permission; /shardshop. */
    @Test
    void shopCategoryCommandAndShardshop() {
        start("shop.yml", lockedKeys());
        // The id is matched regardless of case, and tools has 2 pages.
        assertHas(run("join Steve", "Steve: /shop TOOLS"), "menu opened: Tools (1/2)");
        assertHas(run("Steve: /shop nope"), "There is no category nope.");
        assertHas(run("Steve: /shop keys"), "You may not open Keys.");
        // crystals is the category that opens Shard Shop, the same menu /shardshop opens.
        assertHas(run("Steve: /shop crystals"), "menu opened: Shard Shop");
        assertHas(run("Steve: /shardshop"), "menu opened: Shard Shop");
        assertHas(run("shop tools"), "Only players can do that.");
        // Without skshop.use even the bare /shop is refused.
        assertHas(run("perm Steve -skshop.use", "Steve: /shop"), "You may not do that.");
        server.stop();
        // An empty shardshop-category turns /shardshop off.
        start("settings.yml", settings("shardshop-category: shards", "shardshop-category: ''"));
        assertHas(run("join Steve", "Steve: /shardshop"), "The shard shop is turned off.");
    }

    /** Job 4: pages (only existing ones offered), back, close; left click opens the buy menu, right click in general buys 16. */
    @Test
    void categoryMenuPagesAndClicks() {
        start("settings.yml", settings());
        List<String> out = run("join Steve", "money Steve 2000", "Steve: /shop tools");
        // On page 1 the previous-page slot 21 is a gray pane and does nothing.
        assertHas(out, "slot 21: GRAY_STAINED_GLASS_PANE");
        assertTrue(run("click Steve 21").isEmpty());
        out = run("click Steve 23");
        assertHas(out, "menu opened: Tools (2/2)");
        assertHas(out, "slot 13: ENCHANTED_BOOK");
        // On the last page the next-page slot 23 is grayed out as well.
        assertHas(out, "slot 23: GRAY_STAINED_GLASS_PANE");
        assertHas(run("click Steve 21"), "menu opened: Tools (1/2)");
        assertHas(run("click Steve 18"), "menu opened: Shop");
        run("Steve: /shop general");
        assertHas(run("click Steve 11"), "menu opened: Buy Diamond");
        run("Steve: /shop general");
        // A right click in general buys 16 at once.
        out = run("click Steve 11 right");
        assertHas(out, "You bought 16x Diamond");
        assertHas(out, "received: DIAMOND x16");
        assertHas(run("click Steve 26"), "menu closed");
    }

    /** Click settings: a number buys that many, none does nothing, the category's own setting wins. */
    @Test
    void clickSettings() {
        // Globally a left click buys 2 and a right click does nothing. general still buys 16 on a
        // right click because its own setting wins, while tools follows the global none.
        start("settings.yml", settings("left-click: menu", "left-click: 2", "right-click: menu", "right-click: none"));
        run("join Steve", "money Steve 5000", "Steve: /shop general");
        assertHas(run("click Steve 11"), "You bought 2x Diamond");
        assertHas(run("click Steve 11 right"), "You bought 16x Diamond");
        run("Steve: /shop tools");
        assertTrue(run("click Steve 11 right").isEmpty());
    }

    /** Job 5: amount buttons within 1..64, shift-fill to what the balance buys, confirm, cancel back to the page. */
    @Test
    void buyMenu() {
        start("settings.yml", settings());
        // 450 money at 100 per diamond, with the buy menu opened on the diamond.
        run("join Steve", "money Steve 450", "Steve: /shop general", "click Steve 11");
        // Slot 11 in the buy menu shows the item, so clicking it does nothing.
        assertTrue(run("click Steve 11").isEmpty());
        // The amount buttons step from 1 to 2, then +10 to 12, then cap at 64, then -10 to 54.
        assertHas(run("click Steve 15"), "Buy 2x for $200");
        assertHas(run("click Steve 16"), "Buy 12x");
        assertHas(run("click Steve 17"), "Buy 64x");
        assertHas(run("click Steve 10"), "Buy 54x");
        // A shift-click fills up to what the balance buys: 450 / 100 gives 4.
        assertHas(run("click Steve 15 shift-left"), "Buy 4x for $400");
        List<String> out = run("click Steve 20");
        assertHas(out, "You bought 4x Diamond");
        assertHas(out, "menu opened: General");
        run("Steve: /shop tools", "click Steve 23", "click Steve 13");
        // In the buy menu, slot 24 returns to the page it was opened from, here page 2 of tools.
        assertHas(run("click Steve 24"), "menu opened: Tools (2/2)");
    }

    /** after-purchase stay redraws the buy menu, close closes it; a refused purchase stays; max-amount 1 hides the amount buttons. */
    @Test
    void afterPurchase() {
        start("settings.yml", settings("after-purchase: category", "after-purchase: stay"),
                "shop.yml", resource("shop.yml", "price: 100", "price: 100\n        max-amount: 1"));
        List<String> out = run("join Steve", "money Steve 150", "Steve: /shop general", "click Steve 11");
        // With max-amount 1, the amount buttons are replaced by gray panes.
        assertHas(out, "slot 15: GRAY_STAINED_GLASS_PANE");
        out = run("click Steve 20");
        assertHas(out, "menu updated: Buy Diamond");
        // After one buy at 100, 150 leaves 50, and the stay mode redraws the buy menu in place.
        assertHas(out, "Balance: $50");
        out = run("click Steve 20");
        // The second buy is refused for lack of money, and the buy menu stays without reopening.
        assertHas(out, "You need $100 but have $50");
        assertHasNot(out, "menu opened");
        server.stop();
        // In close mode, a successful purchase closes the menu.
        start("settings.yml", settings("after-purchase: category", "after-purchase: close"));
        assertHas(run("join Steve", "money Steve 150", "Steve: /shop general", "click Steve 11", "click Steve 20"), "menu closed");
    }
}
