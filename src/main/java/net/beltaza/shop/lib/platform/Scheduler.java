/*
 * Chooses once, when the class loads, between the Bukkit scheduler and Folia's global-region and
 * entity schedulers. Scheduled jobs are wrapped in a small Task handle, so callers never touch
 * either API. Every method takes the owning plugin, which both schedulers require.
 */
package net.beltaza.shop.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the right thread: the Bukkit scheduler normally, Paper's
 * region and entity schedulers on Folia.
 */
public final class Scheduler {

    /** A scheduled task that can be stopped. */
    public interface Task {
        /** Stops the task; it does not run again. */
        void cancel();
    }

    /**
     * Detected once by class presence; the Folia-only scheduler calls below are reached only when
     * this is true.
     */
    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task after {@code delay} ticks and then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduled -> task.run(), Math.max(1, delay), Math.max(1, period))::cancel;
        }
        // The method reference to cancel turns the Bukkit task into a Task.
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    /** Runs the task on the next tick, on the main thread or Folia's global region. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs the task on the next tick on the entity's scheduler (the main thread off Folia). */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            // The null retired callback means nothing runs when the entity is removed before the
            // task; the task is then dropped.
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
