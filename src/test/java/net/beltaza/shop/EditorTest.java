/*
 * Tests /skshop addhanditem, which turns the held item into a good, and /skshop addsection, which
 * creates a category. It also unit-tests ShopEditor's helpers directly: the price grammar, how
 * prices are stored as numbers, and which category ids are allowed. Command tests read shop.yml,
 * or a category's own file, back from disk and compare exact YAML fragments. Refusal tests compare
 * the whole file before and after, so a refused command must write nothing.
 */
package net.beltaza.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: /skshop addhanditem and /skshop addsection, and the editor rules under them. */
class EditorTest extends ServerTest {

    /** Changes the meta of the stack Op holds. */
    void hand(Consumer<ItemMeta> edit) {
        // getItemMeta gives a copy, so the edit only takes effect once setItemMeta stores it back.
        ItemStack held = server.player("Op").inventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        edit.accept(meta);
        held.setItemMeta(meta);
    }

    /** shop.yml as it is on disk. */
    String shop() throws Exception {
        return Files.readString(data().resolve("shop.yml"));
    }

    /** Job 10: a plain, an enchanted and an exact held item become goods, and the exact one sells as it was held. */
    @Test
    void addsHeldItemsAsGoods() throws Exception {
        start();
        run("join Op op", "money Op 9000", "hold Op DIAMOND_PICKAXE");
        // "Tools" matches the tools category regardless of case. The good's id comes from the
        // material in lowercase, and 2.5k is stored as 2500.
        assertHas(run("Op: /skshop addhanditem Tools 2.5k"), "Added Diamond Pickaxe (diamond_pickaxe) to Tools for $2.5k.");
        run("hold Op DIAMOND_SWORD");
        // The true flag allows level 7, which is above Sharpness's normal maximum; it is written
        // as SHARPNESS:7.
        hand(m -> m.addEnchant(Enchantment.SHARPNESS, 7, true));
        run("Op: /skshop addhanditem tools 300");
        run("hold Op NAME_TAG 5");
        hand(m -> m.setDisplayName("\u00a7bLucky"));
        assertHas(run("Op: /skshop addhanditem tools 7"), "Added Lucky (name_tag) to Tools for $7.");
        String yml = shop();
        assertTrue(yml.contains("diamond_pickaxe:\n        material: DIAMOND_PICKAXE\n        price: 2500\n"), yml);
        assertTrue(yml.contains("diamond_sword:\n        material: DIAMOND_SWORD\n        price: 300\n        enchantments:\n        - SHARPNESS:7\n"), yml);
        assertTrue(yml.contains("name_tag:\n        material: NAME_TAG\n        price: 7\n        label: Lucky\n        base64: "), yml);
        List<String> menu = run("Op: /shop tools");
        assertHas(menu, "DIAMOND_PICKAXE x1 \"Diamond Pickaxe\" [Price: $2.5k");
        assertHas(menu, "DIAMOND_SWORD x1 \"Diamond Sword\" [Price: $300 | Sharpness VII");
        // Slot 23 turns to page 2, slot 11 opens the name tag's buy menu, and slot 20 confirms the
        // purchase.
        run("click Op 23", "click Op 11", "tick 2");
        assertHas(run("click Op 20"), "received: NAME_TAG x1 \"Lucky\"");
        // The held stack of 5 was not taken by addhanditem, and the one bought merges into it,
        // giving 6.
        assertEquals(6, server.player("Op").inventory().getItemInMainHand().getAmount());
    }

    /** Job 10 refusals leave shop.yml alone; a taken id gets a number; points prices round. */
    @Test
    void refusesBadHandItems() throws Exception {
        start();
        // Snapshot of shop.yml; every refusal below must leave it byte-for-byte equal.
        String before = shop();
        run("join Op op");
        assertHas(run("Op: /skshop addhanditem general 5"), "Hold the item you want to sell.");
        run("hold Op DIAMOND");
        assertHas(run("Op: /skshop addhanditem nope 5"), "There is no category nope.");
        assertHas(run("Op: /skshop addhanditem crystals 5"), "Shards opens a command and has no goods.");
        assertHas(run("Op: /skshop addhanditem general -5"), "-5 is no price");
        assertHas(run("Op: /skshop addhanditem general 5 5"), "Usage: /skshop addhanditem");
        // The console has no hand, so it is refused.
        assertHas(run("skshop addhanditem general 5"), "Only players can do that.");
        assertEquals(before, shop());
        // diamond is already taken in general, so the new id gets the suffix _2.
        assertHas(run("Op: /skshop addhanditem general 1"), "Added Diamond (diamond_2) to General");
        // keys is priced in points, so 2.5 is rounded to 3.
        assertHas(run("Op: /skshop addhanditem keys 2.5"), "Added Diamond (diamond) to Keys for 3 Points.");
    }

