/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.configuration;

/** The root section of a configuration. */
public interface Configuration extends ConfigurationSection {
}
