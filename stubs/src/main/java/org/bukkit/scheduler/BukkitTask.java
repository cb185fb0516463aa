/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
