/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.configuration;

/** A configuration held in memory only. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    public MemoryConfiguration() {
    }
}
