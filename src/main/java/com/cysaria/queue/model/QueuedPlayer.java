package com.cysaria.queue.model;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thực thể người chơi trong hàng đợi.
 * Thread-safe mutable states, immutable identity fields.
 */
public class QueuedPlayer implements Comparable<QueuedPlayer> {
    private static final AtomicLong SEQUENCE_GENERATOR = new AtomicLong(0);

    private final UUID uuid;
    private final String username;
    private final String ipAddress;
    private final long sequenceNumber;
    private final long firstJoinedTimestamp;

    // Mutable state
    private volatile long lastPingTimestamp;
    private volatile int priority;
    
    // Reservation state
    private volatile long slotReservedUntilTimestamp;
    private volatile long lastAttemptTimestamp;

    public QueuedPlayer(UUID uuid, String username, String ipAddress, int priority) {
        this.uuid = Objects.requireNonNull(uuid, "UUID cannot be null");
        this.username = username != null ? username : "Unknown";
        this.ipAddress = ipAddress != null ? ipAddress : "0.0.0.0";
        this.priority = priority;
        this.sequenceNumber = SEQUENCE_GENERATOR.incrementAndGet();
        long now = System.currentTimeMillis();
        this.firstJoinedTimestamp = now;
        this.lastPingTimestamp = now;
        this.lastAttemptTimestamp = now;
        this.slotReservedUntilTimestamp = 0;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getFirstJoinedTimestamp() {
        return firstJoinedTimestamp;
    }

    public long getLastPingTimestamp() {
        return lastPingTimestamp;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getSlotReservedUntilTimestamp() {
        return slotReservedUntilTimestamp;
    }

    public long getLastAttemptTimestamp() {
        return lastAttemptTimestamp;
    }

    /**
     * Ghi nhận gói tin ping từ máy khách.
     */
    public void recordPing() {
        long now = System.currentTimeMillis();
        this.lastPingTimestamp = now;
        this.lastAttemptTimestamp = now;
    }

    /**
     * Ghi nhận một lần thử đối với người chơi này.
     */
    public void recordAttempt() {
        this.lastAttemptTimestamp = System.currentTimeMillis();
    }

    /**
     * Đặt chỗ trống cho người chơi này.
     * @param durationMillis Thời gian giữ chỗ (ms)
     */
    public void reserveSlot(long durationMillis) {
        this.slotReservedUntilTimestamp = System.currentTimeMillis() + durationMillis;
    }

    /**
     * Xóa bỏ thời gian giữ chỗ.
     */
    public void clearReservation() {
        this.slotReservedUntilTimestamp = 0;
    }

    public boolean hasActiveReservation() {
        return slotReservedUntilTimestamp > 0 && System.currentTimeMillis() <= slotReservedUntilTimestamp;
    }

    public boolean isReservationExpired() {
        return slotReservedUntilTimestamp > 0 && System.currentTimeMillis() > slotReservedUntilTimestamp;
    }

    /**
     * Kiểm tra xem người chơi có còn kết nối ping để sống không.
     * @param maxKeepAliveMillis Thời hạn sống
     * @return true nếu đã ngoại tuyến quá lâu (lastPing + maxKeepAlive < now)
     */
    public boolean isKeepAliveExpired(long maxKeepAliveMillis) {
        return (System.currentTimeMillis() - lastPingTimestamp) > maxKeepAliveMillis;
    }

    public long getRemainingKeepAliveMs(long maxKeepAliveMillis) {
        long elapsed = System.currentTimeMillis() - lastPingTimestamp;
        return Math.max(0, maxKeepAliveMillis - elapsed);
    }

    @Override
    public int compareTo(QueuedPlayer other) {
        if (this == other) return 0;
        if (other == null) return -1;
        
        // UUID bằng nhau thì luôn bằng nhau
        if (this.uuid.equals(other.uuid)) {
            return 0;
        }

        // 1. So sánh priority (cao hơn đứng trước, tức là khi so sánh A.compareTo(B), nếu A.priority > B.priority thì A sẽ đứng trước)
        int priorityComp = Integer.compare(other.priority, this.priority);
        if (priorityComp != 0) {
            return priorityComp;
        }

        // 2. So sánh sequenceNumber (cũ hơn đứng trước)
        int seqComp = Long.compare(this.sequenceNumber, other.sequenceNumber);
        if (seqComp != 0) {
            return seqComp;
        }

        // 3. Fallback nếu sequenceNumber trùng (cực hiếm) so sánh theo UUID
        return this.uuid.compareTo(other.uuid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueuedPlayer that)) return false;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        return "QueuedPlayer{" +
                "uuid=" + uuid +
                ", username='" + username + '\'' +
                ", priority=" + priority +
                ", lastPing=" + (System.currentTimeMillis() - lastPingTimestamp) + "ms ago" +
                ", isReserved=" + hasActiveReservation() +
                '}';
    }
}
