/*
 * Checks what the plugin does when it starts and stops: writing and filling default files, reading
 * category files, hooking Vault and PlaceholderAPI, and loading, saving and importing balances.
 * Tests write files before the start, then read the server log, the data folder or command output;
 * restart stops the server and starts another on the same folder to check what was kept.
 */
package net.beltaza.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.beltaza.shop.host.StandInServer;
import net.beltaza.shop.lib.config.ConfigFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 15: the start, and balances kept across starts. */
class StartTest extends ServerTest {

    /** Stops the server and starts a second one on the same folder. */
    void restart() {
        // The stop comes first so that balances are saved before the second server reads the
        // folder.
        server.stop();
        server = StandInServer.start(folder.toFile());
    }

    /** Job 1: the default files are written, the hooks found and the shop starts without a warning. */
    @Test
    void startsWithTheDefaultsAndNoWarning() {
        start();
        // Five categories and six goods are the shipped defaults, which PlaceholderTest also reads
        // through %skshop_categories% and %skshop_goods%.
        assertHas(server.log(), "Shop ready: 5 categories, 6 goods.");
        assertHas(server.log(), "PlaceholderAPI hooked");
        assertHasNot(server.log(), "WARNING");
        assertHasNot(server.log(), "SEVERE");
        for (String f : List.of("settings.yml", "shop.yml", "menu-buy.yml")) assertTrue(Files.exists(data().resolve(f)), f);
        // No SKCore players file exists here, so no import marker is written.
        assertFalse(Files.exists(data().resolve("data/skcore-import.done")));
    }

    /** A category file wins over shop.yml's; a bad name, an empty and an unreadable file are skipped with a warning. */
    @Test
    void categoryFilesWinAndBadOnesAreSkipped() {
        // tools.yml replaces the tools category of shop.yml; the name with a space, the empty file
        // and the unclosed flow sequence in broken.yml each get their own warning.
        start("categories/tools.yml", "label: Gear\nsymbol: T\nmenu: {title: '%category%', layout: ['x']}\ngoods: {bow: {material: BOW, price: 20}}",
                "categories/bad name.yml", "label: Bad", "categories/empty.yml", "", "categories/broken.yml", "label: [");
        List<String> log = server.log();
        assertHas(log, "categories/tools.yml - the file is used");
        assertHas(log, "categories/bad name.yml is ignored");
        assertHas(log, "categories/empty.yml is empty");
        assertHas(log, "categories/broken.yml could not be read");
        // Categories stay at five while goods fall from six to five: 6 − 2 + 1 = 5, so the single
        // bow replaced a tools category of two goods.
        assertHas(log, "Shop ready: 5 categories, 5 goods.");
        assertHas(run("join Steve", "Steve: /shop tools"), "slot 0: BOW x1 \"Bow\"");
    }

    /** Missing settings are filled from the jar's copy; the user's values, price-multiplier 1.5 too, stay. */
    @Test
    void settingsAreFilledAndKeepTheirValues() throws Exception {
        start("settings.yml", "price-multiplier: 1.5\npurchasing:\n  after-purchase: close\n");
        String file = Files.readString(data().resolve("settings.yml"));
        // Both user values stay, and the defaults cooldown-millis and shardshop-category are added
        // around them.
        for (String s : List.of("price-multiplier: 1.5\n", "after-purchase: close", "cooldown-millis: 300", "shardshop-category: shards")) {
            assertTrue(file.contains(s), s);
        }
        // The default $100 diamond times 1.5 shows $150.
        assertHas(run("join Steve", "Steve: /shop general"), "Price: $150");
    }

    /** ConfigFile.load(fill, own): other sections are filled key by key, an own section is never merged into. */
    @Test
    void ownSectionsAreNotMerged() {
        start("menu-buy.yml", "menu: {title: Mine}\nitems: {filler: {symbol: '-'}}\n");
        // menu keeps the user's title and gains filler-symbol from the jar's copy, while items,
        // named as own, keeps only the user's filler key.
        YamlConfiguration y = new ConfigFile(server.plugin(), "menu-buy.yml").load(true, "items").yaml();
        assertEquals("Mine", y.getString("menu.title"));
        assertEquals("-", y.getString("menu.filler-symbol"));
        assertEquals(Set.of("filler"), y.getConfigurationSection("items").getKeys(false));
    }

    /** Without Vault and PlaceholderAPI the shop starts, warns about money and hooks no placeholders. */
    @Test
    void startsWithoutHooks() {
        // The two flags leave out Vault and PlaceholderAPI, in that order.
        server = StandInServer.start(folder.toFile(), false, false);
        assertHas(server.log(), "No Vault economy found");
        assertHasNot(server.log(), "PlaceholderAPI hooked");
        assertHas(server.log(), "Shop ready");
    }

