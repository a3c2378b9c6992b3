/*
 * Runs the queue plug-in end to end inside a PaperStandin host, connecting, quitting and opping
 * named players and issuing console commands against it. Each test calls start once, which writes
 * server.properties and an optional config.yml into a fresh temporary directory and then loads the
 * plug-in. Checks are made on the kick text each connection returns, on command replies, on the
 * QueueManager state and on the captured standard output. The stop hook shuts the host down after
 * every test and restores System.out, so no two tests share a server or a console buffer.
 */
package com.cysaria.queue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.queue.manager.QueueManager;
import com.cysaria.standin.PaperStandin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mỗi job của plug-in, chạy qua server thay thế (stubs/) như Paper nạp plug-in.
 */
class StandaloneQueueTest {

    /**
     * Both addresses are loopback; the second lets the anti-bot tests show that per-IP limits
     * leave other addresses alone.
     */
    private static final String IP = "127.0.0.1";
    private static final String OTHER_IP = "127.0.0.2";
    /**
     * Fragment of the kick text a player gets when put in the queue; RATE_LIMITED is the fragment
     * for a refused connection.
     */
    private static final String IN_QUEUE = "MÁY CHỦ HIỆN ĐÃ ĐẦY";
    private static final String RATE_LIMITED = "KẾT NỐI QUÁ NHANH";
    /** Không rate limit, không anti-bot: kết nối lại liên tục trong test. */
    private static final String OPEN = "rate-limit-seconds: 0\nanti-bot.enabled: false";

    /**
     * JUnit gives each test a new empty directory, which serves as the server's root folder.
     */
    @TempDir
    Path dir;

    /**
     * Collects everything printed after start redirects System.out; it is decoded as UTF-8 because
     * the plug-in's messages are Vietnamese.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private PaperStandin server;
    private StandaloneQueuePlugin plugin;

    // ================================================================
    // HELPERS
    // ================================================================

    /** Khởi động server với max-players và các dòng config.yml (khóa có dấu chấm là section). */
    private void start(int maxPlayers, String... config) throws Exception {
        // The server's slot count comes from this file; 0 means every player without bypass or op
        // rights is sent to the queue.
        Files.writeString(dir.resolve("server.properties"), "max-players=" + maxPlayers + "\n");
        // With no config lines, no file is written, so the plug-in's own defaults apply.
        if (config.length > 0) {
            Files.writeString(Files.createDirectories(dir.resolve("plugins/StandaloneQueue")).resolve("config.yml"), String.join("\n", config));
        }
        // System.out is swapped before the host is built, so its startup and plug-in enable lines
        // are captured too.
        systemOut = System.out;
        System.setOut(new PrintStream(console, true, UTF_8));
        server = new PaperStandin(dir.toFile());
        // Loading through the test's class loader hands back the plug-in's real instance, so it
        // can be cast and its QueueManager read.
        plugin = (StandaloneQueuePlugin) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        // Nothing to stop or restore when start was never called.
        if (server != null) {
            server.stop();
            System.setOut(systemOut);
        }
    }

    private String console() {
        return console.toString(UTF_8);
    }

    private QueueManager queue() {
        return plugin.getQueueManager();
    }

