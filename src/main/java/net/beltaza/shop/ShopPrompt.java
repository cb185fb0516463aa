package net.beltaza.shop;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.shop.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Reads one line of text from a player's chat, so the shop editor can take a price or a label.
 *
 * <p>A prompt times out so an abandoned one does not swallow a player's next chat line, and the
 * text is never interpreted here.
 */
final class ShopPrompt implements Listener {

    private static final Set<String> CANCEL = Set.of("cancel", "abbrechen", "stop");

    private final Plugin plugin;
    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();
    private volatile long timeoutMillis = 60_000L;

    private record Pending(Consumer<String> handler, long expiresAt) {
    }

    ShopPrompt(Plugin plugin) {
        this.plugin = plugin;
    }

    void timeoutSeconds(int seconds) {
        // At least 5 seconds: 2 gives 5000 ms, 30 gives 30000 ms.
        timeoutMillis = Math.max(5, seconds) * 1000L;
    }

    /** The next chat line {@code player} types is handed to {@code handler}; null on cancel. */
    void ask(Player player, Consumer<String> handler) {
        // A new prompt replaces any earlier one still waiting for this player.
        waiting.put(player.getUniqueId(), new Pending(handler, System.currentTimeMillis() + timeoutMillis));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Removed before the expiry check, so an expired prompt is discarded by the player's next
        // chat line either way.
        Pending pending = waiting.remove(id);
        if (pending == null) {
            return;
        }
        if (System.currentTimeMillis() > pending.expiresAt()) {
            return; // expired - this line belongs to ordinary chat
        }
        event.setCancelled(true); // an answer is not a chat message
        String answer = event.getMessage().trim();
        // Matched after trimming and ignoring case; a cancel word reaches the handler as null.
        boolean cancelled = CANCEL.contains(answer.toLowerCase(Locale.ROOT));
        // chat fires asynchronously; hand the answer over on the player's own thread
        try {
            Scheduler.atEntity(plugin, event.getPlayer(),
                    () -> pending.handler().accept(cancelled ? null : answer));
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Shop editor answer dropped: " + e);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A pending prompt does not outlive the player's session.
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
