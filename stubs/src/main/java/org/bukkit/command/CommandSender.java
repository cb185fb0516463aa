/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.command;

/** Whoever runs a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    String getName();
    boolean isOp();
}
