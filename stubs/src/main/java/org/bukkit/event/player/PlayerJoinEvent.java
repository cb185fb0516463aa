/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * The join message is dropped in this stub, whereas Bukkit keeps it for getJoinMessage.
     */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) { super(playerJoined); }
}
