/*
 * Handles the staff subcommands of the plugin's main command and their tab completion. `reload`
 * and `info` report catalog and store counts. `points` and `keys` read or change one player's
 * balances in the store. `addhanditem`, `addsection` and `edit` pass the sender on to the editor
 * or open an edit menu. `onCommand` checks the admin permission, then dispatches on the lowercased
 * first argument and always returns true, with replies going through `plugin.tell` as a message
 * key plus placeholders. The `points` and `keys` paths share `findPlayer` and `parseAmount`, which
 * report their own error and return null so the caller simply stops.
 */
package net.beltaza.shop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.shop.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /<plugin> ...} for staff. Points and keys are looked up by UUID in
 * the store, so the target does not have to be online.
 */
public final class ShopAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * The three verbs that change a balance, shared by the `points` and `keys` paths and also
     * offered by tab completion right after either word.
     */
    private static final List<String> ACTIONS = List.of("give", "take", "set");
    private final ShopPlugin plugin;

    public ShopAdminCommand(ShopPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Checked before anything else, so a sender without the admin permission only ever gets
        // the no-permission message, even with no arguments at all.
        if (!sender.hasPermission(plugin.adminPermission())) {
            plugin.tell(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            plugin.tell(sender, "admin-usage");
            return true;
        }

        // Lowercased with `Locale.ROOT` so "RELOAD" matches "reload" on any server locale; aliases
        // share an arm, and any unknown word falls through to the usage message.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // Reloading first means the counts reported just below come from the freshly
                // loaded catalog.
                plugin.reload();
                plugin.tell(sender, "reloaded", Map.of(
                        "categories", String.valueOf(plugin.catalog().categories().size()),
                        "goods", String.valueOf(plugin.catalog().goodsCount())));
            }
            // "players" is the number of records the store holds, not the number of players
            // online.
            case "info" -> plugin.tell(sender, "info", Map.of(
                    "categories", String.valueOf(plugin.catalog().categories().size()),
                    "goods", String.valueOf(plugin.catalog().goodsCount()),
                    "players", String.valueOf(plugin.store().size())));
            case "points" -> points(sender, args);
            case "keys" -> keys(sender, args);
            case "addhanditem", "addhand" -> addHandItem(sender, args);
            case "addsection", "addcategory" -> addSection(sender, args);
            case "edit", "editor" -> edit(sender, args);
            default -> plugin.tell(sender, "admin-usage");
        }
        return true;
    }

    // ---- /<plugin> addsection <id> <material|hand> [slot|auto] [label...] ----

    private void addSection(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        // The id and the material (or the word "hand") are required; the slot and the label are
        // optional.
        if (args.length < 3) {
            plugin.tell(sender, "addsection-usage");
            return;
        }

        // args: addsection <id> <material|hand> [slot|auto] [label...]
        Integer slot = null;
        // With no slot word, the label starts at args[3].
        int labelFrom = 3;
        if (args.length > 3) {
            if (args[3].equalsIgnoreCase("auto")) {
                labelFrom = 4;
            } else {
                // A whole number at args[3] is the slot. Anything else falls through to the catch
                // and is read as the first label word.
                try {
                    // A negative number such as "-1" parses too and is passed on as that slot.
                    slot = Integer.parseInt(args[3]);
                    labelFrom = 4;
                } catch (NumberFormatException ignored) {
                    // args[3] starts the label, not the slot
                }
            }
        }
        // Example: "addsection tools hand 12 diamond pickaxe" gives slot 12 and label "diamond
        // pickaxe". If no label words follow, the label is an empty string.
        String label = String.join(" ", Arrays.copyOfRange(args, Math.min(labelFrom, args.length), args.length));
        // A null slot means either no slot word was given or "auto" was; the id and material
        // strings go to the editor exactly as typed.
        plugin.editor().addSection(player, args[1], args[2], slot, label);
    }

    // ---- /<plugin> addhanditem <category> <price> ----

    private void addHandItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        // Exactly a category and a price; the price stays a string here and is handed to the
        // editor unparsed.
        if (args.length != 3) {
            plugin.tell(sender, "addhand-usage");
            return;
        }
        plugin.editor().addHandItem(player, args[1], args[2]);
        plugin.tellPriceMultiplier(player);
    }

    // ---- /<plugin> edit [category] ----

    private void edit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        // With no category given, the main edit menu opens instead of a single category.
        if (args.length < 2) {
            plugin.sound(player, "open");
            new EditMainMenu(player, plugin).open();
            plugin.tellPriceMultiplier(player);
            return;
        }
        // The lookup uses the lowercased id, while the refusal message quotes the name as the
        // sender typed it.
        ShopCategory category = plugin.catalog().category(args[1].toLowerCase(Locale.ROOT));
        if (category == null) {
            plugin.editor().refuse(player, "unknown-category", Map.of("category", args[1]));
            return;
        }
        if (!category.command().isEmpty()) {
            // A doorway has no goods to edit - say why instead of doing nothing
            plugin.editor().refuse(player, "editor-doorway", Map.of("category", category.label()));
            return;
        }
        plugin.sound(player, "open");
        // Page 0 is the category's first page.
        new EditCategoryMenu(player, plugin, category.id(), 0).open();
        plugin.tellPriceMultiplier(player);
    }

    // ---- /<plugin> points ... ----

    private void points(CommandSender sender, String[] args) {
        // Two arguments is the read-only form; every other form must be verb, player, amount.
        if (args.length == 2) {  // /<plugin> points <player>
            OfflinePlayer target = findPlayer(sender, args[1]);
            if (target == null) return;
            plugin.tell(sender, "points-of", Map.of(
                    "player", name(target, args[1]),
                    "points", String.valueOf(points(target))));
            return;
        }
        // Exactly four arguments are required: `points`, a verb, a player and an amount.
        if (args.length != 4 || !ACTIONS.contains(args[1].toLowerCase(Locale.ROOT))) {
            plugin.tell(sender, "admin-usage");
            return;
        }

        OfflinePlayer target = findPlayer(sender, args[2]);
        if (target == null) return;
        // `parseAmount` rejects negatives, so "take" can never add points and "set" can never
        // store a negative balance.
        Long amount = parseAmount(sender, args[3]);
        if (amount == null) return;

        // Writes use `get` and dereference the result directly, whereas the read paths use `find`
        // and treat null as zero.
        ShopData data = plugin.store().get(target.getUniqueId());
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "give" -> data.addPoints(amount);
            // "take" floors at zero: 30 points minus 50 gives 0, not -20.
            case "take" -> data.setPoints(Math.max(0L, data.points() - amount));
            // Only "set" reaches here, since the `ACTIONS` check above limited the verb to three
            // words.
            default -> data.setPoints(amount);
        }
        // The reply reads the balance back from the record, so it shows the result after the
        // change.
        plugin.tell(sender, "points-set", Map.of(
                "player", name(target, args[2]),
                "points", String.valueOf(data.points())));
    }

    /**
     * Uses `find` and treats a missing record as 0 points.
     */
    private long points(OfflinePlayer player) {
        ShopData data = plugin.store().find(player.getUniqueId());
        return data == null ? 0L : data.points();
    }

    // ---- /<plugin> keys ... ----

    private void keys(CommandSender sender, String[] args) {
        if (args.length == 2) {  // /<plugin> keys <player>
            OfflinePlayer target = findPlayer(sender, args[1]);
            if (target == null) return;
            ShopData data = plugin.store().find(target.getUniqueId());
            StringBuilder out = new StringBuilder();
            if (data != null) {
                // Each entry becomes "<count>x <crate>", joined by commas in the map's iteration
                // order, e.g. gold=3 and vote=1 give "3x gold, 1x vote".
                for (Map.Entry<String, Integer> entry : data.allKeys().entrySet()) {
                    if (out.length() > 0) {
                        out.append(", ");
                    }
                    out.append(entry.getValue()).append("x ").append(entry.getKey());
                }
            }
            // An empty builder covers both "no record" and "a record with no keys", and both get
            // the keys-none message.
            plugin.tell(sender, out.length() == 0 ? "keys-none" : "keys-of",
                    Map.of("player", name(target, args[1]), "keys", out.toString()));
            return;
        }
        // Exactly five arguments are required: `keys`, a verb, a player, a crate id and an amount.
        if (args.length != 5 || !ACTIONS.contains(args[1].toLowerCase(Locale.ROOT))) {
            plugin.tell(sender, "admin-usage");
            return;
        }

        OfflinePlayer target = findPlayer(sender, args[2]);
        if (target == null) return;
        Long amount = parseAmount(sender, args[4]);
        if (amount == null) return;

        // The crate id is lowercased, so "Vote" and "vote" address the same balance.
        String crateId = args[3].toLowerCase(Locale.ROOT);
        // The amount is a long; it is capped before the cast so it cannot wrap, e.g. 5000000000
        // becomes 2147483647 rather than a negative int.
        int count = (int) Math.min(Integer.MAX_VALUE, amount);
        ShopData data = plugin.store().get(target.getUniqueId());
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "give" -> data.addKeys(crateId, count);
            // "take" floors at zero, the same way as for points.
            case "take" -> data.setKeys(crateId, Math.max(0, data.keys(crateId) - count));
            default -> data.setKeys(crateId, count);
        }
        plugin.tell(sender, "keys-set", Map.of(
                "player", name(target, args[2]),
                "crate", crateId,
                "keys", String.valueOf(data.keys(crateId))));
    }

    // ---- helpers ----

    /** Online first, then anyone who has ever joined. */
    private OfflinePlayer findPlayer(CommandSender sender, String name) {
        // An online player matched by exact name is returned before the slower scan over every
        // known offline player.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            // Case-insensitive; an offline player whose name is null is skipped, because
            // `equalsIgnoreCase(null)` is false. The first match wins.
            if (name.equalsIgnoreCase(offline.getName())) {
                return offline;
            }
        }
        // Reports the unknown name itself and returns null, so callers just return on null.
        plugin.tell(sender, "unknown-player", Map.of("player", name));
        return null;
    }

    private static String name(OfflinePlayer player, String fallback) {
        // `getName()` can be null for an offline player; the name as typed is shown then.
        return player.getName() == null ? fallback : player.getName();
    }

    private Long parseAmount(CommandSender sender, String raw) {
        try {
            // Surrounding spaces are trimmed. A negative value is thrown as a
            // `NumberFormatException`, so "abc", "-5" and numbers too large for a long all end in
            // the same bad-number reply.
            long value = Long.parseLong(raw.trim());
            if (value < 0) {
                throw new NumberFormatException(raw);
            }
            return value;
        } catch (NumberFormatException bad) {
            plugin.tell(sender, "bad-number", Map.of("input", raw));
            return null;
        }
    }

    // ---- tab completion ----

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Without the permission nothing is suggested at all.
        if (!sender.hasPermission(plugin.adminPermission())) {
            return List.of();
        }
        // The last argument is the word being typed; `matching` compares it against lowercased
        // options, so completion ignores case.
        String typing = args[args.length - 1].toLowerCase(Locale.ROOT);

        if (args.length == 1) {
            // Only the primary names are suggested here; aliases such as "addhand" still work when
            // typed.
            return matching(typing, List.of("reload", "info", "points", "keys", "addhanditem", "addsection", "edit"));
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("addsection") || sub.equals("addcategory")) {
            // The argument count is passed on because `addSectionTab` picks its suggestions by
            // position.
            return addSectionTab(plugin, args.length, typing);
        }
        if (sub.equals("addhanditem") || sub.equals("addhand")
                || sub.equals("edit") || sub.equals("editor")) {
            // only plain shops are offered - doorways have no goods to edit
            if (args.length == 2) {
                List<String> ids = new ArrayList<>();
                for (ShopCategory category : plugin.catalog().categories().values()) {
                    if (category.command().isEmpty()) {
                        ids.add(category.id());
                    }
                }
                return matching(typing, ids);
            }
            // Beyond the category there is nothing to suggest (the price is free text).
            return List.of();
        }

        boolean points = args[0].equalsIgnoreCase("points");
        boolean keys = args[0].equalsIgnoreCase("keys");
        if (!points && !keys) {
            return List.of();
        }

        // The second position offers the verbs and player names together, because the read form
        // takes a player directly there.
        if (args.length == 2) {
            List<String> pool = new ArrayList<>(ACTIONS);
            pool.addAll(playerNames(sender));
            return matching(typing, pool);
        }
        // Player names are offered in the third position only after one of the three verbs.
        if (args.length == 3 && ACTIONS.contains(args[1].toLowerCase(Locale.ROOT))) {
            return matching(typing, playerNames(sender));
        }
        // Only `keys` has a crate id in the fourth position; for `points` that position is the
        // amount.
        if (args.length == 4 && keys) {
            return matching(typing, crateIds());
        }
        return List.of();
    }

    private List<String> playerNames(CommandSender sender) {
        return Players.visibleNames(sender);
    }

    private List<String> crateIds() {
        List<String> ids = new ArrayList<>();
        for (ShopCategory category : plugin.catalog().categories().values()) {
            for (ShopEntry entry : category.entries()) {
                // The `contains` check drops duplicates, keeping each crate id once in first-seen
                // order across all categories.
                if (entry.kind() == ShopEntry.Kind.KEY && !ids.contains(entry.crateId())) {
                    ids.add(entry.crateId());
                }
            }
        }
        return ids;
    }

    /** Tab completion for {@code /<plugin> addsection <category> ...}. */
    static List<String> addSectionTab(ShopPlugin plugin, int argCount, String typing) {
        // Position 3 is the material. The full material list is only added once at least one
        // letter is typed, so an empty prefix suggests just "hand".
        if (argCount == 3) {
            List<String> materials = new ArrayList<>();
            materials.add("hand");
            if (!typing.isEmpty()) {
                for (Material material : Material.values()) {
                    // Legacy names, non-item materials and air are left out.
                    if (!material.name().startsWith("LEGACY_") && material.isItem() && !material.isAir()) {
                        materials.add(material.name().toLowerCase(Locale.ROOT));
                    }
                }
            }
            return matching(typing, materials);
        }
        if (argCount == 4) {
            Catalog catalog = plugin.catalog();
            List<String> slots = new ArrayList<>();
            slots.add("auto");
            // Position 4 is the slot: "auto" plus each main-menu cell the editor reports as free,
            // scanning rows × 9 cells (6 rows gives 0..53).
            for (int slot = 0; slot < catalog.mainMenu().rows() * 9; slot++) {
                if (EditMainMenu.isFree(catalog, slot)) {
                    slots.add(String.valueOf(slot));
                }
            }
            return matching(typing, slots);
        }
        return List.of();
    }

    private static List<String> matching(String typing, List<String> pool) {
        List<String> hits = new ArrayList<>();
        for (String option : pool) {
            // Case-insensitive prefix match. An empty prefix matches everything, and results keep
            // the pool's order and original casing.
            if (option.toLowerCase(Locale.ROOT).startsWith(typing)) {
                hits.add(option);
            }
        }
        return hits;
    }

}
