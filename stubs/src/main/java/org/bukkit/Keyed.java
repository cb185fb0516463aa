/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
