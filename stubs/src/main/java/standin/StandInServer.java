// Part of the stand-in server (stubs/), in place of a Paper server, which no registry here serves.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a Paper server (stubs/), so that the plug-in can be started and tried here: it
 * loads plug-ins from plugins/ under its working directory, runs a main thread and an async pool
 * at 20 ticks a second, and reads typed lines from standard input in place of a console and of
 * players' clients. It prints what each receiver is sent. It renders no world: there is one world
 * named "world", and a location is three numbers.
 */
public class StandInServer implements Server {
    private static final String PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";

    static {
        // CompletableFuture.runAsync uses the common pool only above one thread; with a pool, the
        // server can wait for that work to finish before it reads the next line.
        if (System.getProperty(PARALLELISM) == null) {
            System.setProperty(PARALLELISM, "4");
        }
    }

    private final File directory;
    private final PrintStream out;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = () -> "world";
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new StandInSender(this) {
        @Override
        public void sendMessage(String message) {
            print("", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean value) {
        }
    };
    private volatile boolean running = true;

    public StandInServer(File directory, PrintStream out) throws IOException {
        this.directory = directory;
        this.out = out;
        this.logger = logger("Server");
        this.scheduler = new StandInScheduler(t -> logger.log(Level.SEVERE, "A task threw an exception", t));
        Bukkit.setServer(this);
        for (String name : readLines("players.txt")) {
            StandInPlayer player = new StandInPlayer(this, name);
            player.setPlayedBefore();
            players.put(name.toLowerCase(), player);
        }
        // Operators are plain names from ops.txt, matched without regard to case and written back
        // lowercased by setOp, where a Paper server keeps them in ops.json.
        readLines("ops.txt").forEach(name -> ops.add(name.toLowerCase()));
        Thread main = new Thread(() -> {
            while (running) {
                long start = System.currentTimeMillis();
                scheduler.tick();
                // A tick that took 20 ms sleeps the remaining 30 ms, and one that overran sleeps
                // the 1 ms minimum.
                sleep(StandInScheduler.TICK_MILLIS - (System.currentTimeMillis() - start));
            }
        }, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    /** Starts the stand-in JanusMCD first, then the plug-ins that the class loaders hold. */
    public static StandInServer start(File directory, PrintStream out, List<ClassLoader> pluginLoaders)
            throws Exception {
        StandInServer server = new StandInServer(directory, out);
        server.load(new JanusStandIn(), "JanusMCD", JanusStandIn.COMMANDS);
        for (ClassLoader loader : pluginLoaders) {
            server.load(loader);
        }
        server.plugins.forEach(server::enable);
        return server;
    }

    public static void main(String[] args) throws Exception {
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        List<ClassLoader> loaders = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader()));
        }
        StandInServer server = start(new File("."), System.out, loaders);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.stop();
    }

    /** Reads plugin.yml (name, main class, commands) from the loader and sets the plug-in up. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = FileConfiguration.read(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<?, ?> declared = description.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        load(plugin, (String) description.get("name"), declared.keySet().stream().map(String::valueOf).toList());
        return plugin;
    }

    public void load(JavaPlugin plugin, String name, Collection<String> commandNames) {
        plugin.init(this, name, new File(directory, "plugins/" + name), logger(name), commandNames);
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        // Only command names declared in plugin.yml are registered, not their aliases, unlike
        // Bukkit. Dispatch looks names up lowercased, so a name declared with capitals is never
        // found.
        commandNames.forEach(command -> commands.put(command, plugin.getCommand(command)));
    }

    /** Enables the plug-in on the main thread; a plug-in whose onEnable throws is disabled again. */
    public void enable(JavaPlugin plugin) {
        onMainThread(() -> {
            logger.info("Enabling " + plugin.getName());
            try {
                plugin.onEnable();
                enabled.add(plugin);
                pluginManager.callEvent(new PluginEnableEvent(plugin));
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                plugin.onDisable();
            }
        });
    }

    /** Disables the plug-ins in reverse order and ends the main thread. */
    public void stop() {
        print("", "Stopping the server");
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        onMainThread(() -> reversed.stream().filter(enabled::contains).forEach(plugin -> {
            logger.info("Disabling " + plugin.getName());
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
            enabled.remove(plugin);
        }));
        running = false;
    }