    /** The price grammar, how prices are written and which category ids are allowed. */
    @Test
    void pricesAndIds() {
        // The input is trimmed and the suffix K is accepted, so " 2.5K " gives 2500. k, m and b
        // multiply by a thousand, a million and a billion.
        assertEquals(2500, ShopEditor.parsePrice(" 2.5K "));
        assertEquals(3e9, ShopEditor.parsePrice("3b"));
        assertEquals(1e6, ShopEditor.parsePrice("1m"));
        // A leading $ is skipped, and commas and underscores are ignored as separators.
        assertEquals(1000, ShopEditor.parsePrice("$1,000"));
        assertEquals(1000, ShopEditor.parsePrice("1_000"));
        assertEquals(0, ShopEditor.parsePrice("0"));
        // 1000000b, which is 1e15, is the largest price allowed; 1000001b is refused below.
        assertEquals(1e15, ShopEditor.parsePrice("1000000b"));
        // A negative return means refused: null, empty, negative, letters, two points, a doubled
        // suffix, an exponent and a leading point.
        for (String bad : new String[] {null, "", "-5", "abc", "1.5.3", "2kk", "1e3", ".5", "1000001b"}) {
            assertTrue(ShopEditor.parsePrice(bad) < 0, bad);
        }
        // Whole money prices come back as long. Fractions are cut to two places, so 3.14159 gives
        // 3.14, and points prices round, so 2.5 gives 3.
        assertEquals(2500L, ShopEditor.number(Currency.MONEY, 2500.0));
        assertEquals(3.14, ShopEditor.number(Currency.MONEY, 3.14159));
        assertEquals(3L, ShopEditor.number(Currency.POINTS, 2.5));
        assertEquals(1e15, ShopEditor.number(Currency.MONEY, 1e15));
        // Ids are lowercase letters, digits, - and _, up to 32 characters. "reload" is refused,
        // which keeps it from clashing with /shop reload.
        assertTrue(ShopEditor.validCategoryId("a-b_9") && ShopEditor.validCategoryId("x".repeat(32)));
        for (String bad : new String[] {null, "", "x".repeat(33), "reload", "Gems", "a b", "a.b"}) {
            assertFalse(ShopEditor.validCategoryId(bad), bad);
        }
    }

    /** Job 11: a new category goes into shop.yml and the front page, with the look of the first shop. */
    @Test
    void addsSectionToShopYml() throws Exception {
        start();
        run("join Op op");
        // "&7Ore Shop" gives the label Ore Shop, and slot 19 is the second cell of the second
        // layout row, where O is placed.
        assertHas(run("Op: /skshop addsection ores STONE 19 &7Ore Shop"), "Added category Ore Shop (ores) on slot 19 in shop.yml.");
        String yml = shop();
        assertTrue(yml.contains("    - -O--X----\n"), yml);
        assertTrue(yml.contains("  ores:\n    label: Ore Shop\n    symbol: O\n    currency: money\n"), yml);
        assertHas(run("Op: /shop"), "slot 19: STONE x1 \"Ore Shop\" [Click to open]");
        // The new category's menu has 3 rows.
        assertHas(run("click Op 19", "tick 2"), "menu opened: Ore Shop (1/1) (3 rows)");
    }

    /** Job 11 with category files: the held item's look, a free symbol and the next free slot; goods go into the file. */
    @Test
    void addsSectionAsFileFromHeldItem() throws Exception {
        start("settings.yml", resource("settings.yml", "category-files: false", "category-files: true"));
        run("join Op op", "hold Op EMERALD");
        hand(m -> {
            m.setDisplayName("\u00a7aGems");
            m.addEnchant(Enchantment.UNBREAKING, 1, true);
            m.setCustomModelData(7);
        });
        // "hand" takes the icon from the held item and "auto" picks the next free slot, 17. The
        // symbol is A, and the layout row gains it while shop.yml holds no other mention of gems.
        assertHas(run("Op: /skshop addsection gems hand auto"), "Added category Gems (gems) on slot 17 in categories/gems.yml.");
        assertTrue(shop().contains("    - -G-T-K-DA\n") && !shop().contains("gems"), shop());
        run("hold Op EMERALD", "Op: /skshop addhanditem gems 3");
        String file = Files.readString(data().resolve("categories/gems.yml"));
        assertTrue(file.contains("label: Gems\nsymbol: A\n"), file);
        // The icon keeps the custom model data, shows the enchantment as glow: true, and writes
        // the name with & in place of the § code.
        assertTrue(file.contains("icon:\n  material: EMERALD\n  custom-model: 7\n  glow: true\n  name: '&aGems'\n"), file);
        assertTrue(file.contains("goods:\n  emerald:\n    material: EMERALD\n    price: 3\n"), file);
        assertHas(run("Op: /shop gems"), "slot 11: EMERALD x1 \"Emerald\" [Price: $3");
    }

    /** Job 11 refusals: bad or taken id (also by a file), bad material, empty hand, taken or outside slot. */
    @Test
    void refusesBadSections() throws Exception {
        // An empty categories/old.yml is enough to take the id old.
        start("categories/old.yml", "");
        String before = shop();
        run("join Op op");
        assertHas(run("Op: /skshop addsection Bad! stone"), "Bad! is no valid id");
        assertHas(run("Op: /skshop addsection reload stone"), "reload is no valid id");
        assertHas(run("Op: /skshop addsection TOOLS stone"), "A category tools already exists.");
        assertHas(run("Op: /skshop addsection old stone"), "A category old already exists.");
        assertHas(run("Op: /skshop addsection gems nothing"), "nothing is no item material.");
        assertHas(run("Op: /skshop addsection gems water"), "water is no item material.");
        assertHas(run("Op: /skshop addsection gems hand"), "Hold the item to use as the icon.");
        // Slots 10 and 22 are already used, while 27 and -1 lie outside 0-26.
        for (String slot : new String[] {"10", "22", "27", "-1"}) {
            assertHas(run("Op: /skshop addsection gems stone " + slot), "Slot " + slot + " is taken or outside 0-26.");
        }
        assertHas(run("Op: /skshop addsection gems"), "Usage: /skshop addsection");
        assertEquals(before, shop());
        // Refusals create no category file either.
        assertFalse(Files.exists(data().resolve("categories/gems.yml")));
    }
}
