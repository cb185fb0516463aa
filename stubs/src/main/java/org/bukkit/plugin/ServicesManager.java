/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.plugin;

/** Services offered by plugins, such as Vault's Economy (the host implements it). */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
