/*
 * Exercises the in-game editors opened by /skshop edit. On the front page, a right click lifts a
 * category, which can then be dropped on a free slot, swapped with another, or opened. A
 * shift-click removes a category once its id is typed in chat. In a category editor, goods are
 * moved, priced through a chat prompt and removed with two shift-clicks. Clicks that open prompts
 * or menus, and chat answers, are followed by "tick 2" before the output is read. After each
 * change shop.yml is read back from disk, which pins down the exact YAML the editors write.
 */
package net.beltaza.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 12 and 13: the in-game editor of the front page and of a category. */
class EditMenuTest extends ServerTest {

    /** shop.yml as it is on disk. */
    String shop() throws Exception {
        // Reads the file on every call, so it always shows the latest write.
        return Files.readString(data().resolve("shop.yml"));
    }

    /** Job 12: lift and drop a category on a free slot, swap two, open one's editor. */
    @Test
    void movesCategoriesAndOpensOne() throws Exception {
        start();
        run("join Op op", "Op: /skshop edit");
        // A right click lifts General from slot 10, and free slots such as 19 then show a lime
        // "Put it here" pane.
        assertHas(run("click Op 10 right"), "slot 19: LIME_STAINED_GLASS_PANE x1 \"▶ Put it here\"");
        assertHas(run("click Op 19"), "Moved General.");
        run("click Op 12 right");
        // Dropping onto slot 14 swaps the two categories, so the Tools icon now shows there.
        assertHas(run("click Op 14"), "slot 14: DIAMOND_SWORD x1 \"TOOLS\"");
        // Both moves are in the layout: G went down a row to slot 19, and T and K traded places.
        assertTrue(shop().contains("    - '---K-T-D-'\n    - -G--X----\n"), shop());
        assertHas(run("Op: /shop"), "slot 19: DIAMOND x1 \"GENERAL\"");
        run("Op: /skshop edit");
        // A left click on a category opens its goods editor.
        assertHas(run("click Op 19", "tick 2"), "menu opened: Edit General (1/1) (3 rows)");
    }

    /** Job 12: shift-click and retyping the id removes a category, any other answer cancels. */
    @Test
    void removesCategoryAfterRetypingItsId() throws Exception {
        start();
        run("join Op op", "Op: /skshop edit", "click Op 14 shift-left", "tick 2");
        // An answer that is not the id cancels, and the keys entry stays in shop.yml.
        assertHas(run("Op: nope", "tick 2"), "Cancelled.");
        assertTrue(shop().contains("  keys:"));
        run("click Op 14 shift-left", "tick 2");
        // The id is matched regardless of case, so "KEYS" removes keys.
        List<String> out = run("Op: KEYS", "tick 2");
        assertHas(out, "Removed Keys.");
        assertHas(out, "menu opened: Shop | Editor");
        assertHasNot(out, "TRIPWIRE_HOOK");
        // The typed answer is not broadcast as a chat line.
        assertHasNot(out, "<Op>");
        // The category is gone from shop.yml, and its K is blanked in the layout row.
        assertTrue(!shop().contains("  keys:") && shop().contains("    - -G-T---D-\n"), shop());
    }

    /** A category in its own file is removed with its file and its letter. */
    @Test
    void removesFileCategory() throws Exception {
        // Replacing the line in the bundled settings.yml turns category files on.
        start("settings.yml", resource("settings.yml", "category-files: false", "category-files: true"));
        run("join Op op", "Op: /skshop addsection gems stone", "Op: /skshop edit", "click Op 17 shift-right", "tick 2");
        assertHas(run("Op: gems", "tick 2"), "Removed Gems.");
        assertFalse(Files.exists(data().resolve("categories/gems.yml")));
        // Removing the category also clears its letter from the front-page row.
        assertTrue(shop().contains("    - -G-T-K-D-\n"), shop());
    }

    /** Front-page editor branches: unlift, decorations, doorway, close, a layout changed on disk, lost permission. */
    @Test
    void mainEditorBranches() throws Exception {
        start();
        run("join Op op", "Op: /skshop edit", "click Op 10 right");
        // Clicking the lifted category again lets go of it, so no "Put it here" panes appear.
        assertHasNot(run("click Op 10"), "Put it here");
        run("click Op 10 right");
        // While a category is lifted, clicking slot 22 does nothing and prints nothing.
        assertEquals(List.of(), run("click Op 22"));
        // This click lets go of the lifted category again. Its lore lists the description, id,
        // goods count and the three click actions.
        assertHas(run("click Op 10"), "slot 10: DIAMOND x1 \"GENERAL\" [Diamonds and points |  | Id: general | Goods: 2 | Left: edit goods | Right: move | Shift: remove]");
        assertHas(run("click Op 16"), "Shards opens a command and has no goods.");
        // With nothing lifted, slot 22 closes the editor.
        assertHas(run("click Op 22", "tick 2"), "menu closed");
        run("Op: /skshop edit", "click Op 10 right");
        // The layout on disk is changed while a category is lifted; the drop must then be refused
        // and the file left exactly as written.
        String moved = shop().replace("-G-T-K-D-", "-T-G-K-D-");
        Files.writeString(data().resolve("shop.yml"), moved);
        assertHas(run("click Op 19"), "The main menu layout has to be changed by hand in shop.yml.");
        assertEquals(moved, shop());
        run("perm Op -skshop.admin");
        // Once skshop.admin is gone, the next editor click is refused and the menu is closed.
        assertHas(run("click Op 12", "tick 2"), "You may not do that.");
        assertTrue(server.player("Op").menu() == null);
    }

