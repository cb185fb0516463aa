/*
 * Checks the skshop placeholders end to end: the server starts the plugin, commands give a player
 * points and keys, and the papi input line expands a text through the registered expansions and
 * prints it after the player's name; the last test calls EconomyHook.format alone, with no server.
 */
package net.beltaza.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import net.beltaza.shop.lib.economy.EconomyHook;

import org.junit.jupiter.api.Test;

/** Job 14: the %skshop_...% placeholders. */
class PlaceholderTest extends ServerTest {

    /** Job 14: balances, counts and prices of a player through PlaceholderAPI. */
    @Test
    void showsBalancesCountsAndPrices() {
        start();
        // Bob ends with 2500 points and 3 + 2 = 5 keys, which keys_total adds up.
        run("join Bob", "skshop points give Bob 2500", "skshop keys give Bob vote 3", "skshop keys give Bob rare 2");
        // KEYS_VOTE in capitals still gives the 3 vote keys; the default general diamond costs
        // $100 and the vote key 50 Points, which rawprice prints as 50.0.
        assertHas(run("papi Bob %skshop_points% %skshop_points_short% %skshop_keys_total% %skshop_KEYS_VOTE% %skshop_categories% "
                + "%skshop_goods% %skshop_price_general_diamond% %skshop_price_keys_vote_key% %skshop_rawprice_keys_vote_key%"),
                "[Bob] papi: 2500 2.5k 5 3 5 6 $100 50 Points 50.0");
    }

    /** Zeros without a record, nothing for unknown tokens, and a category id that is a prefix of another. */
    @Test
    void unknownTokensAndPrefixIds() {
        start("categories/tools_rare.yml", "currency: points\ngoods:\n  pick: {material: DIAMOND_PICKAXE, price: 42}\n");
        run("join Bob", "quit Bob");
        // Bob joined and quit, so he is offline with no balances and gets zeros; tools_rare_pick
        // resolves to the tools_rare category, not tools plus rare_pick; unknown skshop tokens
        // give an empty string, while %other_x% has no expansion and stays as typed.
        assertHas(run("papi Bob [%skshop_points%|%skshop_points_short%|%skshop_keys_total%|%skshop_keys_vote%|"
                + "%skshop_price_tools_rare_pick%|%skshop_rawprice_tools_sword%|%skshop_nope%|%skshop_price_tools_nope%|"
                + "%skshop_rawprice_nope_diamond%|%other_x%]"),
                "[Bob] papi: [0|0|0|0|42 Points|1500.0||||%other_x%]");
    }

    /** EconomyHook.format: whole numbers bare, at most two decimals, k, m and b from 1000 on (after rounding). */
    @Test
    void formatsShortAmounts() {
        // 999.999 rounds to 1000 and so prints 1k, and 999999 is 999.999k, which rounds up to 1m.
        assertEquals("0 999 12.35 1k 2.5k -2.5k 1m 1.23m 1.5b", DoubleStream.of(0, 999, 12.345, 999.999, 2500, -2500, 999999, 1234567, 1.5e9)
                .mapToObj(EconomyHook::format).collect(Collectors.joining(" ")));
    }
}
