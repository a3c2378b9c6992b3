/*
 * Reads the plug-in's settings from a FileConfiguration into fields and builds kick and admin
 * messages from its messages section as MiniMessage text. The constructor runs load, and load may
 * be called again; each call replaces every setting except the anti-bot runtime override, which
 * only clearRuntimeOverrides removes. Durations are stored in seconds and turned into milliseconds
 * on request. Messages get their placeholder pairs by plain text replacement before MiniMessage
 * parses them, so a filled-in value can itself carry MiniMessage tags.
 */
package com.cysaria.queue.config;

import com.cysaria.queue.model.QueuePosition;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Cấu hình của StandaloneQueue (config.yml) và các tin nhắn MiniMessage.
 */
public class QueueConfig {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    // ================================================================
    // FIELDS
    // ================================================================

    private FileConfiguration file;
    private boolean enabled;
    private boolean debugLog;
    private int maxPlayersOverride;
    private int maxQueueSize;
    private int keepAliveSeconds;
    private int slotReservationSeconds;
    private int rateLimitSeconds;
    /**
     * Starts empty and is always replaced by an unmodifiable copy in load, so callers cannot
     * change the map they are given.
     */
    private Map<String, Integer> permissionPriorities = Map.of();

    private boolean antiBotEnabled;
    /**
     * Null means no override, so isAntiBotEnabled falls back to the file's value; volatile so that
     * a change made on one thread is seen by readers on another.
     */
    private volatile Boolean antiBotRuntimeOverride;
    private long antiBotWindowMs;
    private int antiBotMaxAttemptsPerIp;
    private int antiBotGlobalAttemptsPerWindow;
    private int antiBotMaxQueuedPerIp;

    public QueueConfig(FileConfiguration file) {
        load(file);
    }

    // ================================================================
    // LOAD
    // ================================================================

    public void load(FileConfiguration file) {
        // Kept so that message() reads its text from the most recently loaded file.
        this.file = file;
        // A key missing from the file and from its defaults reads as false here, and getInt gives
        // 0.
        enabled = file.getBoolean("enabled");
        debugLog = file.getBoolean("debug-log");
        maxPlayersOverride = file.getInt("max-players-override");
        maxQueueSize = file.getInt("max-queue-size");
        keepAliveSeconds = file.getInt("keep-alive-seconds");
        slotReservationSeconds = file.getInt("slot-reservation-seconds");
        rateLimitSeconds = file.getInt("rate-limit-seconds");

        antiBotEnabled = file.getBoolean("anti-bot.enabled");
        // The 1000L makes the multiplication run in long arithmetic, e.g. 10 seconds becomes 10000
        // ms without any risk of int overflow.
        antiBotWindowMs = file.getInt("anti-bot.window-seconds") * 1000L;
        antiBotMaxAttemptsPerIp = file.getInt("anti-bot.max-attempts-per-ip");
        antiBotGlobalAttemptsPerWindow = file.getInt("anti-bot.global-attempts-per-window");
        antiBotMaxQueuedPerIp = file.getInt("anti-bot.max-queued-per-ip");

        // Node quyền có dấu chấm, Bukkit tách thành các section con: ghép lại bằng khóa sâu có giá trị số
        Map<String, Integer> priorities = new LinkedHashMap<>();
        // Null when the file has no such section, which leaves the priority map empty.
        ConfigurationSection section = file.getConfigurationSection("permission-priorities");
        if (section != null) {
            // Deep keys put the split node back together: "queue.priority.vip: 10" read as nested
            // sections yields the key "queue.priority.vip" with 10, while "queue" and
            // "queue.priority" are sections rather than Numbers and are skipped.
            for (String key : section.getKeys(true)) {
                if (section.get(key) instanceof Number number) {
                    priorities.put(key, number.intValue());
                }
            }
        }
        // Assigned only once the map is complete, so a reader on another thread never sees a
        // half-filled map.
        permissionPriorities = Map.copyOf(priorities);
    }

