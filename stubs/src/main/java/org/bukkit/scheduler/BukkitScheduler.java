/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** The tick scheduler (the host implements it; 20 ticks a second). */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
