/* Stand-in server (stubs/): plays the Minecraft server's part - loads the plugin, drives it from input lines. */
package net.beltaza.shop.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: server, plugin manager and services manager in one, plus the line driver.
 * CLI: {@code java -jar shop-stubs-1.0.0.jar <plugin jar> [server folder]}, lines on standard input.
 * Tests: {@link #start(File)}, {@link #run(String...)}, {@link #player(String)}, {@link #log()}, {@link #stop()}.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {
    private static final Pattern CHAT = Pattern.compile("(\\S+): (.*)");
    private static volatile boolean printing = true;

    final File folder;
    final HostScheduler scheduler = new HostScheduler(this);
    /** plugin.yml permission defaults ("true", "false", "op", "not op"). */
    final Map<String, String> permDefaults = new HashMap<>();
    private final Logger logger = new Logger("Server", null) { };
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Reg> handlers = new ArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final Object outLock = new Object();
    private final List<String> output = new ArrayList<>(), log = new ArrayList<>();
    private List<String> current;
    private HostEconomy economy;
    private JavaPlugin plugin;
    private volatile boolean realTime, stopped;

    private record Reg(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) { }

    /** A short host message for a bad input line. */
    private static final class Oops extends RuntimeException {
        Oops(String message) { super(message, null, false, false); }
    }

    private StandInServer(File folder) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final Formatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                String line = "[" + r.getLoggerName() + "] " + r.getLevel() + ": " + format.formatMessage(r)
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")");
                synchronized (outLock) { log.add(strip(line)); }
                out(line);
                if (printing && r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts a server in {@code folder} with the plugin whose plugin.yml is on the class path, with Vault and PlaceholderAPI. */
    public static StandInServer start(File folder) { return start(folder, true, true); }

    public static StandInServer start(File folder, boolean withVault) { return start(folder, withVault, true); }

    public static StandInServer start(File folder, boolean withVault, boolean withPlaceholderApi) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInServer.class.getClassLoader();
        return boot(folder, loader, loader.getResource("plugin.yml"), withVault, withPlaceholderApi);
    }

    /** Whether output lines are also printed to standard output (default true); they are collected either way. */
    public static void printing(boolean on) { printing = on; }

    /** Whether "tick N" also waits N x 50 ms of real time (on in the CLI, off in tests). */
    public StandInServer realTime(boolean on) {
        realTime = on;
        return this;
    }

    private static StandInServer boot(File folder, ClassLoader loader, URL pluginYml, boolean vault, boolean papi) {
        if (pluginYml == null) throw new IllegalStateException("No plugin.yml found");
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        PlaceholderAPI.registry();
        new File(folder, "plugins").mkdirs();
        if (vault) {
            server.economy = new HostEconomy(server);
            server.register(Economy.class, server.economy, server.hostPlugin("Vault"), ServicePriority.Normal);
        }
        if (papi) server.hostPlugin("PlaceholderAPI");
        try (InputStream in = pluginYml.openStream()) {
            server.load(loader, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plugin: " + e, e);
        }
        server.scheduler.tick();
        return server;
    }

    private Plugin hostPlugin(String name) {
        Plugin p = new HostPlugin(this, name);
        plugins.put(name, p);
        return p;
    }

    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader, String yml) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(yml));
        JavaPlugin p = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        p.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        make.setAccessible(true);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> a = e.getValue();
            PluginCommand c = make.newInstance(e.getKey(), p);
            Object aliases = a.get("aliases");
            c.setAliases(aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
            if (a.get("permission") != null) c.setPermission(String.valueOf(a.get("permission")));
            if (a.get("permission-message") != null) c.setPermissionMessage(String.valueOf(a.get("permission-message")));
            if (a.get("usage") != null) c.setUsage(String.valueOf(a.get("usage")));
            List<String> labels = new ArrayList<>(List.of(c.getName()));
            labels.addAll(c.getAliases());
            for (String label : labels) {
                commands.putIfAbsent(lower(label), c);
                commands.putIfAbsent(lower(description.getName() + ":" + label), c);
            }
        }
        Map<String, Object> raw = new Yaml().load(yml);
        if (raw.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, v) -> {
                Map<?, ?> attrs = v instanceof Map<?, ?> m ? m : Map.of();
                permDefaults.put(lower(node), lower(attrs.get("default") == null ? "op" : attrs.get("default")));
            });
        }
        plugins.put(description.getName(), p);
        plugin = p;
        try {
            p.onLoad();
            p.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
            disablePlugin(p);
        }
    }

    /** Disables the plugins (the shop first); safe to call twice. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
    }

    // ---------------------------------------------------------------- the line driver

    /** Runs input lines (a string may hold several, split at newlines) and returns the output lines they caused. */
    public List<String> run(String... lines) {
        List<String> mine = new ArrayList<>();
        synchronized (outLock) { current = mine; }
        try {
            for (String block : lines) for (String line : block.split("\r?\n")) line(line);
        } finally {
            synchronized (outLock) { current = null; }
        }
        return mine;
    }

    private void line(String line) {
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#") || stopped) return;
        Map<HostPlayer, Map<String, Integer>> before = new HashMap<>();
        for (HostPlayer p : online()) before.put(p, counts(p));
        int ticks = 1;
        boolean wait = false;
        try {
            String[] w = line.trim().split("\\s+");
            String command = w[0].toLowerCase(Locale.ROOT);
            if (command.equals("tick")) {
                ticks = Math.max(1, number(arg(w, 1, "tick N")));
                wait = realTime;
            } else if (command.equals("stop")) {
                stop();
                return;
            } else {
                handle(line, w, command);
            }
        } catch (Oops e) {
            out("[host] " + e.getMessage());
        } catch (RuntimeException e) {
            out("[host] error: " + e);
            if (printing) e.printStackTrace();
        }
        for (int i = 0; i < ticks; i++) {
            if (wait) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            scheduler.tick();
        }
        for (HostPlayer p : online()) {
            Map<String, Integer> had = before.getOrDefault(p, Map.of());
            counts(p).forEach((item, n) -> {
                if (n > had.getOrDefault(item, 0)) out("[" + p.getName() + "] received: " + item.replaceFirst("^(\\S+)", "$1 x" + (n - had.getOrDefault(item, 0))));
            });
            if (p.menu() != null) {
                List<String> now = HostInventory.lines(p.menu());
                if (!now.equals(p.shown)) {
                    out("[" + p.getName() + "] menu updated: " + p.header());
                    now.forEach(this::out);
                    p.shown = now;
                }
            }
        }
    }

    private void handle(String line, String[] w, String command) {
        Matcher chat = CHAT.matcher(line);
        if (chat.matches()) {
            HostPlayer p = online(chat.group(1));
            String text = chat.group(2);
            if (text.startsWith("/")) {
                try {
                    dispatchCommand(p, text.substring(1));
                } catch (RuntimeException e) {
                    p.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
                    logger.log(Level.SEVERE, "Command exception: /" + text.substring(1), e);
                }
            } else {
                Set<Player> recipients = new LinkedHashSet<>(online());
                // The event is called on the host's thread even though it is marked asynchronous;
                // Bukkit's callEvent throws IllegalStateException for an asynchronous event raised
                // on the main thread.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, recipients);
                callEvent(event);
                // The line is always built as "<name> message", so a format a listener sets is
                // ignored; Bukkit formats the line with the event's getFormat().
                if (!event.isCancelled()) event.getRecipients().forEach(r -> r.sendMessage("<" + p.getName() + "> " + event.getMessage()));
            }
            return;
        }
        switch (command) {
            case "join" -> join(arg(w, 1, "join NAME [op]"), w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "perm" -> {
                HostPlayer p = known(arg(w, 2, "perm NAME [-]NODE"));
                String node = lower(w[2]);
                p.perms.put(node.replaceFirst("^-", ""), !node.startsWith("-"));
            }
            case "click" -> click(online(arg(w, 2, "click NAME SLOT [left|right|shift-left|shift-right]")), number(w[2]), w.length > 3 ? w[3] : "left");
            case "hold" -> {
                HostPlayer p = online(arg(w, 2, "hold NAME MATERIAL [amount]"));
                p.getInventory().setItem(0, new ItemStack(material(w[2]), w.length > 3 ? number(w[3]) : 1));
            }
            case "give" -> give(online(arg(w, 3, "give NAME MATERIAL amount")), material(w[2]), number(w[3]));
            case "money" -> {
                HostPlayer p = known(arg(w, 2, "money NAME amount"));
                if (economy == null) throw new Oops("no economy: Vault is not there");
                try {
                    economy.set(p, Double.parseDouble(w[2]));
                } catch (NumberFormatException e) {
                    throw new Oops("bad number: " + w[2]);
                }
            }
            case "papi" -> {
                HostPlayer p = known(arg(w, 2, "papi NAME text"));
                out("[" + p.getName() + "] papi: " + PlaceholderAPI.setPlaceholders(p, line.split("\\s+", 3)[2]));
            }
            case "tab" -> {
                HostPlayer p = online(arg(w, 2, "tab NAME /partial command"));
                List<String> found = tabComplete(p, line.split("\\s+", 3)[2]);
                out("[" + p.getName() + "] tab: " + (found.isEmpty() ? "(none)" : String.join(", ", found)));
            }
            case "inv" -> {
                HostPlayer p = known(arg(w, 1, "inv NAME"));
                List<String> lines = HostInventory.lines(p.getInventory());
                out("[" + p.getName() + "] inventory:" + (lines.isEmpty() ? " empty" : ""));
                lines.forEach(this::out);
            }
            case "quit" -> {
                HostPlayer p = online(arg(w, 1, "quit NAME"));
                // The quit message is not sent to anyone here, where Bukkit broadcasts a non-null
                // quit message to the players still online.
                callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
                p.closeInventory();
                p.online = false;
            }
            default -> {
                try {
                    dispatchCommand(console, line.trim());
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Command exception: " + line.trim(), e);
                }
            }
        }
    }

    private void join(String name, boolean op) {
        HostPlayer p = players.get(lower(name));
        if (p != null && p.online) throw new Oops(p.getName() + " is already online");
        if (p == null) players.put(lower(name), p = new HostPlayer(this, name));
        p.op = op;
        p.online = true;
        // The join message is not sent to anyone here, where Bukkit broadcasts a non-null join
        // message.
        callEvent(new PlayerJoinEvent(p, p.getName() + " joined the game"));
    }

    private void click(HostPlayer p, int slot, String how) {
        ClickType type;
        try {
            type = ClickType.valueOf(how.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new Oops("bad click type: " + how);
        }
        if (p.menu() == null) throw new Oops(p.getName() + " has no menu open");
        InventoryView view = p.getOpenInventory();
        if (slot < 0 || slot >= view.countSlots()) throw new Oops("bad slot: " + slot);
        InventoryClickEvent event = new InventoryClickEvent(view, slot, type);
        callEvent(event);
        ItemStack taken = event.getCurrentItem();
        // Not cancelled: the item leaves the menu for the player's inventory, as on a real server.
        if (!event.isCancelled() && slot < view.getTopInventory().getSize() && taken != null) {
            // Every click type moves the item straight into the player's inventory here; on a real
            // server a plain left or right click puts it on the cursor, and only a shift-click
            // moves it into the inventory.
            view.getTopInventory().setItem(slot, null);
            give(p, taken);
        }
    }

    private void give(HostPlayer p, Material material, int amount) {
        if (amount < 1) throw new Oops("bad number: " + amount);
        give(p, new ItemStack(material, amount));
    }

    private void give(HostPlayer p, ItemStack item) {
        p.getInventory().addItem(item).values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
    }

    private List<String> tabComplete(HostPlayer p, String text) {
        String line = text.startsWith("/") ? text.substring(1) : text;
        int space = line.indexOf(' ');
        if (space < 0) {
            return commands.entrySet().stream()
                    .filter(e -> !e.getKey().contains(":") && e.getKey().startsWith(lower(line)))
                    .filter(e -> e.getValue().getPermission() == null || p.hasPermission(e.getValue().getPermission()))
                    .map(Map.Entry::getKey).sorted().toList();
        }
        PluginCommand c = commands.get(lower(line.substring(0, space)));
        if (c == null) return List.of();
        List<String> found = c.tabComplete(p, line.substring(0, space), line.substring(space + 1).split(" ", -1));
        return found == null ? List.of() : found;
    }

    // ---------------------------------------------------------------- helpers

    /** Checks that the line has words up to {@code index}, then returns the second word (a name, or the tick count). */
    private static String arg(String[] w, int index, String usage) {
        if (w.length <= index) throw new Oops("usage: " + usage);
        return w[1];
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Oops("bad number: " + s);
        }
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name.replaceFirst("(?i)^minecraft:", ""));
        if (m == null || m.isAir()) throw new Oops("unknown material: " + name);
        return m;
    }

    private HostPlayer known(String name) {
        HostPlayer p = players.get(lower(name));
        if (p == null) throw new Oops("unknown player: " + name);
        return p;
    }

    private HostPlayer online(String name) {
        HostPlayer p = known(name);
        if (!p.online) throw new Oops(p.getName() + " is not online");
        return p;
    }

    private List<HostPlayer> online() { return players.values().stream().filter(p -> p.online).toList(); }

    /** Item counts by material and name ("received" lines). */
    private static Map<String, Integer> counts(HostPlayer p) {
        Map<String, Integer> counts = new HashMap<>();
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null) counts.merge(HostInventory.label(item), item.getAmount(), Integer::sum);
        }
        return counts;
    }

    private static String lower(Object o) { return String.valueOf(o).toLowerCase(Locale.ROOT); }

    /** Removes colour codes (section sign and the character after it). */
    static String strip(String s) { return s == null ? null : s.replaceAll("\u00a7.", ""); }

    /** One output line: collected, and printed unless printing is off. */
    void out(String line) {
        String s = strip(line);
        synchronized (outLock) {
            output.add(s);
            if (current != null) current.add(s);
            if (printing) System.out.println(s);
        }
    }

    // ---------------------------------------------------------------- for tests

    /** The player with that name (who joined at some time), or null. */
    public HostPlayer player(String name) { return players.get(lower(name)); }

    /** Every log line so far, as printed ("[Shop] INFO: ..."). */
    public List<String> log() {
        synchronized (outLock) { return new ArrayList<>(log); }
    }

    /** Every output line since the start, including those of the start itself. */
    public List<String> output() {
        synchronized (outLock) { return new ArrayList<>(output); }
    }

    /** The loaded plugin (the main class from plugin.yml). */
    public JavaPlugin plugin() { return plugin; }

    // ---------------------------------------------------------------- Server

    @Override public Logger getLogger() { return logger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return online(); }
    /**
     * Lists only players who joined since the start; Bukkit also lists players known from saved
     * player data.
     */
    @Override public OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(new OfflinePlayer[0]); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(lower(name)); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Player getPlayerExact(String name) {
        HostPlayer p = players.get(lower(name));
        return p != null && p.online ? p : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new HostInventory(owner, size, title);
    }

    /** Plugin commands, then the vanilla "say" and "give"; false only for an unknown command. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(lower(label));
        if (command != null) {
            command.execute(sender, label, args);
            return true;
        }
        String vanilla = lower(label).replaceFirst("^minecraft:", "");
        if (vanilla.equals("say") || vanilla.equals("give")) {
            // Only isOp is checked here; a real server checks the vanilla command's own permission
            // node.
            if (!sender.isOp()) {
                sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            } else if (vanilla.equals("say")) {
                String message = "[" + (sender == console ? "Server" : sender.getName()) + "] " + String.join(" ", args);
                online().forEach(p -> p.sendMessage(message));
                console.sendMessage(message);
            } else if (args.length < 2) {
                sender.sendMessage("Usage: /give <player> <item> [amount]");
            } else {
                HostPlayer p = (HostPlayer) getPlayerExact(args[0]);
                Material material = Material.matchMaterial(args[1].replaceFirst("(?i)^minecraft:", ""));
                int amount = args.length > 2 && args[2].matches("\\d{1,4}") ? Integer.parseInt(args[2]) : args.length > 2 ? -1 : 1;
                if (p == null) sender.sendMessage("No player was found");
                else if (material == null || material.isAir()) sender.sendMessage("Unknown item: " + args[1]);
                else if (amount < 1) sender.sendMessage("Invalid amount: " + args[2]);
                else {
                    give(p, new ItemStack(material, amount));
                    sender.sendMessage("Gave " + amount + " [" + material.name() + "] to " + p.getName());
                }
            }
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    // ---------------------------------------------------------------- PluginManager

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Calls onDisable, cancels the plugin's tasks, drops its services and listeners. */
    @Override
    public void disablePlugin(Plugin p) {
        // No PluginDisableEvent is fired here, unlike Bukkit.
        if (!p.isEnabled()) return;
        try {
            if (p instanceof JavaPlugin j) j.setEnabled(false);
            else if (p instanceof HostPlugin h) h.enabled = false;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        scheduler.cancelTasks(p);
        synchronized (this) {
            services.removeIf(r -> r.getPlugin() == p);
            handlers.removeIf(r -> r.plugin() == p);
        }
    }

    /** Every public or declared method with @EventHandler and one event parameter. */
    @Override
    public synchronized void registerEvents(Listener listener, Plugin owner) {
        // Nothing checks that the owner is enabled; Bukkit throws IllegalPluginAccessException for
        // a plugin that is not enabled. A method with @EventHandler but the wrong signature is
        // skipped silently here, where Bukkit logs an error.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Reg(owner, listener, m, h.priority(), h.ignoreCancelled()));
        }
    }

    /** Handlers whose parameter type takes the event, by priority; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        List<Reg> regs;
        synchronized (this) {
            regs = new ArrayList<>(handlers);
        }
        regs.sort(Comparator.comparing(Reg::priority));
        for (Reg r : regs) {
            // Matching here goes by isInstance, so a handler for a parent event class receives
            // every subclass; Bukkit routes each event through its own HandlerList, and it refuses
            // to register a handler for an event class that has no handler list.
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- ServicesManager

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, priority, owner));
    }

    /** The provider with the highest priority (the first registered among equals), or null. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream().filter(r -> r.getService() == service).sorted().findFirst().orElse(null);
    }


    // ---------------------------------------------------------------- console, stand-in plugins, CLI

    private final class Console implements ConsoleCommandSender {
        /**
         * Always true here; on Bukkit the console is an op, so a node whose default is "false" or
         * "not op" gives false.
         */
        @Override public void sendMessage(String message) { out("[console] " + message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    }

    /** The stand-in "Vault" and "PlaceholderAPI": present and enabled, nothing more. */
    private static final class HostPlugin implements Plugin {
        private final StandInServer server;
        private final PluginDescriptionFile description;
        private final Logger logger;
        volatile boolean enabled = true;

        HostPlugin(StandInServer server, String name) {
            this.server = server;
            this.description = new PluginDescriptionFile(name, "stand-in", "stand-in");
            this.logger = new Logger(name, null) { };
            logger.setParent(server.logger);
        }

        @Override public String getName() { return description.getName(); }
        @Override public PluginDescriptionFile getDescription() { return description; }
        @Override public File getDataFolder() { return new File(server.folder, "plugins/" + getName()); }
        @Override public InputStream getResource(String filename) { return null; }
        @Override public Logger getLogger() { return logger; }
        @Override public Server getServer() { return server; }
        @Override public boolean isEnabled() { return enabled; }
    }

    /** {@code java -jar shop-stubs-1.0.0.jar <plugin jar> [server folder]}; reads lines until "stop" or the end of input. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar shop-stubs-1.0.0.jar <plugin jar> [server folder, default ./server]");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server;
        try {
            server = boot(new File(args.length > 1 ? args[1] : "server"), loader, loader.findResource("plugin.yml"), true, true);
        } catch (IllegalStateException e) {
            System.err.println(e.getMessage() + " in " + args[0]);
            System.exit(1);
            return;
        }
        server.realTime(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) server.run(line);
        server.stop();
        System.out.flush();
        System.exit(0);
    }
}
