/*
 * Suppresses java.util.logging records that ConsoleFilterManager.isQueueMessage classifies as
 * queue messages. It checks the raw message text first, then the string form of each parameter.
 * While the config's debug-log flag is on, every record passes.
 */
package com.cysaria.queue.logging;

import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.manager.QueueManager;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class JulQueueFilter implements Filter {

    private final QueueConfig config;
    private final QueueManager queueManager;

    public JulQueueFilter(QueueConfig config, QueueManager queueManager) {
        this.config = config;
        this.queueManager = queueManager;
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        // A null record is let through rather than treated as an error.
        if (record == null) return true;

        // デバッグモード中はフィルタリングしない
        if (config != null && config.isDebugLog()) return true;

        String msg = record.getMessage();
        // getMessage returns the unformatted template, so placeholder values are not substituted
        // here; the parameters are checked separately below.
        if (ConsoleFilterManager.isQueueMessage(msg, config, queueManager)) {
            return false;
        }

        // パラメータ付きのログもチェック
        Object[] params = record.getParameters();
        if (params != null) {
            for (Object param : params) {
                // Null parameters are skipped, and any single matching parameter drops the whole
                // record.
                if (param != null && ConsoleFilterManager.isQueueMessage(param.toString(), config, queueManager)) {
                    return false;
                }
            }
        }

        return true;
    }
}
