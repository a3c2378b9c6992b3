/*
 * Bootstraps the queue plugin: onEnable builds one QueueConfig from the saved config file and one
 * QueueManager from it, then hands those same two instances to the console filter, both login
 * listeners, the /queue command and an async cleanup task. All of these share that manager's
 * state. onDisable tears them down in roughly reverse order, removing the console filter and
 * stopping the timer before emptying the queue. The getters expose the shared instances to other
 * code holding the plugin.
 */
package com.cysaria.queue;

import com.cysaria.queue.command.QueueCommand;
import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.listener.PlayerConnectionListener;
import com.cysaria.queue.listener.PreLoginListener;
import com.cysaria.queue.logging.ConsoleFilterManager;
import com.cysaria.queue.manager.QueueManager;
import com.cysaria.queue.task.QueueCleanupTask;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point cho StandaloneQueue.
 */
public final class StandaloneQueuePlugin extends JavaPlugin {

    // ================================================================
    // FIELDS
    // ================================================================

    private QueueConfig queueConfig;
    private QueueManager queueManager;
    private QueueCleanupTask cleanupTask;
    private ConsoleFilterManager consoleFilterManager;

    // ================================================================
    // LIFECYCLE
    // ================================================================

    @Override
    public void onEnable() {
        // Save default config nếu chưa tồn tại
        saveDefaultConfig();

        // Load config + manager
        queueConfig = new QueueConfig(getConfig());
        // The manager gets the plugin itself plus the config, and every component created below
        // receives this same instance, so they all read and change one shared queue.
        queueManager = new QueueManager(this, queueConfig);

        // Console filter
        consoleFilterManager = new ConsoleFilterManager(queueConfig, queueManager);
        // The filter is registered before listeners and the timer start, so it is in place before
        // any of them run.
        consoleFilterManager.register();

        // Register listeners
        PluginManager pm = getServer().getPluginManager();
        // The pre-login listener decides admission; the connection listener only gets the manager,
        // not the config.
        pm.registerEvents(new PreLoginListener(queueManager, queueConfig), this);
        pm.registerEvents(new PlayerConnectionListener(queueManager), this);

        // Lệnh admin
        PluginCommand queueCmd = getCommand("queue");
        // getCommand returns null when "queue" is not declared in the plugin descriptor, so the
        // executor is skipped rather than throwing.
        if (queueCmd != null) {
            QueueCommand executor = new QueueCommand(this, queueManager, queueConfig);
            // One QueueCommand object serves both as executor and tab completer.
            queueCmd.setExecutor(executor);
            queueCmd.setTabCompleter(executor);
        }

        // Repeating cleanup task — chạy bất đồng bộ mỗi giây một lần
        cleanupTask = new QueueCleanupTask(queueManager);
        // The first argument is the delay and the second the period, both in ticks: 20 ticks is
        // about one second at the normal 20 ticks per second.
        cleanupTask.runTaskTimerAsynchronously(this, 20L, 20L);

        // Startup log
        if (queueConfig.isDebugLog()) {
            getLogger().info("===============================================");
            getLogger().info(" StandaloneQueue Plugin da duoc bat! (DEBUG LOG: ON)");
            getLogger().info(" Keep-Alive Timeout: " + queueConfig.getKeepAliveSeconds() + " giay (5 phut)");
            getLogger().info(" Slot Reservation: " + queueConfig.getSlotReservationSeconds() + " giay");
            getLogger().info(" Rate Limit: " + queueConfig.getRateLimitSeconds() + " giay");
            getLogger().info("===============================================");
        } else {
            getLogger().info("StandaloneQueue v" + getPluginMeta().getVersion() + " đã kích hoạt thành công.");
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped partway, leaving later
        // fields unset.
        if (consoleFilterManager != null) {
            consoleFilterManager.unregister();
        }
        if (cleanupTask != null) {
            // The timer is cancelled before the queue is cleared, so the async task stops running
            // before clearQueue runs.
            cleanupTask.cancel();
        }
        if (queueManager != null) {
            queueManager.clearQueue();
        }
        getLogger().info("StandaloneQueue Plugin da duoc tat.");
    }

    // ================================================================
    // GETTERS
    // ================================================================

    public ConsoleFilterManager getConsoleFilterManager() {
        // Returns null before onEnable has created the filter.
        return consoleFilterManager;
    }

    public QueueConfig getQueueConfig() {
        return queueConfig;
    }

    public QueueManager getQueueManager() {
        return queueManager;
    }
}
