/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** An entity in a world; getScheduler is Paper's. */
public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    EntityScheduler getScheduler();
}
