/* Stand-in server (stubs/): the tick scheduler behind BukkitScheduler and Paper's Folia schedulers. */
package net.beltaza.shop.host;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks by ticks, all on the host's thread; a delay below 1 means the next tick. */
final class HostScheduler implements BukkitScheduler, GlobalRegionScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private int ids;

    HostScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Consumer<Task> body;
        final long period;
        long next;
        volatile boolean cancelled, done;
        final ScheduledTask folia = new ScheduledTask() {
            // Answers only CANCELLED_BY_CALLER or CANCELLED_ALREADY here; Paper also answers
            // ALREADY_EXECUTED for a one-shot task that has run, and RUNNING or
            // NEXT_RUNS_CANCELLED for a task cancelled while it runs.
            @Override public CancelledState cancel() {
                CancelledState state = cancelled ? CancelledState.CANCELLED_ALREADY : CancelledState.CANCELLED_BY_CALLER;
                cancelled = true;
                return state;
            }
        };

        Task(int id, Plugin plugin, long next, long period, Consumer<Task> body) {
            this.id = id;
            this.plugin = plugin;
            this.next = next;
            this.period = period;
            this.body = body;
        }

        @Override public void cancel() { cancelled = true; }
    }

    synchronized Task add(Plugin plugin, long delay, long period, Consumer<Task> body) {
        Task task = new Task(++ids, plugin, now + Math.max(1, delay), period, body);
        tasks.add(task);
        return task;
    }

    /** One tick: runs every task that is due, in the order they were scheduled. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            now++;
            due = tasks.stream().filter(t -> !t.cancelled && t.next <= now).toList();
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.accept(t);
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
            }
            synchronized (this) {
                if (t.period > 0) t.next = now + t.period; else t.done = true;
            }
        }
        synchronized (this) { tasks.removeIf(t -> t.cancelled || t.done); }
    }

    // ---- BukkitScheduler ----
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, 1, 0, t -> task.run()); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, delay, Math.max(1, period), t -> task.run());
    }
    @Override
    public synchronized void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.plugin == plugin) t.cancelled = true; }); }

    // ---- GlobalRegionScheduler ----
    @Override public void execute(Plugin plugin, Runnable run) { add(plugin, 1, 0, t -> run.run()); }
    /**
     * A delay or period below 1 is raised to 1 here, where Paper's runAtFixedRate throws
     * IllegalArgumentException for either.
     */
    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return add(plugin, initialDelayTicks, Math.max(1, periodTicks), t -> task.accept(t.folia)).folia;
    }

    /** An entity's scheduler: tasks of an entity that is gone (a player who left) run their retired callback instead. */
    EntityScheduler forEntity(BooleanSupplier alive) {
        return new EntityScheduler() {
            @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                if (!alive.getAsBoolean()) return null;
                return add(plugin, 1, 0, t -> {
                    if (alive.getAsBoolean()) task.accept(t.folia);
                    else if (retired != null) retired.run();
                }).folia;
            }
        };
    }
}
