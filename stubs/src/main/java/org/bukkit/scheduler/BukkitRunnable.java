// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private ScheduledFuture<?> task;

    public synchronized void runTaskTimerAsynchronously(Plugin plugin, long delayTicks, long periodTicks) {
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delayTicks, periodTicks);
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel(false);
        }
    }
}
