/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command with its plugin.yml attributes. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private String permissionMessage;
    private String usage = "";

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Without a completer: the names of the online players the sender can see. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // No arguments offers every visible name here; Bukkit's Command returns an empty list
        // then.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)
                    && (!(sender instanceof Player s) || s.canSee(p))) out.add(p.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** True when the sender may run it; otherwise tells them. */
    public boolean testPermission(CommandSender target) {
        // Bukkit splits the permission on ';' and accepts any part, and sends nothing for an empty
        // message; this stub does neither.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "\u00a7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public String getUsage() { return usage; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public void setPermission(String permission) { this.permission = permission; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
}
