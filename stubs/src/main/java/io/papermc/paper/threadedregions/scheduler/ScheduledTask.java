/* Stand-in for the Paper API (stubs/): Folia scheduler types, only the members this plugin calls. */
package io.papermc.paper.threadedregions.scheduler;

/** A task on a Folia scheduler. */
public interface ScheduledTask {
    CancelledState cancel();

    /**
     * Only two states; Paper's enum also has others, such as RUNNING and ALREADY_EXECUTED.
     */
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }
}
