// Stand-in for the Paper server (stubs/), written from the plug-in's calls; not shipped with the plug-in.
package com.cysaria.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The host: does what a Paper server does for one plug-in and no more. Started as
 * {@code java -jar paper-standin.jar <plug-in jar>} in the server's folder, it reads console lines
 * (see {@link #handle}); tests drive the same class in-process.
 */
public final class PaperStandin extends Server {

    private static final Logger LOGGER = LogManager.getLogger("Server");
    private static final String USAGE = "connect <name> [ip] [permission...] | quit <name> | op <name> | as <name> <command> | tab <command> | stop | <command>";

    private final File folder;
    private JavaPlugin plugin;

    /** The console: every permission; what it is sent is kept as plain text. */
    private static final class Console implements CommandSender {
        private final List<String> received = new ArrayList<>();

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            received.add(plain(message));
        }
    }

    /** The server in this folder: max-players from server.properties (20 when absent). */
    public PaperStandin(File folder) {
        this.folder = folder;
        File file = new File(folder, "server.properties");
        Properties properties = new Properties();
        if (file.exists()) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        maxPlayers = Integer.parseInt(properties.getProperty("max-players", "20").trim());
        bridgeJavaLogging();
        Bukkit.setServer(this);
    }

    /** As on Paper, java.util.logging (the plug-in's getLogger()) goes to the Log4j console under the logger's name. */
    private static void bridgeJavaLogging() {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    int level = record.getLevel().intValue();
                    LogManager.getLogger(record.getLoggerName()).log(
                            level >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                                    : level >= java.util.logging.Level.WARNING.intValue() ? Level.WARN : Level.INFO,
                            "[" + record.getLoggerName() + "] " + record.getMessage(), record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Loads the plug-in that the loader holds: plugin.yml, its data folder plugins/<name>/, its main class, onEnable. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.get("name")));
        plugin.setEnabled(true);
        return plugin;
    }

    public void stop() {
        plugin.setEnabled(false);
        scheduler.shutdown();
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A client's login as Paper plays it; returns the kick message as plain text, or null when the player joined. */
    public String connect(String name, String ip, String... permissions) throws UnknownHostException {
        UUID uuid = offlineUuid(name);
        InetAddress address = InetAddress.getByName(ip);
        LOGGER.info("UUID of player " + name + " is " + uuid);
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, uuid);
        // Unlike Paper, which fires this event on a separate asynchronous thread, this stub calls
        // the handlers on the caller's thread.
        pluginManager.callEvent(preLogin);
        String kick = null;
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            kick = plain(preLogin.getKickMessage());
        } else {
            Player player = new Player(this, uuid, name, Set.copyOf(Arrays.asList(permissions)));
            PlayerLoginEvent login = new PlayerLoginEvent(player, players.size() >= maxPlayers
                    ? PlayerLoginEvent.Result.KICK_FULL : PlayerLoginEvent.Result.ALLOWED);
            pluginManager.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                // Unlike Paper, which sends the kick message carried by the login event, this stub
                // always sends this fixed text, whatever result or message a handler set.
                kick = "The server is full!";
            } else {
                players.put(name, player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                LOGGER.info(name + " joined the game");
            }
        }
        if (kick != null) {
            LOGGER.info("Disconnecting " + name + " (/" + address.getHostAddress() + "): " + kick);
        }
        return kick;
    }

    public void quit(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(name);
        LOGGER.info(name + " lost connection: Disconnected");
    }

    public void op(String name) {
        operators.add(offlineUuid(name));
        LOGGER.info("Made " + name + " a server operator");
    }

    /** Runs a command line as the console (player null) or as that online player; returns what the sender was sent. */
    public List<String> command(String player, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            return List.of("Unknown command: " + label);
        }
        Console console = new Console();
        CommandSender sender = player == null ? console : players.get(player);
        List<String> received = sender instanceof Player online ? online.received : console.received;
        int from = received.size();
        // Unlike Bukkit, which first checks the command's permission and sends its usage text when
        // the executor returns false, this stub calls the executor directly and ignores its
        // result.
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        return List.copyOf(received.subList(from, received.size()));
    }

    /** The console's tab completions for a command line (a trailing space starts a new argument). */
    public List<String> tab(String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            // Unlike Bukkit, which offers online player names when a command has no tab completer,
            // this stub returns an empty list.
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(new Console(), command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** One console line; returns what the console prints for it. */
    public List<String> handle(String line) throws UnknownHostException {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> {
                return List.of();
            }
            case "connect" -> {
                String kick = connect(words[1], words.length > 2 ? words[2] : "127.0.0.1",
                        Arrays.copyOfRange(words, Math.min(3, words.length), words.length));
                return kick == null ? List.of() : List.of("[" + words[1] + " sees] " + kick);
            }
            case "quit" -> quit(words[1]);
            case "op" -> op(words[1]);
            case "as" -> {
                return command(words[1], line.trim().split("\\s+", 3)[2]).stream().map(text -> "[to " + words[1] + "] " + text).toList();
            }
            case "tab" -> {
                return List.of(String.join(", ", tab(line.stripLeading().substring(3).stripLeading())));
            }
            default -> {
                return command(null, line);
            }
        }
        return List.of();
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        if (args.length != 1) {
            System.out.println("Usage: java -jar paper-standin.jar <plug-in jar>");
            return;
        }
        PaperStandin server = new PaperStandin(new File("."));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, PaperStandin.class.getClassLoader()));
        LOGGER.info("Done (max-players " + server.getMaxPlayers() + "). Console: " + USAGE);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            try {
                server.handle(line).forEach(System.out::println);
            } catch (IndexOutOfBoundsException e) {
                System.out.println(USAGE);
            } catch (Exception e) {
                LOGGER.error("Could not run '" + line + "'", e);
            }
        }
        server.stop();
    }
}
