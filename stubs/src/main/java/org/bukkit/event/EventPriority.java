/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event;

/** Handler order: LOWEST is called first, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
