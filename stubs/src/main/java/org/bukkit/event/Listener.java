/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event;

/** Marks a class with @EventHandler methods. */
public interface Listener {
}
