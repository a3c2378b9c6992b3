/*
 * Admits or refuses each joining player before login completes: it sends the player's UUID, name
 * and IP text to QueueManager.handlePreLogin. It then maps the returned decision type onto allow
 * or disallow on the event. Refusals carry a message built by QueueConfig for the case, filled in
 * with live numbers such as online count, effective cap or queue size. This runs at HIGHEST
 * priority off the main thread, so it sees results set by lower-priority handlers first.
 */
package com.cysaria.queue.listener;

import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.manager.QueueManager;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Ràng buộc vào AsyncPlayerPreLoginEvent.
 *
 * Flow: AsyncPlayerPreLoginEvent (HIGHEST priority)
 *   -> queueManager.handlePreLogin() -> LoginDecision
 *   -> ALLOWED_DIRECT/RESERVED/BYPASS -> event.allow()
 *   -> IN_QUEUE/QUEUE_FULL/RATE_LIMITED -> event.disallow() + custom kick message
 */
public class PreLoginListener implements Listener {

    private final QueueManager queueManager;
    private final QueueConfig config;

    public PreLoginListener(QueueManager queueManager, QueueConfig config) {
        this.queueManager = queueManager;
        this.config = config;
    }

    // ================================================================
    // AsyncPlayerPreLoginEvent — HIGHEST priority
    //
    // Event này chạy bất đồng bộ, ngoài main thread.
    // ================================================================

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        // Bỏ qua nếu event đã bị từ chối bởi plugin khác
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            // Returning here means a player already refused elsewhere is never passed to
            // handlePreLogin, so they are not added to or counted in the queue.
            return;
        }

        UUID uuid = event.getUniqueId();
        String name = event.getName();
        InetAddress address = event.getAddress();
        String ip = address != null ? address.getHostAddress() : "0.0.0.0";

        QueueManager.LoginDecision decision = queueManager.handlePreLogin(uuid, name, ip);

        switch (decision.type()) {
            // All three allowed outcomes behave the same here.
            case ALLOWED_DIRECT, ALLOWED_RESERVED, ALLOWED_BYPASS -> event.allow();

            case IN_QUEUE -> {
                // With no position attached, a fixed generic queue message is used instead of the
                // formatted ones.
                if (decision.position() != null) {
                    // Kiểm tra xem có phải slot-ready reconnect không
                    if (decision.position().isSlotReady()) {
                        Component msg = config.formatKickSlotReady();
                        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_FULL, msg);
                    } else {
                        int online = Bukkit.getOnlinePlayers().size();
                        int maxCap = queueManager.getEffectiveMaxPlayers();
                        // The message combines the player's queue position with the current online
                        // count and the manager's effective cap, read at this moment.
                        Component msg = config.formatKickInQueue(decision.position(), online, maxCap);
                        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_FULL, msg);
                    }
                } else {
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_FULL,
                            Component.text("Bạn đang trong hàng chờ."));
                }
            }

            case QUEUE_FULL -> {
                // The message shows the current queue size, read after the decision, so it can
                // differ from the size used when deciding.
                int total = queueManager.getQueueSize();
                Component msg = config.formatKickQueueFull(total);
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_FULL, msg);
            }

            case RATE_LIMITED -> {
                Component msg = config.formatKickRateLimited();
                // Rate limiting uses KICK_OTHER, unlike the queue cases, which all use KICK_FULL.
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, msg);
            }
        }
    }
}
