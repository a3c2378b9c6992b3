package com.cysaria.queue.model;

/**
 * DTO mô tả vị trí của người chơi trong hàng đợi.
 */
public record QueuePosition(int position, int total, long remainingKeepAliveSeconds, boolean isSlotReady, int priority) {

    /**
     * Trả về định dạng thời gian còn lại dễ đọc (ví dụ "2m 05s" hoặc "45s").
     */
    public String getFormattedTimeLeft() {
        if (remainingKeepAliveSeconds <= 0) {
            return "0s (Hết hạn)";
        }
        long mins = remainingKeepAliveSeconds / 60;
        long secs = remainingKeepAliveSeconds % 60;
        if (mins > 0) {
            return String.format("%dm %02ds", mins, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    /**
     * Trả về dự đoán thời gian còn chờ (ETA) đơn giản.
     * Nếu đã có chỗ hoặc vị trí <= 1 thì là "Ngay lập tức".
     */
    public String getFormattedEta() {
        if (isSlotReady || position <= 1) {
            return "Ngay lập tức / Tiếp theo";
        }
        // Ước tính mỗi vị trí phía trước mất khoảng 20 giây
        long seconds = position * 20L;
        long mins = seconds / 60;
        long remSeconds = seconds % 60;
        if (mins > 0) {
            return String.format("~%d phút %d giây", mins, remSeconds);
        }
        return String.format("~%d giây", remSeconds);
    }
}
