/*
 * Exercises buying from the menus: each test writes SHOP and a cooldown, starts the server, opens
 * category a for Steve and feeds clicks, then checks the printed money lines, received items and
 * refusal messages. restart stops the server and starts it again on the same folder with Vault or
 * PlaceholderAPI left out. The tests rely on the x slots of a menu taking the goods in the order
 * listed, so in a, slot 0 is d and slot 5 is f.
 */
package net.beltaza.shop;

import java.util.List;

import net.beltaza.shop.host.StandInServer;

import org.junit.jupiter.api.Test;

/** Job 6: purchases with money, points and a cost-command currency, and their refusals. */
class PurchaseTest extends ServerTest {

    /**
     * A left click buys left-click pieces and a right click right-click pieces, so a right click
     * on d in a costs 3 × 1.1 = 3.3; s pays by running a command for the price and reads its
     * balance from %skshop_points%, u reads a placeholder nobody answers, and f has no price.
     */
    static final String SHOP = """
            main-menu: {menu: {title: M, layout: [AB-------]}}
            categories:
              a:
                symbol: A
                left-click: 1
                right-click: 3
                menu: {title: A, layout: [xxxxxxxxx]}
                goods:
                  d: {material: DIAMOND, price: 1.1}
                  p: {material: EMERALD, price: 2, currency: points}
                  s: {material: STONE, price: 5, cost-command: 'skshop points take %player% %price%', balance-placeholder: '%skshop_points%', currency-name: Shards}
                  v: {material: GOLD_INGOT, price: 1, permission: shop.vip}
                  u: {material: IRON_INGOT, price: 1, cost-command: say, balance-placeholder: '%nobody_x%', currency-name: Gems}
                  f: {material: PAPER, cost-command: nosuch, currency-name: Gems}
              b:
                symbol: B
                permission: shop.b
                right-click: 1
                menu: {title: B, layout: [xx-------]}
                goods: {d: {material: DIAMOND, price: 1.1}, e: {material: ENDER_PEARL, price: 2}}
            """;

    /** Starts with SHOP and the cooldown given, Steve in category a. */
    List<String> go(long cooldown, String... lines) {
        // Only purchasing.cooldown-millis is written; the plugin fills the other settings from its
        // own copy.
        start("settings.yml", "purchasing: {cooldown-millis: " + cooldown + "}", "shop.yml", SHOP);
        run("join Steve", "Steve: /shop a");
        return run(lines);
    }

    /** Starts again in the same folder with or without Vault and PlaceholderAPI, Steve in category a. */
    List<String> restart(boolean vault, boolean papi, String... lines) {
        // The old server is stopped first so that it has saved its balances before the new one
        // loads the same folder.
        server.stop();
        server = StandInServer.start(folder.toFile(), vault, papi);
        run("join Steve", "Steve: /shop a");
        return run(lines);
    }

    @Test
    void buysWithMoneyPointsAndCostCommand() {
        // The default 300 ms cooldown becomes 0, so clicks that follow each other at once are not
        // refused.
        start("settings.yml", resource("settings.yml", "cooldown-millis: 300", "cooldown-millis: 0"));
        List<String> out = run("join Steve", "money Steve 150", "skshop points give Steve 60",
                "Steve: /shop general", "click Steve 11", "click Steve 20",
                "Steve: /shop keys", "click Steve 13", "click Steve 20",
                "Steve: /shardshop", "click Steve 13", "click Steve 20", "skshop points Steve", "skshop keys Steve");
        // The general diamond costs $100, so 150 drops to 50.
        assertHas(out, "money: 150.00 -> 50.00");
        assertHas(out, "received: DIAMOND x1");
        assertHas(out, "received: AMETHYST_SHARD x1");
        // The vote key takes 50 of the 60 points, so the final 5 means the shard took 5 more.
        assertHas(out, "Steve has 5 points.");
        assertHas(out, "Steve has 1x vote.");
    }

    @Test
    void refusesWithoutPermissionAndWhenLocked() {
        // v costs 1 and needs shop.vip, so money goes from 10 to 9 only once the permission is
        // given; without skskshop.use any click is refused, and shop.b is checked again on a click
        // inside b, not only when b opens.
        List<String> out = go(0, "money Steve 10", "click Steve 3", "perm Steve shop.vip", "click Steve 3",
                "perm Steve -skshop.use", "click Steve 0", "perm Steve skshop.use",
                "perm Steve shop.b", "Steve: /shop b", "perm Steve -shop.b", "click Steve 0 right");
        assertHas(out, "You may not buy Gold Ingot.");
        assertHas(out, "You may not do that.");
        assertHas(out, "You may not open B.");
        assertHas(out, "money: 10.00 -> 9.00");
        assertHasNot(out, "-> 8");
    }

