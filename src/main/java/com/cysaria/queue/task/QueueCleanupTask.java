/*
 * Runs one queue manager cleanup tick each time the Bukkit scheduler executes this task.
 */
package com.cysaria.queue.task;

import com.cysaria.queue.manager.QueueManager;

import org.bukkit.scheduler.BukkitRunnable;

public class QueueCleanupTask extends BukkitRunnable {
    private final QueueManager queueManager;

    public QueueCleanupTask(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    @Override
    public void run() {
        // Exceptions from the tick are printed and swallowed, so none propagate out of run.
        try {
            queueManager.cleanupTick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
