/*
 * Collects the names of online players for a command sender, leaving out players a sending player
 * cannot see.
 */
package net.beltaza.shop.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Player lookups for commands. */
public final class Players {

    private Players() {
    }

    /** The names of the online players the sender can see; the console sees everyone. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A sender that is not a player, such as the console or a command block, gets every
            // name.
            if (!(sender instanceof Player viewer) || viewer.canSee(player)) names.add(player.getName());
        }
        return names;
    }
}
