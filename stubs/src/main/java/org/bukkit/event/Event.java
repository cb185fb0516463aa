/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event;

/** Base of all events; the host dispatches them to @EventHandler methods by reflection. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
