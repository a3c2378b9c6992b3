/*
 * Decides at pre-login whether a player is admitted, rate-limited, refused or queued, and keeps
 * the state behind that decision. handlePreLogin runs anti-bot sliding windows and a per-UUID rate
 * limit. Under the write lock it then counts online players plus in-flight logins against the slot
 * cap, and admits the caller directly, via a reservation or via bypass, or adds or refreshes them
 * in a priority-sorted queue and hands out timed reservations for free slots. cleanupTick,
 * onPlayerJoin and onPlayerQuit keep that state current by expiring stale pings, reservations and
 * in-flight entries and by re-running allocation. The read-write lock guards the queue, while the
 * anti-bot windows are guarded by synchronizing on globalAttemptWindow.
 */
package com.cysaria.queue.manager;

import com.cysaria.queue.StandaloneQueuePlugin;
import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.model.QueuePosition;
import com.cysaria.queue.model.QueuedPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class QueueManager {

    private final StandaloneQueuePlugin plugin;
    private final QueueConfig config;
    /**
     * Guards queueMap and the reservation state held inside its QueuedPlayer values; every path
     * that changes either takes the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final Map<UUID, QueuedPlayer> queueMap = new HashMap<>();
    /**
     * Maps a UUID to the time its login was admitted; each entry counts as an occupied slot until
     * the join removes it or 15 seconds pass.
     */
    private final Map<UUID, Long> inFlightLogins = new ConcurrentHashMap<>();
    /**
     * Last accepted pre-login time per UUID; cleanupTick drops entries older than 60 seconds.
     */
    private final Map<UUID, Long> rateLimitMap = new ConcurrentHashMap<>();
    /**
     * Per-IP timestamps of accepted attempts inside the anti-bot window; this plain HashMap is
     * only touched while synchronized on globalAttemptWindow.
     */
    private final Map<String, ArrayDeque<Long>> ipAttemptWindows = new HashMap<>();
    /**
     * Timestamps of all accepted attempts, oldest first; it also serves as the monitor for both
     * anti-bot windows.
     */
    private final ArrayDeque<Long> globalAttemptWindow = new ArrayDeque<>();

    /**
     * Holds only the bypass node and the configured priority nodes each player had when cached, so
     * later checks need just the UUID.
     */
    private final Map<UUID, Set<String>> permissionCache = new ConcurrentHashMap<>();

    public QueueManager(StandaloneQueuePlugin plugin, QueueConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public enum LoginResultType {
        ALLOWED_DIRECT,
        ALLOWED_RESERVED,
        ALLOWED_BYPASS,
        RATE_LIMITED,
        QUEUE_FULL,
        IN_QUEUE
    }

    public record LoginDecision(LoginResultType type, QueuePosition position) {}

    /**
     * An override above zero wins; otherwise the server's limit is used, or 20 when no server
     * instance is present.
     */
    public int getEffectiveMaxPlayers() {
        int override = config.getMaxPlayersOverride();
        if (override > 0) {
            return override;
        }
        return Bukkit.getServer() != null ? Bukkit.getMaxPlayers() : 20;
    }

    /**
     * Online players plus in-flight logins; e.g. 18 online and 2 in flight against a cap of 20
     * leaves 0 free slots, so the next player is queued.
     */
    public int getActiveOccupiedSlots() {
        cleanInFlightLogins();
        int onlineCount = Bukkit.getServer() != null ? Bukkit.getOnlinePlayers().size() : 0;
        return onlineCount + inFlightLogins.size();
    }

    private void cleanInFlightLogins() {
        long now = System.currentTimeMillis();
        // Nếu một người chơi đang gia nhập mà kẹt quá 15 giây, coi như rớt mạng và giải phóng slot
        inFlightLogins.entrySet().removeIf(entry -> now - entry.getValue() > 15000L);
    }

    public void cachePlayerPermissions(Player player) {
        Set<String> perms = new HashSet<>();
        if (player.hasPermission("queue.bypass")) {
            perms.add("queue.bypass");
        }
        for (String perm : config.getPermissionPriorities().keySet()) {
            if (player.hasPermission(perm)) {
                perms.add(perm);
            }
        }
        permissionCache.put(player.getUniqueId(), perms);
    }

    /**
     * Returns the highest configured weight among the cached nodes; e.g. holding nodes weighted 5
     * and 10 gives 10, and an uncached player gets 0.
     */
    public int calculatePriority(UUID uuid) {
        Set<String> perms = permissionCache.get(uuid);
        if (perms == null || perms.isEmpty()) return 0;

        int maxPriority = 0;
        for (Map.Entry<String, Integer> entry : config.getPermissionPriorities().entrySet()) {
            if (perms.contains(entry.getKey())) {
                maxPriority = Math.max(maxPriority, entry.getValue());
            }
        }
        return maxPriority;
    }

    /**
     * Operator status is read live from the offline-player lookup; any exception there falls
     * through to the cached bypass node.
     */
    public boolean hasBypassPermission(UUID uuid) {
        if (Bukkit.getServer() != null) {
            try {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                if (offlinePlayer.isOp()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        Set<String> perms = permissionCache.get(uuid);
        return perms != null && perms.contains("queue.bypass");
    }

    /**
     * Anti-bot and rate-limit checks run before the enabled check, so they still apply when
     * queueing is switched off.
     */
    public LoginDecision handlePreLogin(UUID uuid, String name, String ipAddress) {
        Objects.requireNonNull(uuid, "uuid");
        long now = System.currentTimeMillis();

        if (config.isAntiBotEnabled() && !acceptAntiBotAttempt(ipAddress, now)) {
            return new LoginDecision(LoginResultType.RATE_LIMITED, null);
        }

        // --- Giới hạn Rate Limit chống Spam Ping Server ---
        synchronized (rateLimitMap) {
            // The timestamp is stored only on acceptance, so rejected retries don't extend the
            // wait; with a 3000 ms limit, tries at 0, 2000 and 3000 ms are accepted, rejected and
            // accepted.
            Long lastAttempt = rateLimitMap.get(uuid);
            if (lastAttempt != null && now - lastAttempt < config.getRateLimitMs()) {
                return new LoginDecision(LoginResultType.RATE_LIMITED, null);
            }
            rateLimitMap.put(uuid, now);
        }

        // Nếu hệ thống hàng chờ đang bị tắt, cho phép tất cả mọi người vào game ngay lập tức
        if (!config.isEnabled()) {
            return new LoginDecision(LoginResultType.ALLOWED_DIRECT, null);
        }

        // --- Người chơi có quyền bypass vào thẳng ---
        if (hasBypassPermission(uuid)) {
            // Bypass ignores the cap but still records an in-flight entry, so the player occupies
            // a slot until they join.
            lock.writeLock().lock();
            try {
                queueMap.remove(uuid);
                inFlightLogins.put(uuid, now);
            } finally {
                lock.writeLock().unlock();
            }
            return new LoginDecision(LoginResultType.ALLOWED_BYPASS, null);
        }

        lock.writeLock().lock();
        try {
            this.cleanInFlightLogins();
            int maxCap = this.getEffectiveMaxPlayers();
            int occupied = this.getActiveOccupiedSlots();
            int freeSlots = Math.max(0, maxCap - occupied);

            QueuedPlayer existingPlayer = queueMap.get(uuid);

            // The per-IP queue cap applies only to newcomers, so players already queued from that
            // IP can keep refreshing.
            if (config.isAntiBotEnabled()
                    && existingPlayer == null
                    && config.getAntiBotMaxQueuedPerIp() > 0
                    && countQueuedFromIp(ipAddress) >= config.getAntiBotMaxQueuedPerIp()) {
                return new LoginDecision(LoginResultType.RATE_LIMITED, null);
            }

            // 1. KIỂM TRA GIỮ CHỖ (RESERVED SLOT)
            if (existingPlayer != null && existingPlayer.hasActiveReservation() && freeSlots > 0) {
                queueMap.remove(uuid);
                inFlightLogins.put(uuid, now);
                if (config.isDebugLog()) {
                    plugin.getLogger().info("[Queue] Người chơi " + name + " đã kích hoạt slot giữ chỗ thành công và vào game.");
                }
                return new LoginDecision(LoginResultType.ALLOWED_RESERVED, null);
            }

            // 2. KIỂM TRA VÀO THẲNG KHI SERVER RẢNH
            if (freeSlots > 0 && queueMap.isEmpty()) {
                inFlightLogins.put(uuid, now);
                return new LoginDecision(LoginResultType.ALLOWED_DIRECT, null);
            }

            // 3. QUYẾT ĐỊNH HÀNG CHỜ (QUEUE MỚI HOẶC CẬP NHẬT PING DÒ THỬ)
            int priority = calculatePriority(uuid);
            QueuedPlayer queuedPlayer;

            // A repeat attempt refreshes the keep-alive timestamp and re-reads priority, which can
            // move the player within the sorted order.
            if (existingPlayer != null) {
                queuedPlayer = existingPlayer;
                queuedPlayer.recordPing(); // Cập nhật mốc thời gian sống của tín hiệu
                queuedPlayer.setPriority(priority);
            } else {
                // The size limit only blocks newcomers; a limit of 0 or below means unlimited.
                if (config.getMaxQueueSize() > 0 && queueMap.size() >= config.getMaxQueueSize()) {
                    return new LoginDecision(LoginResultType.QUEUE_FULL, null);
                }
                queuedPlayer = new QueuedPlayer(uuid, name, ipAddress, priority);
                queueMap.put(uuid, queuedPlayer);
                if (config.isDebugLog()) {
                    plugin.getLogger().info("[Queue] Thêm người chơi " + name + " vào hàng chờ (Priority: " + priority + ")");
                }
            }

            // Cấp khung giữ chỗ dựa fre slot
            List<QueuedPlayer> sortedQueue = getSortedQueueInternal();
            processReservationsInternal(sortedQueue, freeSlots);

            // Kiểm tra lại lần 2: Ngộ nhỡ chính khung QueuedPlayer này vừa nhảy lên top trong loop vòng lặp reserves
            if (queuedPlayer.hasActiveReservation() && maxCap - this.getActiveOccupiedSlots() > 0) {
                queueMap.remove(uuid);
                inFlightLogins.put(uuid, now);
                return new LoginDecision(LoginResultType.ALLOWED_RESERVED, null);
            }

            // Lấy thứ hạng vị trí back-end business logic calculation
            int position = 1;
            for (int i = 0; i < sortedQueue.size(); i++) {
                if (sortedQueue.get(i).getUuid().equals(uuid)) {
                    position = i + 1;
                    break;
                }
            }

            // Whole seconds left before keep-alive expiry, truncated, e.g. 4999 ms remaining gives
            // 4.
            long remainingSec = queuedPlayer.getRemainingKeepAliveMs(config.getKeepAliveMs()) / 1000;
            QueuePosition pos = new QueuePosition(
                    position,
                    sortedQueue.size(),
                    remainingSec,
                    queuedPlayer.hasActiveReservation() && freeSlots > 0,
                    queuedPlayer.getPriority()
            );

            return new LoginDecision(LoginResultType.IN_QUEUE, pos);

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Sliding-window check: timestamps at or before now minus the window are pruned from both
     * deques, a null or blank IP is bucketed as "unknown", and rejected attempts are not recorded.
     * E.g. with a 10000 ms window and a per-IP limit of 3, attempts at 0, 1000 and 2000 pass, 3000
     * fails, and 10000 passes once 0 is pruned.
     */
    private boolean acceptAntiBotAttempt(String ipAddress, long now) {
        String ip = ipAddress == null || ipAddress.isBlank() ? "unknown" : ipAddress;
        synchronized (globalAttemptWindow) {
            long cutoff = now - config.getAntiBotWindowMs();

            while (!globalAttemptWindow.isEmpty() && globalAttemptWindow.peekFirst() <= cutoff) {
                globalAttemptWindow.removeFirst();
            }

            int globalLimit = config.getAntiBotGlobalAttemptsPerWindow();
            if (globalLimit > 0 && globalAttemptWindow.size() >= globalLimit) {
                return false;
            }

            // Once 4096 IPs are tracked, attempts from untracked IPs are refused rather than
            // growing the map; tracked IPs are still evaluated.
            if (ipAttemptWindows.size() >= 4096 && !ipAttemptWindows.containsKey(ip)) {
                return false;
            }

            ArrayDeque<Long> attempts = ipAttemptWindows.computeIfAbsent(ip, ignored -> new ArrayDeque<>());
            while (!attempts.isEmpty() && attempts.peekFirst() <= cutoff) {
                attempts.removeFirst();
            }

            int ipLimit = config.getAntiBotMaxAttemptsPerIp();
            if (ipLimit > 0 && attempts.size() >= ipLimit) {
                return false;
            }

            attempts.addLast(now);
            globalAttemptWindow.addLast(now);
            if (ipAttemptWindows.size() > 4096) {
                ipAttemptWindows.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            }
            return true;
        }
    }

    /**
     * Exact string match over the queue, so a null IP matches only players stored with a null IP.
     */
    private int countQueuedFromIp(String ipAddress) {
        int count = 0;
        for (QueuedPlayer player : queueMap.values()) {
            if (Objects.equals(player.getIpAddress(), ipAddress)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sorts the queue itself, skipping the sort when there is nothing to allocate.
     */
    private void processReservationsInternal(int freeSlots) {
        if (freeSlots <= 0 || queueMap.isEmpty()) return;
        List<QueuedPlayer> sorted = getSortedQueueInternal();
        processReservationsInternal(sorted, freeSlots);
    }

    /**
     * Walks the sorted queue, counting held reservations toward freeSlots and reserving for others
     * until the count reaches it. E.g. freeSlots 2 with [A reserved, B, C]: A counts 1, B is
     * reserved for 2, and the loop stops at C.
     */
    private void processReservationsInternal(List<QueuedPlayer> sorted, int freeSlots) {
        if (freeSlots <= 0 || sorted.isEmpty()) return;

        int allocated = 0;
        for (int i = 0; i < sorted.size(); i++) {
            QueuedPlayer qp = sorted.get(i);
            // Nếu người chơi đang giữ chỗ rồi, tính vào số slot đã được xài
            if (qp.hasActiveReservation()) {
                allocated++;
            } else {
                // Chưa giữ chỗ nhưng đã hết slot cho người Free
                if (allocated >= freeSlots) {
                    break;
                }
                qp.reserveSlot(config.getSlotReservationMs());
                allocated++;
                if (config.isDebugLog()) {
                    plugin.getLogger().info("[Queue] Đã cấp slot giữ chỗ cho: " + qp.getUsername() + " (#" + (i + 1) + ")");
                }
            }
        }
    }

    /**
     * A fresh list copy ordered by QueuedPlayer's natural ordering, so callers can't change
     * queueMap through it.
     */
    private List<QueuedPlayer> getSortedQueueInternal() {
        List<QueuedPlayer> list = new ArrayList<>(queueMap.values());
        Collections.sort(list);
        return list;
    }

    public void cleanupTick() {
        long now = System.currentTimeMillis();

        // Quét class map xóa rác Rate Limit bộ nhớ đệm cũ hơn 60 giây
        rateLimitMap.entrySet().removeIf(entry -> now - entry.getValue() > 60000L);
        // Pruning happens here as well as on each attempt, so IPs that go quiet lose their buckets
        // and free room under the 4096 cap.
        synchronized (globalAttemptWindow) {
            long cutoff = now - config.getAntiBotWindowMs();
            while (!globalAttemptWindow.isEmpty() && globalAttemptWindow.peekFirst() <= cutoff) {
                globalAttemptWindow.removeFirst();
            }
            ipAttemptWindows.values().forEach(attempts -> attempts.removeIf(timestamp -> timestamp <= cutoff));
            ipAttemptWindows.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

        lock.writeLock().lock();
        try {
            // 1. Dọn rác in-flight rớt kết nối ngầm
            this.cleanInFlightLogins();

            long maxKeepAliveMs = config.getKeepAliveMs();

            // 2. Dọn người chơi quá thời gian keepalive timeout gián đoạn
            Iterator<Map.Entry<UUID, QueuedPlayer>> iterator = queueMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, QueuedPlayer> entry = iterator.next();
                QueuedPlayer qp = entry.getValue();

                // An expired keep-alive removes the player entirely; otherwise only an expired
                // reservation is cleared, returning that slot to the allocation below.
                if (qp.isKeepAliveExpired(maxKeepAliveMs)) {
                    iterator.remove();
                    if (config.isDebugLog()) {
                        plugin.getLogger().info("[Queue] Người chơi " + qp.getUsername() + " đã bị xóa khỏi hàng chờ do quá 5 phút không ping.");
                    }
                    continue;
                }

                if (qp.isReservationExpired()) {
                    qp.clearReservation();
                    if (config.isDebugLog()) {
                        plugin.getLogger().info("[Queue] Thu hồi slot giữ chỗ của " + qp.getUsername() + " do quá thời hạn giữ slot.");
                    }
                }
            }

            // 3. Cấp lại khung giữ chỗ cho free slot
            int maxCap = this.getEffectiveMaxPlayers();
            int occupied = this.getActiveOccupiedSlots();
            int freeSlots = Math.max(0, maxCap - occupied);
            processReservationsInternal(freeSlots);

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A completed join ends the in-flight and queue entries and refreshes the permission cache
     * used for priority and bypass.
     */
    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        lock.writeLock().lock();
        try {
            inFlightLogins.remove(uuid);
            queueMap.remove(uuid);
            cachePlayerPermissions(player);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Reallocation after a quit is deferred one tick so occupancy is measured then; the in-flight
     * entry is dropped right away.
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        lock.writeLock().lock();
        try {
            inFlightLogins.remove(uuid);

            // Cấp lại giữ chỗ ở tick sau; nếu không lên lịch được thì xử lý ngay
            boolean scheduled = false;
            if (Bukkit.getServer() != null && plugin != null && plugin.isEnabled()) {
                try {
                    // The task takes the write lock itself because it runs after this method has
                    // released it.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        lock.writeLock().lock();
                        try {
                            int maxCap = getEffectiveMaxPlayers();
                            int occupied = getActiveOccupiedSlots();
                            int freeSlots = Math.max(0, maxCap - occupied);
                            processReservationsInternal(freeSlots);
                        } finally {
                            lock.writeLock().unlock();
                        }
                    }, 1L);
                    scheduled = true;
                } catch (Throwable ignored) {
                    scheduled = false;
                }
            }

            // Falls back to allocating immediately when the scheduler is unavailable or throws.
            if (!scheduled) {
                int maxCap = getEffectiveMaxPlayers();
                int occupied = getActiveOccupiedSlots();
                int freeSlots = Math.max(0, maxCap - occupied);
                processReservationsInternal(freeSlots);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Reads the concurrent map directly without the queue lock.
     */
    public boolean isInFlight(UUID uuid) {
        if (uuid == null) return false;
        return inFlightLogins.containsKey(uuid);
    }

    public List<QueuedPlayer> getQueueList() {
        lock.readLock().lock();
        try {
            return getSortedQueueInternal();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getQueueSize() {
        lock.readLock().lock();
        try {
            return queueMap.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Counts queued players whose reservation is still active, under the read lock.
     */
    public int getReservedSlotCount() {
        lock.readLock().lock();
        try {
            int count = 0;
            for (QueuedPlayer qp : queueMap.values()) {
                if (qp.hasActiveReservation()) {
                    count++;
                }
            }
            return count;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Empties only the queue and returns how many were removed; in-flight entries and rate limits
     * are untouched.
     */
    public int clearQueue() {
        lock.writeLock().lock();
        try {
            int size = queueMap.size();
            queueMap.clear();
            return size;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Case-insensitive name match; only the first match is removed, and allocation is not re-run
     * here.
     */
    public boolean kickPlayerFromQueue(String username) {
        lock.writeLock().lock();
        try {
            UUID targetUuid = null;
            for (QueuedPlayer qp : queueMap.values()) {
                if (qp.getUsername().equalsIgnoreCase(username)) {
                    targetUuid = qp.getUuid();
                    break;
                }
            }
            if (targetUuid != null) {
                queueMap.remove(targetUuid);
                return true;
            }
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean isInQueue(UUID uuid) {
        if (uuid == null) return false;
        lock.readLock().lock();
        try {
            return queueMap.containsKey(uuid);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isInQueue(String username) {
        if (username == null || username.isEmpty()) return false;
        lock.readLock().lock();
        try {
            for (QueuedPlayer qp : queueMap.values()) {
                if (username.equalsIgnoreCase(qp.getUsername())) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Case-sensitive substring search, unlike the case-insensitive exact match in
     * isInQueue(String).
     */
    public boolean containsAnyQueuedPlayerName(String text) {
        if (text == null || text.isEmpty()) return false;
        lock.readLock().lock();
        try {
            for (QueuedPlayer qp : queueMap.values()) {
                if (text.contains(qp.getUsername())) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }
}
