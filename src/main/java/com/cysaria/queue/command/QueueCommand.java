/*
 * Handles the admin /queue command and its tab completion, both gated on the queue.admin
 * permission. onCommand lowercases the first argument and dispatches to reload, status, list,
 * clear, kick or antibot. No arguments, "help" or an unknown word all print the help text. Queue
 * figures come from QueueManager, and every message is built through QueueConfig lookups or
 * parseText. The anti-bot toggle only sets a runtime override on QueueConfig, and reload clears it
 * again.
 */
package com.cysaria.queue.command;

import com.cysaria.queue.StandaloneQueuePlugin;
import com.cysaria.queue.config.QueueConfig;
import com.cysaria.queue.manager.QueueManager;
import com.cysaria.queue.model.QueuedPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * Lệnh admin: /queue (tab-complete, phân quyền queue.admin).
 */
public class QueueCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin is kept only so reload can re-read its config file; the manager and config are
     * shared with the rest of the plugin.
     */
    private final StandaloneQueuePlugin plugin;
    private final QueueManager queueManager;
    private final QueueConfig config;

    public QueueCommand(StandaloneQueuePlugin plugin, QueueManager queueManager, QueueConfig config) {
        this.plugin = plugin;
        this.queueManager = queueManager;
        this.config = config;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission check runs before the help branch, so senders without queue.admin see
        // only the no-permission message and never the command list.
        if (!sender.hasPermission("queue.admin")) {
            sender.sendMessage(config.getAdminMessage("no-permission"));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercasing makes the switch case-insensitive, so "RELOAD" or "Anti-Bot" match their
        // cases.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload" -> {
                // Order matters here: the file is re-read from disk first, then copied into
                // QueueConfig, and only then are runtime overrides dropped. If the overrides were
                // not cleared, an earlier "/queue antibot off" would keep hiding the reloaded file
                // setting.
                plugin.reloadConfig();
                config.load(plugin.getConfig());
                config.clearRuntimeOverrides();
                sender.sendMessage(config.getAdminMessage("reloaded"));
            }
            case "status" -> {
                // If no server instance is available, the online count falls back to 0 rather than
                // querying the player list.
                int online = Bukkit.getServer() != null ? Bukkit.getOnlinePlayers().size() : 0;
                int maxCap = queueManager.getEffectiveMaxPlayers();
                int override = config.getMaxPlayersOverride();
                int queueSize = queueManager.getQueueSize();
                int reserved = queueManager.getReservedSlotCount();

                sender.sendMessage(config.getRawAdminMessage("status-header"));
                sender.sendMessage(config.getRawAdminMessage("status-line-online",
                        "<online>", String.valueOf(online),
                        "<max>", String.valueOf(maxCap),
                        "<override>", override > 0 ? String.valueOf(override) : "Theo server.properties"));
                sender.sendMessage(config.getRawAdminMessage("status-line-queue",
                        "<queue_size>", String.valueOf(queueSize),
                        "<reserved_count>", String.valueOf(reserved)));
            }
            case "list" -> {
                List<QueuedPlayer> queueList = queueManager.getQueueList();
                sender.sendMessage(config.getRawAdminMessage("list-header", "<count>", String.valueOf(queueList.size())));

                if (queueList.isEmpty()) {
                    sender.sendMessage(config.parseText("<gray><i>(Hiện tại hàng chờ đang trống)</i></gray>"));
                    // Returning here ends onCommand early with the same true result as the normal
                    // path, so no entries are printed for an empty queue.
                    return true;
                }

                long now = System.currentTimeMillis();
                // Positions are shown one-based, in the order getQueueList returns them.
                for (int i = 0; i < queueList.size(); i++) {
                    QueuedPlayer qp = queueList.get(i);
                    // Integer division truncates toward zero; a ping 4,999 ms ago shows as "4s"
                    // and one 999 ms ago shows as "0s".
                    long pingSecAgo = (now - qp.getLastPingTimestamp()) / 1000;
                    String status = qp.hasActiveReservation() ? "<green>Đã có slot giữ chỗ</green>" : "<yellow>Đang chờ</yellow>";

                    sender.sendMessage(config.getRawAdminMessage("list-entry",
                            "<pos>", String.valueOf(i + 1),
                            "<player>", qp.getUsername(),
                            "<prio>", String.valueOf(qp.getPriority()),
                            "<last_ping>", pingSecAgo + "s",
                            "<status>", status));
                }
            }
            case "clear" -> {
                // clearQueue reports how many entries it removed, and that count is inserted into
                // the "cleared" message.
                int count = queueManager.clearQueue();
                sender.sendMessage(config.getAdminMessage("cleared", "<count>", String.valueOf(count)));
            }
            case "kick" -> {
                // Without a name there is nothing to look up, so only the usage line is sent.
                if (args.length < 2) {
                    sender.sendMessage(config.parseText("<red>Cách dùng: /" + label + " kick <tên người chơi></red>"));
                    return true;
                }
                String targetName = args[1];
                // The result decides between the success message and the player-not-found message;
                // in both, the name is echoed exactly as typed.
                boolean removed = queueManager.kickPlayerFromQueue(targetName);
                if (removed) {
                    sender.sendMessage(config.getAdminMessage("kicked-success", "<player>", targetName));
                } else {
                    sender.sendMessage(config.getAdminMessage("player-not-found", "<player>", targetName));
                }
            }
            // Both spellings route to the same handler, and the tab completer offers both.
            case "antibot", "anti-bot" -> handleAntiBot(sender, label, args);
            // An unrecognised subcommand shows help instead of an error.
            default -> sendHelp(sender, label);
        }

        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(config.parseText("<gradient:#00c6ff:#0072ff><b>=== HỆ THỐNG HÀNG CHỜ ===</b></gradient>"));
        sender.sendMessage(config.parseText("<gold>/" + label + " status</gold> <gray>- Xem trạng thái máy chủ & hàng chờ</gray>"));
        sender.sendMessage(config.parseText("<gold>/" + label + " list</gold> <gray>- Xem danh sách người chơi trong hàng chờ</gray>"));
        sender.sendMessage(config.parseText("<gold>/" + label + " clear</gold> <gray>- Xóa toàn bộ người chơi khỏi hàng chờ</gray>"));
        sender.sendMessage(config.parseText("<gold>/" + label + " kick <tên></gold> <gray>- Xóa một người chơi khỏi hàng chờ</gray>"));
        sender.sendMessage(config.parseText("<gold>/" + label + " reload</gold> <gray>- Tải lại file config.yml</gray>"));
        sender.sendMessage(config.parseText("<gold>/" + label + " antibot <on|off|status></gold> <gray>- Bật/tắt bảo vệ join-bot</gray>"));
    }

    private void handleAntiBot(CommandSender sender, String label, String[] args) {
        // A bare "/queue antibot" behaves the same as "status" and only reports the current
        // effective state.
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            String state = config.isAntiBotEnabled() ? "<green>BẬT</green>" : "<red>TẮT</red>";
            sender.sendMessage(config.parseText("<gray>Anti-joinbot: " + state + "</gray>"));
            return;
        }

        if (args[1].equalsIgnoreCase("on")) {
            // This changes only the in-memory override, not config.yml, so "reload" or a config
            // reload brings back the file value.
            config.setAntiBotRuntimeOverride(true);
            sender.sendMessage(config.parseText("<green>Đã bật bảo vệ anti-joinbot.</green>"));
        } else if (args[1].equalsIgnoreCase("off")) {
            config.setAntiBotRuntimeOverride(false);
            sender.sendMessage(config.parseText("<yellow>Đã tắt bảo vệ anti-joinbot (chỉ runtime).</yellow>"));
        } else {
            sender.sendMessage(config.parseText("<red>Cách dùng: /" + label + " antibot <on|off|status></red>"));
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-admins get no suggestions, which matches the rejection they would get in onCommand.
        if (!sender.hasPermission("queue.admin")) {
            return List.of();
        }

        if (args.length == 1) {
            List<String> subs = Arrays.asList("status", "list", "clear", "kick", "reload", "antibot", "anti-bot", "help");
            // The prefix filter is lowercase on both sides; for example, typing "a" suggests both
            // "antibot" and "anti-bot".
            return subs.stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("kick")) {
            List<QueuedPlayer> queueList = queueManager.getQueueList();
            List<String> names = new ArrayList<>();
            for (QueuedPlayer qp : queueList) {
                // Matching ignores case, but the name is added in its stored casing, so "st" can
                // complete to "Steve".
                if (qp.getUsername().toLowerCase().startsWith(args[1].toLowerCase())) {
                    names.add(qp.getUsername());
                }
            }
            return names;
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("antibot") || args[0].equalsIgnoreCase("anti-bot"))) {
            return Arrays.asList("on", "off", "status").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase())).toList();
        }

        return List.of();
    }
}
