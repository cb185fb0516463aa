/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event;

/** Base of all events; the host dispatches them to @EventHandler methods by reflection. */
public abstract class Event {
    public Event() { }
    /**
     * The flag is ignored in this stub, whereas Bukkit stores it for isAsynchronous().
     */
    public Event(boolean isAsync) { }

    public String getEventName() { return getClass().getSimpleName(); }
}
