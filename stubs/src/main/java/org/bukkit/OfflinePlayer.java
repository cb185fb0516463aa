/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit;

import java.util.UUID;

/** A player who has joined at some time, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
