/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit;

/** A position in a world. */
public class Location {
    private final World world;
    private final double x, y, z; // where; the stand-in never reads them

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the world as given; Bukkit's Location holds a weak reference and throws
     * IllegalArgumentException once that world is unloaded.
     */
    public World getWorld() { return world; }
}
