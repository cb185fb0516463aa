/*
 * Drives the shop's admin commands through ServerTest's scripted server. Each test calls start(),
 * feeds lines to run() such as joins, quits, chat commands, console commands, tab requests and
 * permission changes, and then searches the captured output. Server state carries over between
 * run() calls within one test, so line order matters: players must join first, and later checks
 * see what earlier commands changed. The tests cover reload rereading files, info counts, tab
 * completion filtered by permission, and the split between the /shop reload and /skshop
 * permissions. They also cover console edits of points and crate keys, with clamping and refusals.
 */
package net.beltaza.shop;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: /shop reload, /skshop reload, info, points, keys and tab completion. */
class AdminCommandTest extends ServerTest {

    /**
     * Usage line expected for every malformed /skshop form, after the "[Shop] " prefix; it must
     * match the plugin's real text.
     */
    static final String USAGE = "Usage: /skshop reload | info";

    /** Runs one line and asserts that its output has the text. */
    void see(String line, String text) {
        // Only the output of this one line is searched, so text printed by earlier lines cannot
        // satisfy the check.
        assertHas(run(line), text);
    }

    /** Job 8: reload reads changed files and closes shop menus; info counts; tab offers what the sender may use. */
    @Test
    void reloadInfoAndTab() throws Exception {
        start();
        // Bob keeps a shop menu open so the reload can be seen closing it.
        run("join Op op", "join Bob", "Bob: /shop");
        // A new category file with one good and a permission: the counts below expect 6 categories
        // and 7 goods, one more of each than the 5 categories that permissionsDecide sees on a
        // fresh start.
        Path file = data().resolve("categories/tools_rare.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "permission: vip.rare\ngoods:\n  pick: {material: DIAMOND_PICKAXE, price: 42}\n");
        Path settings = data().resolve("settings.yml");
        // Changing the reply prefix in settings.yml shows that reload rereads settings too,
        // because the reply must then start with "Fresh:".
        Files.writeString(settings, Files.readString(settings).replace("&aReloaded:", "&aFresh:"));
        var out = run("Op: /shop reload");
        assertHas(out, "[Op] chat: [Shop] Fresh: 6 categories, 7 goods.");
        assertHas(out, "[Bob] menu closed");
        // A line without a "Name:" prefix runs from the console, and its reply is tagged
        // [console].
        see("skshop reload", "[console] [Shop] Fresh: 6 categories, 7 goods.");
        see("Op: /skshop reload", "[Op] chat: [Shop] Fresh: 6");
        see("Op: /skshop info", "[Op] chat: [Shop] 6 categories, 7 goods, 0 players stored.");
        // tools_rare needs vip.rare, so Op, who joined as op, is offered it and Bob is not.
        see("tab Op /shop t", "[Op] tab: tools, tools_rare");
        see("tab Bob /shop t", "[Bob] tab: tools");
        see("tab Op /skshop ", "[Op] tab: reload, info, points, keys, addhanditem, addsection, edit");
        see("tab Op /skshop p", "[Op] tab: points");
        // After "points " the subcommands come first, then the names of known players.
        see("tab Op /skshop points ", "[Op] tab: give, take, set, Op, Bob");
        see("tab Op /skshop keys give B", "[Op] tab: Bob");
        see("tab Op /skshop keys set Bob ", "[Op] tab: vote");
        // crystals has no goods and is left out, while the new tools_rare appears last.
        see("tab Op /skshop edit ", "[Op] tab: general, tools, keys, shards, tools_rare");
    }

    /** Reload needs skshop.reload, /skshop needs skshop.admin, ops have both unless taken back. */
    @Test
    void permissionsDecide() {
        start();
        run("join Op op", "join Bob");
        // Only the op is offered reload among the category ids.
        see("tab Op /shop ", "[Op] tab: general, tools, keys, crystals, shards, reload");
        see("tab Bob /shop ", "[Bob] tab: general, tools, keys, crystals, shards");
        see("tab Bob /skshop ", "[Bob] tab: (none)");
        see("Bob: /shop reload", "[Bob] chat: [Shop] You may not do that.");
        see("Bob: /skshop", "[Bob] chat: [Shop] You may not do that.");
        // A "perm" line grants the named permission to the player.
        run("perm Bob skshop.reload");
        see("tab Bob /shop re", "[Bob] tab: reload");
        see("Bob: /shop reload", "[Bob] chat: [Shop] Reloaded: 5 categories");
        // skshop.reload opens /shop reload but not /skshop reload, which still needs skshop.admin.
        see("Bob: /skshop reload", "[Bob] chat: [Shop] You may not do that.");
        run("perm Bob skshop.admin");
        see("Bob: /skshop info", "[Bob] chat: [Shop] 5 categories");
        // With skshop.admin, a bare /skshop gives the usage line instead of a refusal.
        see("Bob: /skshop", "[Bob] chat: [Shop] " + USAGE);
        // A leading "-" takes the permission away, even from an op.
        run("perm Op -skshop.admin");
        see("Op: /skshop info", "[Op] chat: [Shop] You may not do that.");
    }

    /** Job 9: the console reads, gives, takes and sets points and keys of a player who joined and left. */
    @Test
    void pointsAndKeysOfAnOfflinePlayer() {
        start();
        // Bob joins and quits, so every command below acts on a stored, offline player.
        run("join Bob", "quit Bob");
        see("skshop points Bob", "[console] [Shop] Bob has 0 points.");
        // The lowercase "bob" still finds the player, and the reply uses the stored spelling.
        see("skshop points give bob 50", "Bob now has 50 points.");
        see("skshop points take Bob 20", "Bob now has 30 points.");
        see("skshop points set Bob 7", "Bob now has 7 points.");
        see("skshop points Bob", "Bob has 7 points.");
        see("skshop keys Bob", "Bob has no crate keys.");
        // The crate name "Vote" is stored and shown as "vote".
        see("skshop keys give Bob Vote 3", "Bob now has 3 vote keys.");
        see("skshop keys take Bob vote 1", "Bob now has 2 vote keys.");
        see("skshop keys set Bob rare 9", "Bob now has 9 rare keys.");
        // Crates are listed in the order they were first given: vote, then rare.
        see("skshop keys Bob", "Bob has 2x vote, 9x rare.");
    }

    /** Taking more than held leaves 0, a count of 0 drops the crate, huge key counts are capped. */
    @Test
    void clampsAtTheEdges() {
        start();
        run("join Bob", "skshop points give Bob 5", "skshop keys give Bob vote 2");
        // Taking 9 points from 5 leaves 0 instead of going negative.
        see("skshop points take Bob 9", "Bob now has 0 points.");
        see("skshop keys take Bob vote 9", "Bob now has 0 vote keys.");
        // A crate whose count reaches 0 is dropped, so the list is empty again.
        see("skshop keys Bob", "Bob has no crate keys.");
        // 5000000000 exceeds the int range and is capped at 2147483647, which is
        // Integer.MAX_VALUE.
        see("skshop keys give Bob rare 5000000000", "Bob now has 2147483647 rare keys.");
    }

    /** Bad numbers, unknown players and wrong forms are refused and change nothing. */
    @Test
    void refusesBadInput() {
        start();
        run("join Bob");
        see("skshop points give Bob -5", "-5 is not a whole number of 0 or more.");
        see("skshop keys set Bob vote abc", "abc is not a whole number of 0 or more.");
        see("skshop points Nobody", "No player named Nobody.");
        see("skshop keys give Nobody vote 1", "No player named Nobody.");
        // Each form is wrong in its own way: nothing, no player, an unknown action, no amount, no
        // crate, an extra word, or an unknown subcommand.
        for (String form : new String[] {"", " points", " points add Bob 5", " points give Bob", " keys give Bob 1", " keys Bob vote", " bogus"}) {
            see("skshop" + form, "[console] [Shop] " + USAGE);
        }
        // Points and keys stay at their starting values, so no refused command changed anything.
        see("skshop points Bob", "Bob has 0 points.");
        see("skshop keys Bob", "Bob has no crate keys.");
    }
}
