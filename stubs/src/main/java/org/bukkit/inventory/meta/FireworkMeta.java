/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory.meta;

/** The meta of a firework rocket: its flight power. */
public interface FireworkMeta extends ItemMeta {
    void setPower(int power);
    int getPower();
    @Override FireworkMeta clone();
}