    // ================================================================
    // SETTINGS
    // ================================================================

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public int getMaxPlayersOverride() {
        return maxPlayersOverride;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public long getKeepAliveMs() {
        // Long arithmetic, e.g. 30 seconds gives 30000 ms.
        return keepAliveSeconds * 1000L;
    }

    public int getSlotReservationSeconds() {
        return slotReservationSeconds;
    }

    public long getSlotReservationMs() {
        return slotReservationSeconds * 1000L;
    }

    public int getRateLimitSeconds() {
        return rateLimitSeconds;
    }

    public long getRateLimitMs() {
        return rateLimitSeconds * 1000L;
    }

    public Map<String, Integer> getPermissionPriorities() {
        return permissionPriorities;
    }

    // ================================================================
    // ANTI-BOT
    // ================================================================

    public boolean isAntiBotEnabled() {
        // Reads the volatile field once, so the null check and the returned value cannot disagree
        // if another thread changes it in between.
        Boolean override = antiBotRuntimeOverride;
        return override != null ? override : antiBotEnabled;
    }

    /** Bật/tắt anti-bot lúc chạy, cho tới lần reload tiếp theo. */
    public void setAntiBotRuntimeOverride(boolean enabled) {
        // load leaves this untouched; only clearRuntimeOverrides puts the file's value back in
        // force.
        antiBotRuntimeOverride = enabled;
    }

    public void clearRuntimeOverrides() {
        antiBotRuntimeOverride = null;
    }

    public long getAntiBotWindowMs() {
        return antiBotWindowMs;
    }

    public int getAntiBotMaxAttemptsPerIp() {
        return antiBotMaxAttemptsPerIp;
    }

    public int getAntiBotGlobalAttemptsPerWindow() {
        return antiBotGlobalAttemptsPerWindow;
    }

    public int getAntiBotMaxQueuedPerIp() {
        return antiBotMaxQueuedPerIp;
    }

    // ================================================================
    // MESSAGES
    // ================================================================

    public Component parseText(String text) {
        return MINI_MESSAGE.deserialize(text);
    }

    /** Tin nhắn admin có tiền tố; placeholders là các cặp (placeholder, giá trị). */
    public Component getAdminMessage(String key, String... placeholders) {
        // The prefix is joined as raw text before parsing, so a tag left open in it carries on
        // into the message, and placeholders are filled only in the message text.
        return parseText(message("prefix") + fill(message(key), placeholders));
    }

    public Component getRawAdminMessage(String key, String... placeholders) {
        return parseText(fill(message(key), placeholders));
    }

    public Component formatKickInQueue(QueuePosition position, int online, int max) {
        // Arguments come in (placeholder, value) pairs, in the layout fill expects.
        return getRawAdminMessage("kick-in-queue",
                "<position>", String.valueOf(position.position()),
                "<total>", String.valueOf(position.total()),
                "<time_left>", position.getFormattedTimeLeft(),
                "<eta>", position.getFormattedEta(),
                "<priority>", String.valueOf(position.priority()),
                "<online>", String.valueOf(online),
                "<max>", String.valueOf(max));
    }

    public Component formatKickQueueFull(int total) {
        return getRawAdminMessage("kick-queue-full", "<total>", String.valueOf(total));
    }

    public Component formatKickSlotReady() {
        return getRawAdminMessage("kick-slot-ready");
    }

    public Component formatKickRateLimited() {
        return getRawAdminMessage("kick-rate-limited");
    }

    private String message(String key) {
        // Looks up under messages., e.g. key "prefix" reads messages.prefix.
        return file.getString("messages." + key);
    }

    // Thay placeholder dạng văn bản trước khi parse (giá trị có thể là MiniMessage)
    private static String fill(String text, String... placeholders) {
        // Steps through pairs and ignores a trailing unpaired entry; pairs are applied in order,
        // so a value inserted by an earlier pair is searched by the later ones, e.g. ("<total>",
        // "5") turns every "<total>" into "5".
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        return text;
    }
}
