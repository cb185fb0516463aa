/*
 * Handles the shop command and its shortcut. A first argument of "reload" is checked before
 * anything else, so the console can use it too; it reloads the plugin and reports the new category
 * and goods counts. Every other path needs a player with the use permission. That player gets the
 * main menu, or one category taken from the shortcut's configured id or from the first argument.
 * Tab completion offers matching category ids and "reload", filtered by the same permission
 * checks.
 */
package net.beltaza.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Opens the shop or one of its categories, handles the {@code shardshop} shortcut and {@code reload}. */
public final class ShopCommand implements CommandExecutor, TabCompleter {

    private final ShopPlugin plugin;

    public ShopCommand(ShopPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
            String[] args) {
        // This test ignores the command name, so "reload" as first argument also reloads when
        // typed after the shardshop shortcut.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission(plugin.reloadPermission())) {
                plugin.tell(sender, "no-permission");
                return true;
            }
            plugin.reload();
            // The counts are read after reload(), so they describe the freshly loaded catalog.
            plugin.tell(sender, "reloaded", Map.of(
                    "categories", String.valueOf(plugin.catalog().categories().size()),
                    "goods", String.valueOf(plugin.catalog().goodsCount())));
            return true;
        }

        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return true;
        }
        if (!player.hasPermission(plugin.usePermission())) {
            plugin.tell(player, "no-permission");
            return true;
        }

        String categoryId = null;
        // The shortcut ignores its arguments; an empty configured id means the shortcut is
        // switched off.
        if (command.getName().equalsIgnoreCase("shardshop")) {
            categoryId = plugin.shardCategory();
            if (categoryId.isEmpty()) {
                plugin.tell(player, "shortcut-disabled");
                return true;
            }
        } else if (args.length > 0) {
            categoryId = args[0];
        }

        if (categoryId == null) {
            plugin.openMain(player);
            return true;
        }

        // Lookup uses the lower-cased id, while the message below echoes the id as typed. For
        // example, "/shop Tools" looks up "tools".
        ShopCategory category = plugin.catalog().category(categoryId.toLowerCase(Locale.ROOT));
        if (category == null) {
            plugin.tell(player, "unknown-category", Map.of("category", categoryId));
            return true;
        }
        // A category can exist yet be refused for this player; the message shows its label rather
        // than its id.
        if (!category.allowed(player)) {
            plugin.tell(player, "category-locked", Map.of("category", category.label()));
            return true;
        }
        plugin.openCategory(player, category);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
            String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (ShopCategory category : plugin.catalog().categories().values()) {
            // The prefix is lower-cased but ids are compared as stored. Non-player senders see
            // every category.
            if (category.id().startsWith(prefix)
                    && (!(sender instanceof Player player) || category.allowed(player))) {
                out.add(category.id());
            }
        }
        // "reload" is only suggested to senders who could run it, matching the check in onCommand.
        if ("reload".startsWith(prefix) && sender.hasPermission(plugin.reloadPermission())) {
            out.add("reload");
        }
        return out;
    }
}
