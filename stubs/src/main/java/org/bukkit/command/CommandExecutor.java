/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