    /** An unreadable balance file stops the start: the plugin disables itself and keeps the file. */
    @Test
    void brokenBalancesDisableThePlugin() throws Exception {
        // An unclosed flow sequence makes the saved balances unreadable.
        start("data/shop.yml", "x: [");
        assertHas(server.log(), "Startup failed");
        assertHasNot(server.log(), "is ready");
        // Commands then fail with an internal error instead of opening a menu.
        assertHas(run("join Steve", "Steve: /shop"), "An internal error occurred");
        // The file is unchanged, so no save replaced it with empty balances.
        assertEquals("x: [", Files.readString(data().resolve("data/shop.yml")));
    }

    /** An unreadable settings.yml is left as it is and the jar's copy is used meanwhile. */
    @Test
    void unreadableSettingsAreKept() throws Exception {
        start("settings.yml", "prefix: [");
        assertHas(server.log(), "settings.yml could not be read");
        // A command still answers, so the plugin runs on the jar's copy of the settings.
        assertHas(run("join Steve", "Steve: /shop nope"), "There is no category nope.");
        assertEquals("prefix: [", Files.readString(data().resolve("settings.yml")));
    }

    /** Job 15: balances are saved on stop and loaded by the next server; stopping closes open shop menus. */
    @Test
    void balancesSurviveARestart() {
        start();
        // The shop menu is open when the server stops.
        assertHas(run("join Steve", "skshop points give Steve 50", "Steve: /shop"), "menu opened: Shop");
        server.stop();
        // Stopping closed the menu, so the player has none.
        assertNull(server.player("Steve").menu());
        restart();
        // Only Steve has a record, so one player is loaded.
        assertHas(server.log(), "Loaded shop balances for 1 players.");
        assertHas(run("join Steve", "skshop points Steve"), "Steve has 50 points.");
    }

    /** The timer saves every save-interval-seconds, at least 30 s; after a failed save it writes everything again. */
    @Test
    void timerSavesAndRetries() throws Exception {
        // 1 second is below the 30-second floor, so saves come every 30 s, which is 600 ticks at
        // 20 ticks a second.
        start("settings.yml", resource("settings.yml", "save-interval-seconds: 300", "save-interval-seconds: 1"));
        Path saved = data().resolve("data/shop.yml"), tmp = data().resolve("data/shop.yml.tmp");
        // A directory at the temporary file's path makes the first save fail.
        Files.createDirectories(tmp);
        // 590 ticks is under 30 s, so nothing is saved yet.
        run("join Steve", "skshop points give Steve 50", "tick 590");
        assertFalse(Files.exists(saved));
        run("tick 10");
        // Polls the log up to 100 times at 20 ms, 2 s in all, before asserting the failure.
        for (int i = 0; i < 100 && !server.log().toString().contains("Could not save"); i++) Thread.sleep(20);
        assertHas(server.log(), "Could not save shop balances");
        Files.delete(tmp);
        // Nothing changed since the failed save, yet the next one writes the 50 points, so after a
        // failure everything is written again.
        run("tick 600");
        for (int i = 0; i < 100 && !Files.exists(saved); i++) Thread.sleep(20);
        // Balances are stored as quoted strings, as '50'.
        assertTrue(Files.readString(saved).contains("points: '50'"));
    }

    /** SKCore's players.yml is imported once (UUID rows only); the marker file stops a second import. */
    @Test
    void skcoreBalancesAreImportedOnce() throws Exception {
        Path old = folder.resolve("plugins/SKCore/data/players.yml");
        Files.createDirectories(old.getParent());
        // Bukkit's offline-mode UUID for the name Steve, so the imported row belongs to the player
        // who joins below.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // Only the UUID row counts; not-a-uuid is skipped, which gives one player, and the key
        // name Vote is read as vote.
        Files.writeString(old, steve + ": {points: 70, keys: {Vote: 2}}\nnot-a-uuid: {points: 5}\n");
        start();
        assertHas(server.log(), "Moved points and crate keys for 1 players");
        // Setting the points to 10 after the import lets the restart show whether the import ran
        // again.
        List<String> out = run("join Steve", "skshop points Steve", "skshop keys Steve", "skshop points set Steve 10");
        assertHas(out, "Steve has 70 points.");
        assertHas(out, "Steve has 2x vote.");
        assertTrue(Files.exists(data().resolve("data/skcore-import.done")));
        restart();
        // The marker file blocks a second import, so 10 stays instead of 70.
        assertHasNot(server.log(), "Moved points");
        assertHas(run("join Steve", "skshop points Steve"), "Steve has 10 points.");
    }
}
