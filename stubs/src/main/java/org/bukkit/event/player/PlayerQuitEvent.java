/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left. */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * The quit message is dropped in this stub, whereas Bukkit keeps it for getQuitMessage.
     */
    public PlayerQuitEvent(Player who, String quitMessage) { super(who); }
}
