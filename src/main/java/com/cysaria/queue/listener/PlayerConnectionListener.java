package com.cysaria.queue.listener;

import com.cysaria.queue.manager.QueueManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Ràng buộc vào PlayerLoginEvent + PlayerJoinEvent (MONITOR) + PlayerQuitEvent.
 * Xử lý cho những người chơi vượt qua AsyncPlayerPreLoginEvent.
 */
public class PlayerConnectionListener implements Listener {

    private final QueueManager queueManager;

    public PlayerConnectionListener(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    // ================================================================
    // PlayerLoginEvent — HIGHEST priority
    //
    // Nếu server báo đầy (KICK_FULL), vẫn cho vào khi người chơi có
    // quyền bypass, đang in-flight, hoặc số online còn dưới giới hạn
    // thực tế của hàng chờ.
    // ================================================================

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();

        if (event.getResult() == PlayerLoginEvent.Result.KICK_FULL) {
            if (player.hasPermission("queue.bypass") || queueManager.hasBypassPermission(player.getUniqueId())) {
                event.allow();
                return;
            }
            if (queueManager.isInFlight(player.getUniqueId())) {
                event.allow();
                return;
            }
            int online = event.getPlayer().getServer().getOnlinePlayers().size();
            int maxCap = queueManager.getEffectiveMaxPlayers();
            if (online < maxCap) {
                event.allow();
            }
        }
    }

    // ================================================================
    // PlayerJoinEvent — MONITOR priority
    //
    // Lúc này player đã được thêm vào Bukkit.getOnlinePlayers().
    // Chuyển cho QueueManager xử lý.
    // ================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        queueManager.onPlayerJoin(event.getPlayer());
    }

    // ================================================================
    // PlayerQuitEvent — MONITOR priority
    //
    // Xử lý hàng chờ vì việc người chơi rời máy chủ.
    // ================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        queueManager.onPlayerQuit(event.getPlayer());
    }
}
