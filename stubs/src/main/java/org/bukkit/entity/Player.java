/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/** An online player; sendActionBar(String) is Paper's. */
public interface Player extends HumanEntity, OfflinePlayer {
    void playSound(Location location, String sound, float volume, float pitch);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendActionBar(String message);
    boolean canSee(Player player);
}