    /** Handles one typed line, then waits until the work that it started is done. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 1 ? line.trim().substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "" -> {
                return;
            }
            case "join" -> {
                if (words.length < 2) {
                    print("", "Usage: join <name> [address]");
                } else {
                    join(words[1], words.length > 2 ? words[2] : null);
                }
            }
            case "quit", "chat", "move", "break", "place", "interact", "as" -> {
                StandInPlayer player = words.length < 2 ? null : (StandInPlayer) getPlayerExact(words[1]);
                if (player == null) {
                    print("", words.length < 2 ? "Usage: " + words[0] + " <name> ..." : words[1] + " is not online");
                } else {
                    act(words, rest.substring(words[1].length()).trim(), player);
                }
            }
            case "op" -> {
                if (words.length < 2) {
                    print("", "Usage: op <name>");
                } else {
                    setOp(words[1], true);
                    print("", "Made " + words[1] + " a server operator");
                }
            }
            // Any other console line goes to plug-in commands only, since this server has none of
            // the built-in commands of a Paper server, so a line such as list gets the
            // unknown-command reply.
            default -> scheduler.runTask(null, () -> dispatch(console, line.trim()));
        }
        settle();
    }

    private void act(String[] words, String text, StandInPlayer player) {
        switch (words[0]) {
            case "quit" -> scheduler.runTask(null, () -> quit(player));
            case "chat" -> scheduler.runTaskAsynchronously(null, () -> {
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, new HashSet<>(getOnlinePlayers()));
                pluginManager.callEvent(chat);
                if (!chat.isCancelled()) {
                    // The line sent is built from the typed text behind a fixed "<name> " prefix,
                    // so a message or format a listener changed on the event would not show, as it
                    // would on a Bukkit server.
                    chat.getRecipients().forEach(recipient -> recipient.sendMessage("<" + player.getName() + "> " + text));
                }
            });
            case "move" -> scheduler.runTask(null, () -> {
                Location from = player.getLocation();
                // Missing coordinates count as zero: "move <name> 5" parses "5 0 0 0" and puts the
                // player at 5, 0, 0, keeping yaw and pitch.
                String[] xyz = (text + " 0 0 0").split("\\s+");
                Location to = new Location(world, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                        Double.parseDouble(xyz[2]), from.getYaw(), from.getPitch());
                PlayerMoveEvent move = new PlayerMoveEvent(player, from, to);
                pluginManager.callEvent(move);
                player.moveTo(move.isCancelled() || move.getTo() == null ? from : move.getTo());
                print("", player.getName() + " is at " + player.getLocation());
            });
            case "as" -> scheduler.runTask(null, () -> dispatch(player, text));
            default -> scheduler.runTask(null, () -> {
                PlayerEvent event = switch (words[0]) {
                    case "break" -> new BlockBreakEvent(player);
                    case "place" -> new BlockPlaceEvent(player);
                    default -> new PlayerInteractEvent(player);
                };
                pluginManager.callEvent(event);
                print("", player.getName() + "'s " + words[0] + (event.isCancelled() ? " was cancelled" : " went through"));
            });
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Known commands: " + String.join(", ", commands.keySet()));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String name, String addressText) {
        StandInPlayer known = known(name);
        StandInPlayer player = known != null ? known : new StandInPlayer(this, name);
        if (player.isOnline()) {
            print("", player.getName() + " is already online");
            return;
        }
        if (addressText != null && !addressText.matches("[0-9.]+|[0-9a-fA-F:]+")) {
            print("", "Not an IP address: " + addressText);
            return;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(addressText != null ? addressText : "127.0.1." + (indexOf(player) + 1));
        } catch (IOException e) {
            print("", "Not an IP address: " + addressText);
            return;
        }
        scheduler.runTaskAsynchronously(null, () -> {
            AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(player.getName(), address, player.getUniqueId());
            pluginManager.callEvent(login);
            if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print("", player.getName() + " was refused:\n" + login.getKickMessage());
                return;
            }
            scheduler.runTask(null, () -> {
                remember(player);
                // The port is always 25565 here.
                player.connect(new InetSocketAddress(address, 25565));
                print("", player.getName() + " joined the game from " + address.getHostAddress());
                pluginManager.callEvent(new PlayerJoinEvent(player));
            });
        });
    }

    void quit(StandInPlayer player) {
        if (player.startLeaving()) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.disconnect();
            print("", player.getName() + " left the game");
        }
    }

    Location spawn() {
        return new Location(world, 0, 64, 0, 0, 0);
    }

    /** Waits until no task runs or is due and the common pool is idle, three checks in a row. */
    public void settle() {
        for (int quiet = 0; quiet < 3;) {
            sleep(25);
            ForkJoinPool pool = ForkJoinPool.commonPool();
            // Any busy check resets the count to zero, so at least 75 ms pass before a typed line
            // counts as handled.
            quiet = scheduler.isIdle() && pool.isQuiescent() && !pool.hasQueuedSubmissions() ? quiet + 1 : 0;
        }
    }

    private void onMainThread(Runnable task) {
        scheduler.runTask(null, task);
        settle();
    }

    /** Prints a message line by line behind the prefix, with its colour codes left out. */
    void print(String prefix, String message) {
        synchronized (out) {
            for (String line : message.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "").split("\n", -1)) {
                out.println(prefix + line);
            }
            out.flush();
        }
    }

    private Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                print("", "[" + name + "] " + level + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() != null ? "\n" + trace.toString().stripTrailing() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    private List<String> readLines(String file) throws IOException {
        File path = new File(directory, file);
        return path.exists() ? Files.readAllLines(path.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    private void writeLines(String file, Collection<String> lines) {
        try {
            Files.write(new File(directory, file).toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(1, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized StandInPlayer known(String name) {
        return players.get(name.toLowerCase());
    }

    private synchronized int indexOf(StandInPlayer player) {
        List<StandInPlayer> known = new ArrayList<>(players.values());
        return known.contains(player) ? known.indexOf(player) : known.size();
    }

    private synchronized void remember(StandInPlayer player) {
        if (players.putIfAbsent(player.getName().toLowerCase(), player) == null) {
            writeLines("players.txt", players.values().stream().map(StandInPlayer::getName).toList());
        }
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    void setOp(String name, boolean op) {
        if (op) {
            ops.add(name.toLowerCase());
        } else {
            ops.remove(name.toLowerCase());
        }
        writeLines("ops.txt", ops);
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public synchronized Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public synchronized OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = known(name);
        return player != null ? player : new StandInPlayer(this, name);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        return online.size();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // The global, async and region schedulers are all this one object, so their tasks share
        // one list and one tick, where Paper keeps them apart.
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }
}