    /**
     * Polls every 50 ms and fails with "timed out" after 10 s; used for results produced on
     * scheduler threads rather than on the calling thread.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    // ================================================================
    // JOBS
    // ================================================================

    @Test
    void enableWritesConfigAndRegistersDisableClearsQueue() throws Exception {
        // Slots are 0 and no config is written, so A must be queued and the config.yml the test
        // checks for comes from the plug-in.
        start(0);
        assertTrue(Files.exists(dir.resolve("plugins/StandaloneQueue/config.yml")));
        assertTrue(console().contains("đã kích hoạt thành công."));
        assertTrue(server.connect("A", IP).contains(IN_QUEUE));
        assertTrue(server.command(null, "queue status").get(0).contains("TRẠNG THÁI"));

        server.stop();
        assertTrue(console().contains("StandaloneQueue Plugin da duoc tat."));
        assertEquals(0, queue().getQueueSize());
        // Written to the "Minecraft" logger, the one Server.getLogger returns, after the stop: a
        // line with queue wording must still reach the console once the plug-in is off.
        java.util.logging.Logger.getLogger("Minecraft").info("Người chơi trong hàng chờ sau khi tắt");
        assertTrue(console().contains("trong hàng chờ sau khi tắt"), console());
    }

    @Test
    void playerJoinsWhileThereIsRoom() throws Exception {
        start(2, OPEN);
        assertNull(server.connect("A", IP));
        assertEquals(1, server.getOnlinePlayers().size());
    }

    @Test
    void fullServerQueuesAndReconnectKeepsPlace() throws Exception {
        start(1, OPEN);
        assertNull(server.connect("A", IP));
        // A fills the only slot, so B is queued; its kick text carries position #1 of 1, the wait
        // estimate and the 1/1 server status.
        String kick = server.connect("B", IP);
        assertTrue(kick.contains(IN_QUEUE) && kick.contains("DUY TRÌ HÀNG CHỜ"), kick);
        assertTrue(kick.contains("vị trí: #1 / 1") && kick.contains("Ngay lập tức"), kick);
        assertTrue(kick.contains("Trạng thái máy chủ: 1/1"), kick);
        assertTrue(server.connect("C", IP).contains("vị trí: #2 / 2"));

        long firstPing = queue().getQueueList().get(0).getLastPingTimestamp();
        // The pause makes the ping time from B's reconnect distinguishable from the first one.
        Thread.sleep(20);
        // Reconnecting keeps B at #1 while the queue now holds 2, and refreshes its last ping.
        assertTrue(server.connect("B", IP).contains("vị trí: #1 / 2"));
        assertTrue(queue().getQueueList().get(0).getLastPingTimestamp() > firstPing);
    }

    @Test
    void quitReservesSlotForFirstInLine() throws Exception {
        start(1, OPEN);
        server.connect("A", IP);
        server.connect("B", IP);
        server.connect("C", IP);
        server.quit("A");
        // The reservation for B, first in line, is awaited rather than checked at once, since the
        // test does not rely on when the plug-in records it.
        await(() -> queue().getReservedSlotCount() == 1);

        // The freed slot belongs to B, so C is still queued at #2 and B gets in.
        assertTrue(server.connect("C", IP).contains("vị trí: #2"));
        assertNull(server.connect("B", IP));
        assertEquals(List.of("C"), queue().getQueueList().stream().map(qp -> qp.getUsername()).toList());
    }

    @Test
    void cleanupTakesBackReservationAndDropsSilentPlayer() throws Exception {
        // Short keep-alive and reservation times let cleanup act within await's 10 s; debug-log
        // makes it print what it does.
        start(1, OPEN, "keep-alive-seconds: 3", "slot-reservation-seconds: 1", "debug-log: true");
        server.connect("A", IP);
        server.connect("B", IP);
        server.quit("A");
        await(() -> console().contains("Thu hồi slot giữ chỗ của B"));
        await(() -> queue().getQueueSize() == 0);
        assertTrue(console().contains("Người chơi B đã bị xóa khỏi hàng chờ"));
    }

    @Test
    void fullQueueRefusesNewPlayer() throws Exception {
        // With one queue place, A takes it and B is turned away with the queue-full message.
        start(0, OPEN, "max-queue-size: 1");
        assertTrue(server.connect("A", IP).contains(IN_QUEUE));
        assertTrue(server.connect("B", IP).contains("HÀNG CHỜ ĐÃ ĐẦY"));
    }

    @Test
    void reconnectingTooSoonIsRateLimited() throws Exception {
        start(0, "anti-bot.enabled: false", "rate-limit-seconds: 3");
        assertTrue(server.connect("A", IP).contains(IN_QUEUE));
        // A's immediate second attempt falls inside the 3 s rate limit.
        assertTrue(server.connect("A", IP).contains(RATE_LIMITED));
    }

    @Test
    void antiBotLimitsAttemptsPerIpUntilTurnedOff() throws Exception {
        start(0, "rate-limit-seconds: 0", "anti-bot.window-seconds: 60", "anti-bot.max-attempts-per-ip: 2");
        server.connect("A", IP);
        server.connect("B", IP);
        // Third attempt from IP inside the 60 s window passes the limit of 2; OTHER_IP is counted
        // apart.
        assertTrue(server.connect("C", IP).contains(RATE_LIMITED));
        assertTrue(server.connect("D", OTHER_IP).contains(IN_QUEUE));

        // The runtime switch lifts the per-IP limit, and a reload goes back to the config value
        // and limits C again.
        server.command(null, "queue antibot off");
        assertTrue(server.connect("C", IP).contains(IN_QUEUE));
        // reload bỏ giá trị runtime: anti-bot bật lại theo config
        server.command(null, "queue reload");
        assertTrue(server.connect("C", IP).contains(RATE_LIMITED));
    }

    @Test
    void opsAndBypassHoldersGetInWhenFull() throws Exception {
        start(1, OPEN);
        // queue.bypass gets V in even with the one slot taken afterwards by A; ops get in the same
        // way, leaving 3 online against 1 slot.
        assertNull(server.connect("V", IP, "queue.bypass"));
        server.quit("V");
        assertNull(server.connect("A", IP));
        server.op("Admin");
        assertNull(server.connect("Admin", IP));
        assertNull(server.connect("V", IP, "queue.bypass"));
        assertEquals(3, server.getOnlinePlayers().size());
    }

    @Test
    void loginAllowedWhenServerFullButUnderOverride() throws Exception {
        // hàng chờ tắt: chỉ PlayerLoginEvent quyết định
        start(1, OPEN, "enabled: false", "max-players-override: 2");
        // The queue is off, so the override of 2 admits A and B, and C gets the server's own full
        // message.
        assertNull(server.connect("A", IP));
        assertNull(server.connect("B", IP));
        assertEquals("The server is full!", server.connect("C", IP));
    }

    @Test
    void adminCommandAnswersWithConfiguredMessages() throws Exception {
        start(1, OPEN);
        server.connect("P", IP);
        server.connect("A", IP);
        server.connect("B", IP);

        assertTrue(server.command(null, "queue").get(0).contains("HỆ THỐNG HÀNG CHỜ"));
        List<String> status = server.command(null, "queue status");
        // Status lines: index 1 has online/max and index 2 has the queue count.
        assertTrue(status.get(1).contains("Đang online: 1/1") && status.get(2).contains("Hàng chờ: 2 người"), status.toString());
        List<String> list = server.command(null, "queue list");
        assertEquals("Hàng chờ (2 người):", list.get(0));
        assertTrue(list.get(1).startsWith("#1 A") && list.get(2).startsWith("#2 B"), list.toString());
        assertEquals(List.of("kick"), server.tab("queue k"));
        assertEquals(List.of("B"), server.tab("queue kick B"));

        assertEquals(List.of("[Hàng chờ] Đã xóa A khỏi hàng chờ."), server.command(null, "queue kick A"));
        assertTrue(server.command(null, "queue kick Z").get(0).contains("Không tìm thấy Z"));
        assertTrue(server.command(null, "queue kick").get(0).startsWith("Cách dùng: /queue kick"));
        assertTrue(server.command(null, "queue clear").get(0).contains("Đã xóa 1 người"));
        // P has neither op nor permissions, so the admin command is denied.
        assertTrue(server.command("P", "queue list").get(0).contains("Bạn không có quyền"));

        // Overwriting config.yml and reloading shows the new override in status as 1/5.
        Files.writeString(dir.resolve("plugins/StandaloneQueue/config.yml"), "max-players-override: 5");
        assertTrue(server.command(null, "queue reload").get(0).contains("Đã tải lại config.yml"));
        assertTrue(server.command(null, "queue status").get(1).contains("1/5"));
    }

    @Test
    void consoleHidesQueueNoiseAndKeepsOtherLines() throws Exception {
        start(0, OPEN);
        server.connect("A", IP);
        server.connect("A", IP);
        server.op("B");
        server.connect("B", IP);

        String log = console();
        // Splitting with limit -1 keeps trailing empties, so pieces minus one counts every match,
        // even one at the very end; A's second connection adds no UUID line.
        assertEquals(1, log.split("UUID of player A ", -1).length - 1, log);
        assertFalse(log.contains("Disconnecting A") || log.contains(IN_QUEUE), log);
        assertTrue(log.contains("UUID of player B ") && log.contains("B joined the game"), log);
    }

    @Test
    void debugLogShowsBannerQueueLinesAndUnfilteredConsole() throws Exception {
        start(0, OPEN, "debug-log: true");
        server.connect("A", IP);

        String log = console();
        // Keep-alive is not set in this config, so the banner shows 300 seconds.
        assertTrue(log.contains("(DEBUG LOG: ON)") && log.contains("Keep-Alive Timeout: 300 giay"), log);
        assertTrue(log.contains("[Queue] Thêm người chơi A vào hàng chờ (Priority: 0)"), log);
        assertTrue(log.contains("Disconnecting A (/127.0.0.1): " + IN_QUEUE), log);
    }

    // ================================================================
    // RULES
    // ================================================================

    @Test
    void queueOrdersByPriorityThenArrival() throws Exception {
        start(1, OPEN);
        server.connect("V", IP, "queue.priority.vip");
        server.quit("V");
        server.connect("A", IP);
        server.connect("B", IP);
        server.connect("C", IP);
        String kick = server.connect("V", IP, "queue.priority.vip");
        // The VIP permission puts V at #1 of 3 with priority 10, ahead of B and C who keep arrival
        // order; A holds the slot and is not listed.
        assertTrue(kick.contains("vị trí: #1 / 3") && kick.contains("Ưu tiên: 10"), kick);
        assertEquals(List.of("V", "B", "C"), queue().getQueueList().stream().map(qp -> qp.getUsername()).toList());
    }

    @Test
    void antiBotLimitsQueuedPerIpAndGlobalAttempts() throws Exception {
        start(0, "rate-limit-seconds: 0", "anti-bot.window-seconds: 60", "anti-bot.max-attempts-per-ip: 9",
                "anti-bot.max-queued-per-ip: 2", "anti-bot.global-attempts-per-window: 5");
        server.connect("A", IP);
        server.connect("B", IP);
        // IP already has A and B queued, the limit of 2, so C is refused while A may reconnect to
        // its place.
        assertTrue(server.connect("C", IP).contains(RATE_LIMITED));
        assertTrue(server.connect("A", IP).contains(IN_QUEUE));
        assertTrue(server.connect("D", OTHER_IP).contains(IN_QUEUE));
        // OTHER_IP has only D queued, so E is stopped by the global limit of 5 attempts, leaving
        // A, B and D queued.
        assertTrue(server.connect("E", OTHER_IP).contains(RATE_LIMITED));
        assertEquals(3, queue().getQueueSize());
    }
}
