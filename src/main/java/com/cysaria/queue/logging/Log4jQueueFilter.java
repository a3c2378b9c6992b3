/*
 * Log4j counterpart that returns DENY when ConsoleFilterManager.isQueueMessage classifies a
 * message, or one of its parameters, as a queue message. Otherwise it returns NEUTRAL, so later
 * filters and the logger's level still decide. Each filter overload routes its text through
 * shouldFilter.
 */
package com.cysaria.queue.logging;

import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.manager.QueueManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public class Log4jQueueFilter extends AbstractFilter {

    private final QueueConfig config;
    private final QueueManager queueManager;

    public Log4jQueueFilter(QueueConfig config, QueueManager queueManager) {
        this.config = config;
        this.queueManager = queueManager;
    }

    /**
     * msg can be null here (the event overload passes null when the event has no message), so null
     * handling rests with isQueueMessage.
     */
    private boolean shouldFilter(String msg) {
        return ConsoleFilterManager.isQueueMessage(msg, config, queueManager);
    }

    @Override
    public Result filter(LogEvent event) {
        // Of the overloads, only this one returns early when debug logging is on.
        if (event == null || (config != null && config.isDebugLog())) return Result.NEUTRAL;

        // getFormattedMessage already has the parameters substituted, so no separate parameter
        // pass is needed.
        String msg = event.getMessage() != null ? event.getMessage().getFormattedMessage() : null;
        if (shouldFilter(msg)) {
            return Result.DENY;
        }

        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        if (msg != null && shouldFilter(msg.getFormattedMessage())) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        // Arbitrary message objects are matched by their toString text.
        if (msg != null && shouldFilter(msg.toString())) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        if (shouldFilter(msg)) {
            return Result.DENY;
        }
        // Parameters are scanned only when a config exists and debug logging is off; with a null
        // config only the template string is checked.
        if (params != null && config != null && !config.isDebugLog()) {
            for (Object p : params) {
                if (p != null && shouldFilter(p.toString())) {
                    return Result.DENY;
                }
            }
        }
        return Result.NEUTRAL;
    }
}
