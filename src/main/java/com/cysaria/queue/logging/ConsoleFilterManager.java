/*
 * Hooks filters into Log4j's root logger, the java.util.logging root logger and its handlers, and
 * the Bukkit logger, so queue-related console lines can be dropped, and unhooks them again. Both
 * filters are built from the same config and queue manager, and isQueueMessage is the shared test
 * for whether a line is queue-related. Call register before unregister, or unregister finds null
 * fields and does nothing. Every logging step swallows Throwable, so a failure in one backend
 * never stops the other.
 */
package com.cysaria.queue.logging;

import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.manager.QueueManager;

import org.bukkit.Bukkit;

public class ConsoleFilterManager {

    private final QueueConfig config;
    private final QueueManager queueManager;
    private Log4jQueueFilter log4jFilter;
    private JulQueueFilter julFilter;

    public ConsoleFilterManager(QueueConfig config, QueueManager queueManager) {
        this.config = config;
        this.queueManager = queueManager;
    }

    public void register() {
        try {
            this.log4jFilter = new Log4jQueueFilter(config, queueManager);
            // If the root logger is not a Log4j core Logger, the cast throws; the catch skips only
            // the Log4j part, and the JUL filter is still installed.
            org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getRootLogger();
            coreLogger.addFilter(log4jFilter);
        } catch (Throwable ignored) {
        }

        try {
            this.julFilter = new JulQueueFilter(config, queueManager);
            java.util.logging.Logger rootJul = java.util.logging.Logger.getLogger("");
            // setFilter replaces any filter already on the root logger rather than chaining with
            // it.
            rootJul.setFilter(julFilter);
            // 各ハンドラにもフィルタを適用 (ConsoleHandler等)
            for (java.util.logging.Handler handler : rootJul.getHandlers()) {
                handler.setFilter(julFilter);
            }
            // Bukkit.getLogger goes through the server, so this is skipped when none is running.
            if (Bukkit.getServer() != null) {
                Bukkit.getLogger().setFilter(julFilter);
            }
        } catch (Throwable ignored) {
        }
    }

    public void unregister() {
        try {
            if (log4jFilter != null) {
                // The filter is stopped before removal, even if the logger lookup below then
                // fails.
                log4jFilter.stop();
                org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getRootLogger();
                // Removal goes through the LoggerConfig returned by get(), and is skipped when
                // there is none.
                if (coreLogger != null && coreLogger.get() != null) {
                    coreLogger.get().removeFilter(log4jFilter);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            if (julFilter != null) {
                java.util.logging.Logger rootJul = java.util.logging.Logger.getLogger("");
                // The identity check leaves alone any filter that other code set after
                // registration.
                if (rootJul.getFilter() == julFilter) rootJul.setFilter(null);
                for (java.util.logging.Handler handler : rootJul.getHandlers()) {
                    if (handler.getFilter() == julFilter) handler.setFilter(null);
                }
                if (Bukkit.getServer() != null && Bukkit.getLogger().getFilter() == julFilter) {
                    Bukkit.getLogger().setFilter(null);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * キュー関連のメッセージ(コンソールから除外すべきもの)かを判定する共通メソッド。
     */
    public static boolean isQueueMessage(String text, QueueConfig config, QueueManager queueManager) {
        // Null or empty text is never treated as a queue message.
        if (text == null || text.isEmpty()) return false;
        // With debug logging on, nothing is suppressed.
        if (config != null && config.isDebugLog()) return false;

        // 明示的なプラグインメッセージ
        if (text.contains("MÁY CHỦ HIỆN ĐÃ ĐẦY") || text.contains("MAY CHU HIEN DA DAY") ||
                text.contains("trong hàng chờ") || text.contains("trong hang cho") ||
                text.contains("HÀNG CHỜ") || text.contains("HANG CHO") ||
                text.contains("ĐÃ ĐẾN LƯỢT CỦA BẠN") || text.contains("DA DEN LUOT CUA BAN") ||
                text.contains("KẾT NỐI QUÁ NHANH") || text.contains("KET NOI QUA NHANH") ||
                text.contains("HÀNG CHỜ ĐÃ ĐẦY") || text.contains("HANG CHO DA DAY") ||
                text.contains("LƯỢT CỦA BẠN ĐÃ BỊ HẾT HẠN") || text.contains("LUOT CUA BAN DA BI HET HAN") ||
                text.contains("HÃY BẤM KẾT NỐI LẠI") || text.contains("HAY BAM KET NOI LAI") ||
                text.contains("DUY TRÌ HÀNG CHỜ") ||
                text.contains("Trạng thái máy chủ:") ||
                text.contains("Trang thai may chu:") ||
                text.contains("Bạn đang trong hàng chờ.") ||
                text.contains("[Queue]") ||
                text.contains("vị trí: #") || text.contains("vi tri: #")) {
            return true;
        }

        // プレイヤーUUIDや切断ログのフィルタリング
        if (text.contains("UUID of player ") && queueManager != null) {
            // For "UUID of player Steve is x", parts[1] is "Steve is x", so the name is "Steve",
            // and the line is hidden only if Steve is queued.
            String[] parts = text.split("UUID of player ");
            if (parts.length > 1) {
                String name = parts[1].trim().split(" ")[0];
                if (queueManager.isInQueue(name)) return true;
            }
        }

        // Disconnect lines match if a queued player's name appears anywhere in the text.
        if ((text.contains("Disconnecting ") || text.contains("lost connection:")) && queueManager != null) {
            if (queueManager.containsAnyQueuedPlayerName(text)) return true;
        }

        return false;
    }
}
