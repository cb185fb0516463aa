/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.plugin;

/** Service priorities, lowest first. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