    @Test
    void refusesWhenShortThenCoolsDown() {
        // With $2, three diamonds need 3 × 1.1 = 3.3 and three emeralds 6 points; after 4 points,
        // three stones need 15 Shards read from %skshop_points%; one diamond then takes 2.00 to
        // 0.90, and the second left click within the 60 s cooldown is refused.
        List<String> out = go(60000, "money Steve 2", "click Steve 0 right", "click Steve 1 right",
                "skshop points give Steve 4", "click Steve 2 right", "click Steve 0", "click Steve 0");
        assertHas(out, "You need $3.3 but have $2 ($1.3 missing).");
        assertHas(out, "You need 6 Points but have 0 Points (6 Points missing).");
        assertHas(out, "You need 15 Shards but have 4 (11 missing).");
        assertHas(out, "money: 2.00 -> 0.90");
        assertHas(out, "Slow down - wait");
        assertHasNot(out, "received: STONE");
    }

    @Test
    void refusesUnreadableCurrencyAndFailedCostCommand() {
        // u's placeholder has no expansion, so its balance cannot be read; f's command nosuch
        // fails, so nothing is delivered.
        List<String> out = go(0, "click Steve 4", "click Steve 5");
        assertHas(out, "Gems cannot be read right now - try again later.");
        assertHas(server.log(), "nobody answers %nobody_x%");
        assertHas(out, "Paying for Paper with Gems failed - nothing was delivered.");
        assertHasNot(out, "received:");
        // Without PlaceholderAPI, s cannot read its balance, so its cost command never runs and
        // the 50 points stay.
        out = restart(true, false, "skshop points give Steve 50", "click Steve 2", "skshop points Steve");
        assertHas(out, "Shards cannot be read right now");
        assertHas(server.log(), "PlaceholderAPI is not installed");
        assertHas(out, "Steve has 50 points.");
    }

    @Test
    void refusesWhenFullAndWithoutEconomy() {
        // 2240 stones are 35 stacks of 64, and 63 diamonds leave room for one more in the last
        // slot: three diamonds on a right click do not fit, while one on a left click does and
        // costs 1.1.
        List<String> out = go(0, "money Steve 10", "give Steve STONE 2240", "give Steve DIAMOND 63",
                "click Steve 0 right", "click Steve 0");
        assertHas(out, "Your inventory is full.");
        assertHas(out, "money: 10.00 -> 8.90");
        // Without Vault the money good d is refused, while p still pays with points: 2 points buy
        // one emerald and leave 0.
        out = restart(false, true, "skshop points give Steve 2", "click Steve 0", "click Steve 1", "skshop points Steve");
        assertHas(out, "Money is not available right now.");
        assertHasNot(out, "received: DIAMOND");
        assertHas(out, "received: EMERALD x1");
        assertHas(out, "Steve has 0 points.");
    }

    @Test
    void fillsWhatFitsAndIsAffordable() {
        // The amount shown after shift-left is what both fits and is paid for: 36 empty slots of
        // 16 pearls give 576, after 35 stacks of stone the one free slot gives 16, and $6 at 2
        // each gives 3, whose purchase takes 6.00 to 0.00.
        List<String> out = go(0, "perm Steve shop.b", "money Steve 9999", "Steve: /shop b", "click Steve 1",
                "click Steve 17 shift-left", "give Steve STONE 2240", "click Steve 17 shift-left",
                "money Steve 6", "click Steve 17 shift-left", "click Steve 20");
        assertHas(out, "\"576x Ender Pearl\"");
        assertHas(out, "\"16x Ender Pearl\"");
        assertHas(out, "\"3x Ender Pearl\"");
        assertHas(out, "money: 6.00 -> 0.00");
    }

    @Test
    void buysWhatTheMoneyExactlyPays() {
        // 3 × 1.1 is 3.3000000000000003 in double arithmetic, so this checks that $3.3 still pays
        // for exactly three diamonds and leaves 0.00.
        List<String> out = go(0, "perm Steve shop.b", "money Steve 3.3", "Steve: /shop b", "click Steve 0",
                "click Steve 17 shift-left", "click Steve 20");
        assertHas(out, "\"3x Diamond\"");
        assertHas(out, "money: 3.30 -> 0.00");
    }
}
