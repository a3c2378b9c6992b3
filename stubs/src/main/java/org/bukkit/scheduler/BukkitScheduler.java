// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/** Runs tasks on background threads; a tick is 50 ms. */
public class BukkitScheduler {

    private static final long TICK_MS = 50L;

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledFuture<?> runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return executor.schedule(task, delayTicks * TICK_MS, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return executor.scheduleAtFixedRate(task, delayTicks * TICK_MS, periodTicks * TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Stops every task, as the server does when it stops. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
