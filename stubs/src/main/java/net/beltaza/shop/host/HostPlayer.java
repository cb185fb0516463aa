/* Stand-in server (stubs/): a player of the stand-in server; what the player sees is printed as "[NAME] ...". */
package net.beltaza.shop.host;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player. Tests read {@link #messages()}, {@link #inventory()}, {@link #menu()} and {@link #menuTitle()}. */
public final class HostPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final HostInventory.Player inventory = new HostInventory.Player(this);
    private final InventoryView ownView = new HostInventory.View(new HostInventory(this, 5, "Crafting"), inventory, this, "Crafting");
    private final EntityScheduler scheduler;
    private final World world = new HostWorld();
    /** Nodes granted (true) or taken back (false) with "perm". */
    final Map<String, Boolean> perms = new HashMap<>();
    volatile boolean op, online;
    private InventoryView view = ownView;
    /** The open menu's slot lines as last printed. */
    List<String> shown;

    HostPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.scheduler = server.scheduler.forEntity(() -> online);
    }

    // ---- for tests ----
    /** Chat messages received, raw (with colour codes). */
    public List<String> messages() { return messages; }
    public PlayerInventory inventory() { return inventory; }
    /** The top inventory of the open menu, null when none is open. */
    public Inventory menu() { return view == ownView ? null : view.getTopInventory(); }
    public String menuTitle() { return view == ownView ? null : view.getTitle(); }

    String header() { return StandInServer.strip(view.getTitle()) + " (" + view.getTopInventory().getSize() / 9 + " rows)"; }

    private void say(String what) { server.out("[" + name + "] " + what); }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    /**
     * Always true here; on Bukkit a player hidden with hidePlayer gives false.
     */
    @Override public boolean canSee(Player player) { return true; }
    @Override public Location getLocation() { return new Location(world, 0, 64, 0); }
    @Override public World getWorld() { return world; }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public void sendMessage(String message) {
        if (!online || message == null) return;
        messages.add(message);
        for (String line : message.split("\n")) say("chat: " + line);
    }

    /** An explicit grant first; otherwise ops, and others where the plugin.yml default lets them. */
    @Override
    public boolean hasPermission(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean granted = perms.get(key);
        if (granted != null) return granted;
        String def = server.permDefaults.getOrDefault(key, "");
        // Ops pass every node that has no explicit grant here, even one whose default is "false"
        // or "not op"; Bukkit gives an op false for both of those, and gives "not op" nodes only
        // to non-ops.
        return op || def.equals("true") || def.equals("not op") || def.equals("!op");
    }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { say("sound: " + sound + " " + volume + " " + pitch); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { say("title: " + title + " / " + subtitle); }
    @Override public void sendActionBar(String message) { say("action bar: " + message); }

    /**
     * No InventoryOpenEvent is fired, and a menu that is already open is replaced without an
     * InventoryCloseEvent, where Bukkit fires both.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        view = new HostInventory.View(top, inventory, this, top instanceof HostInventory h ? h.title : "Inventory");
        say("menu opened: " + header());
        shown = HostInventory.lines(top);
        shown.forEach(server::out);
        return view;
    }

    /**
     * Fires no InventoryCloseEvent here, unlike Bukkit.
     */
    @Override
    public void closeInventory() {
        if (view == ownView) return;
        view = ownView;
        shown = null;
        say("menu closed");
    }

    /** The player's own world, so drops are told to the player who caused them. */
    private final class HostWorld implements World {
        @Override
        public Item dropItemNaturally(Location location, ItemStack stack) {
            ItemStack copy = stack.clone();
            say("dropped: " + copy.getType().name() + " x" + copy.getAmount());
            UUID itemId = UUID.randomUUID();
            return new Item() {
                @Override public ItemStack getItemStack() { return copy; }
                @Override public Location getLocation() { return location; }
                @Override public World getWorld() { return HostWorld.this; }
                @Override public UUID getUniqueId() { return itemId; }
                @Override public EntityScheduler getScheduler() { return server.scheduler.forEntity(() -> true); }
                @Override public void sendMessage(String message) { }
                @Override public boolean hasPermission(String node) { return false; }
                @Override public String getName() { return copy.getType().name(); }
                @Override public boolean isOp() { return false; }
            };
        }
    }
}