    /** Job 13: swap two goods, price one in chat, remove one with two shift-clicks. */
    @Test
    void editsGoods() throws Exception {
        start();
        run("join Op op", "Op: /skshop edit general", "click Op 11");
        // A left click lifts the good on slot 11, and a left click on 15 drops it there.
        assertHas(run("click Op 15"), "Moved Diamond.");
        run("click Op 15 right", "tick 2");
        // The chat answer "2.5k" is stored as price 2500 and echoed as $2.5k.
        assertHas(run("Op: 2.5k", "tick 2"), "The price of Diamond is now $2.5k.");
        // The first shift-click only arms the removal and leaves shop.yml unchanged.
        assertHas(run("click Op 11 shift-left"), "Shift-click Shop Point again within 5 seconds to remove it.");
        assertTrue(shop().contains("points_pack"));
        assertHas(run("click Op 11 shift-left"), "Removed Shop Point from General.");
        String yml = shop();
        // The moved good is written with material, price and slot, in that order.
        assertTrue(yml.contains("diamond:\n        material: DIAMOND\n        price: 2500\n        slot: 15\n") && !yml.contains("points_pack"), yml);
    }

    /** Moving across pages writes page: only beyond page 1; back, refused categories, unlifting, re-arming another good, prompt answers. */
    @Test
    void categoryEditorBranches() throws Exception {
        start();
        // Slot 11 is clicked three times, ending with the good lifted; slot 23 turns the page, and
        // slot 13 drops the good on page 2.
        run("join Op op", "Op: /skshop edit tools", "click Op 11", "click Op 11", "click Op 11", "click Op 23");
        assertHas(run("click Op 13"), "Moved Diamond Sword.");
        String yml = shop();
        // A good dropped on page 2 gets a page: 2 key.
        assertTrue(yml.contains("price: 1500\n        slot: 13\n        page: 2\n"), yml);
        // The good left on slot 11 gets no page key, because page 1 is never written.
        assertTrue(yml.contains("price: 800\n        slot: 11\n") && !yml.contains("slot: 11\n        page"), yml);
        // Slot 18 returns from a category editor to the front-page editor.
        assertHas(run("click Op 18", "tick 2"), "menu opened: Shop | Editor");
        assertHas(run("Op: /skshop edit nope"), "There is no category nope.");
        assertHas(run("Op: /skshop edit crystals"), "Shards opens a command and has no goods.");
        run("Op: /skshop edit general", "click Op 11 shift-left", "click Op 15 shift-left");
        // Shift-clicking 15 re-armed removal on that good, so another shift-click on 11 only arms
        // it and removes nothing.
        assertHasNot(run("click Op 11 shift-left"), "Removed");
        run("click Op 11 right", "tick 2");
        assertHas(run("Op: abc", "tick 2"), "abc is no price");
        run("click Op 11 right", "tick 2");
        assertHas(run("Op: cancel", "tick 2"), "Cancelled.");
        // Quitting drops the open price prompt, so after the rejoin "7" is plain chat and the
        // price stays 100.
        run("click Op 11 right", "tick 2", "quit Op", "join Op op");
        assertHas(run("Op: 7"), "<Op> 7");
        assertTrue(shop().contains("price: 100\n"));
    }

    /** A good added after a swap pinned every goods cell of page 1 goes on page 2. */
    @Test
    void goodAddedAfterSwapStillShows() {
        start();
        // The swap pins both goods to slots on page 1; the good added afterwards must still show
        // up, as checked below.
        run("join Op op", "Op: /skshop edit general", "click Op 11", "click Op 15", "hold Op STONE", "Op: /skshop addhanditem general 5");
        // Slot 23 turns to page 2, where the new STONE good sits on slot 11.
        assertHas(run("Op: /shop general", "click Op 23"), "slot 11: STONE x1");
        // Adding the good must not log any warning.
        assertHasNot(server.log(), "WARNING");
    }
}
