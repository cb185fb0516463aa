/*
 * Checks what a finished purchase hands to the buyer and what it reports, and how price-multiplier
 * settings change the prices shown and charged. Each test starts the server with its own
 * settings.yml and shop.yml text, buys through scripted clicks, and searches the output. Both
 * tests turn off the purchase cooldown so that back-to-back clicks are not refused.
 */
package net.beltaza.shop;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7: what a purchase hands over and tells, and the price multiplier. */
class DeliveryTest extends ServerTest {

    /**
     * Each lore line prints all price placeholders joined by "|", so one line shows every format
     * at once; the three goods use money, credits and a cost command.
     */
    static final String SHOP = """
            defaults: {money-lore: ['%price%|%price_full%|%price_raw%|%currency%'], points-lore: ['%price%|%price_full%']}
            main-menu: {menu: {title: M, layout: [A--------]}}
            categories:
              a:
                symbol: A
                right-click: 1
                menu: {title: A, layout: [xxxxxxxxx]}
                goods:
                  m: {material: DIAMOND, price: 9.99}
                  p: {material: EMERALD, price: 6.6, currency: credits}
                  c: {material: STONE, price: 2.5, cost-command: say, currency-name: Gems}
            """;

    @Test
    void deliversItemsBooksKeysAndCommands() {
        // refuse-when-inventory-full false lets a purchase go through even when the items don't
        // fit. Left click buys 3 and right click buys 40.
        start("settings.yml", "purchasing: {cooldown-millis: 0, refuse-when-inventory-full: false}", "shop.yml", """
                main-menu: {menu: {title: M, layout: [A--------]}}
                categories:
                  a:
                    symbol: A
                    left-click: 3
                    right-click: 40
                    menu: {title: A, layout: [xxxxxxxxx]}
                    goods:
                      b: {type: enchantment, enchantment: mending, price: 1}
                      e: {material: ENDER_PEARL, price: 1}
                      k: {type: key, crate: vote, keys: 2, price: 1}
                      c: {type: command, commands: ['say %player% got %amount% as %index%'], run-per-unit: true, price: 1}
                      o: {type: command, commands: ['say once %amount%'], price: 1}
                """);
        // The 2048 stone fill most of the inventory, so the 40 pearls bought with a right click on
        // slot 1 only partly fit: 16 arrive and 24 are dropped at the player's feet.
        List<String> out = run("join Steve", "money Steve 100", "give Steve STONE 2048", "Steve: /shop a",
                "click Steve 0", "click Steve 1 right", "click Steve 2", "click Steve 3", "click Steve 4",
                "inv Steve", "skshop keys Steve");
        assertHas(out, "ENCHANTED_BOOK x1 {MENDING 1}");
        assertHas(out, "received: ENDER_PEARL x16");
        assertHas(out, "dropped: ENDER_PEARL x8");
        assertHas(out, "chat: [Shop] 24 did not fit and lie at your feet.");
        assertHas(out, "chat: [Shop] You bought 40x Ender Pearl for $40.");
        assertHas(out, "action bar: +40 Ender Pearl (-$40)");
        assertHas(out, "title: Purchased! / 40x Ender Pearl");
        assertHas(out, "sound: entity.experience_orb.pickup");
        // A key good gives 2 keys per unit and a left click buys 3, so the result is 6 vote keys.
        assertHas(out, "Steve has 6x vote.");
        // With run-per-unit, the command runs once per unit with %amount% 1 and %index% counting
        // up to 3, so "as 4" must never appear.
        assertHas(out, "[Server] Steve got 1 as 3");
        assertHasNot(out, "as 4");
        // Without run-per-unit, the command runs a single time, with %amount% 3.
        assertHas(out, "[Server] once 3");
    }

    @Test
    void multipliesPricesRoundingUp() {
        // With a 1.5 multiplier, 9.99 becomes 14.985 and rounds up to 14.99, and 2.5 becomes 3.75
        // and rounds up to 3.8. The right-click buy of one unit then takes 14.99, so the balance
        // goes from 100 to 85.01.
        start("settings.yml", "price-multiplier: 1.5\npurchasing: {cooldown-millis: 0}", "shop.yml", SHOP);
        List<String> out = run("join Steve", "money Steve 100", "Steve: /shop a", "click Steve 0 right");
        assertHas(out, "[14.99|$14.99|14.99|$]");
        assertHas(out, "[11|11 Points]");
        assertHas(out, "[3.8|");
        assertHas(out, "money: 100.00 -> 85.01");
        server.stop();
        // A map gives each currency its own factor. The value '1,5' is logged as bad and money
        // stays at 9.99; 2.5 times 0.5 gives 1.25, which rounds up to 1.3.
        start("settings.yml", "price-multiplier: {money: '1,5', points: 2, cost-command: 0.5}");
        out = run("join Steve", "Steve: /shop a");
        assertHas(server.log(), "price-multiplier.money in settings.yml is '1,5'");
        assertHas(out, "[9.99|$9.99|9.99|$]");
        assertHas(out, "[14|14 Points]");
        assertHas(out, "[1.3|");
    }
}
