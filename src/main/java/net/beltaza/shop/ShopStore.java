package net.beltaza.shop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.shop.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Player balances, backed by a {@link Storage}; writes can run on a single background thread. */
public final class ShopStore {

    private static final String NS = "shop";
    private static final String POINTS = "points";
    /**
     * Key counts are stored as fields like "key.vote_key"; points are stored under "points".
     */
    private static final String KEY = "key.";

    private final Plugin plugin;
    private final Storage storage;

    /**
     * Plain HashMap; save reads it on the calling thread and hands only copied strings to the
     * writer.
     */
    private final Map<UUID, ShopData> byPlayer = new HashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "SKShop-Save"));
    private volatile boolean writeFailed;

    public ShopStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public ShopData get(UUID playerId) {
        // Creates an empty, clean entry on first use.
        return byPlayer.computeIfAbsent(playerId, ShopData::new);
    }

    /** Non-creating lookup for tight loops and placeholders. */
    public ShopData find(UUID playerId) {
        return byPlayer.get(playerId);
    }

    public int size() {
        return byPlayer.size();
    }

    /** Reads every stored player, after importing SKCore's balances once. */
    public void load() {
        // The import runs first so rows it writes are included in the readAll below.
        byPlayer.clear();
        uebernehmeAlteDatei();
        int unreadable = 0;

        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            UUID playerId;
            try {
                playerId = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException ignored) {
                // Rows whose id is not a UUID are counted for the log line and skipped.
                unreadable++;
                continue;
            }
            ShopData data = get(playerId);
            for (Map.Entry<String, String> field : row.getValue().entrySet()) {
                String key = field.getKey();
                if (POINTS.equals(key)) {
                    data.restorePoints(ganzzahl(field.getValue()));
                } else if (key.startsWith(KEY)) {
                    // Counts above int range are capped: "3000000000" loads as 2147483647.
                    data.restoreKeys(key.substring(KEY.length()),
                            (int) Math.min(Integer.MAX_VALUE, ganzzahl(field.getValue())));
                }
            }
            // A just-loaded player stays out of the next non-forced save.
            data.clean();
        }

        plugin.getLogger().info("Loaded shop balances for " + byPlayer.size() + " players"
                + (unreadable > 0 ? " (" + unreadable + " unreadable entries skipped)" : "") + ".");
    }

    /**
     * Whole numbers parse directly and decimals round: " 12.6" gives 13 and "1e3" gives 1000;
     * blank or unreadable text gives 0.
     */
    private static long ganzzahl(String text) {
        if (text == null || text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            try {
                return Math.round(Double.parseDouble(text.trim()));
            } catch (NumberFormatException secondIgnored) {
                return 0L;
            }
        }
    }

    /**
     * Writes changed balances; with {@code force} every player. With {@code now} the write runs
     * on the calling thread, otherwise on the background writer.
     */
    public void save(boolean force, boolean now) {
        if (writeFailed) {
            // The failed attempt already cleared its dirty flags, which would otherwise hide those
            // players from the retry.
            force = true; // the last write failed; retry everything, not just new changes
        }
        boolean anyDirty = false;
        // Stops at the first dirty player; nothing is queued when nothing changed and no retry is
        // owed.
        for (ShopData data : byPlayer.values()) {
            if (data.dirty()) {
                anyDirty = true;
                break;
            }
        }
        if (!force && !anyDirty) {
            return;
        }

        // what actually gets written is decided here, on the calling thread
        Map<String, Map<String, String>> toWrite = new LinkedHashMap<>();
        List<String> toDelete = new ArrayList<>();
        for (Map.Entry<UUID, ShopData> entry : byPlayer.entrySet()) {
            ShopData data = entry.getValue();
            String id = entry.getKey().toString();
            // Empty players are never written; they are deleted when dirty or when the save is
            // forced, so a retry also removes rows whose failed delete already cleared the flag.
            if (data.empty()) {
                // a player whose balance is back to zero has their stale data removed, not saved
                if (force || data.dirty()) {
                    toDelete.add(id);
                    data.clean();
                }
                continue;
            }
            Map<String, String> values = new LinkedHashMap<>();
            values.put(POINTS, String.valueOf(data.points()));
            for (Map.Entry<String, Integer> holding : data.allKeys().entrySet()) {
                values.put(KEY + holding.getKey(), String.valueOf(holding.getValue()));
            }
            toWrite.put(id, values);
            // Flags are cleared when the snapshot is taken, not when the write succeeds;
            // writeFailed covers a failed write.
            data.clean();
        }

        Runnable job = () -> schreibe(toWrite, toDelete);
        if (now) {
            // Runs synchronously; shutdown relies on this so the final save completes on its own
            // thread.
            job.run();
        } else {
            writer.execute(job);
        }
    }

    private void schreibe(Map<String, Map<String, String>> toWrite, List<String> toDelete) {
        try {
            toWrite.forEach((id, values) -> storage.write(NS, id, values));
            toDelete.forEach(id -> storage.delete(NS, id));
            // Writes go before deletes, followed by one flush for the whole batch.
            storage.flush();
            writeFailed = false;
        } catch (RuntimeException e) {
            // Any runtime failure makes the next save a full one.
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save shop balances - will retry on the next save", e);
        }
    }

    /** Final forced save and writer shutdown. */
    public void shutdown() {
        // Jobs already queued on the writer finish first, for up to 10 seconds, so no older
        // snapshot can overwrite the final save below.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Shop balance save did not finish within 10s.");
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; storage is still closed afterwards.
            Thread.currentThread().interrupt();
        }
        // Runs on the calling thread, after the writer has stopped or the wait has timed out.
        save(true, true);
        storage.close();
    }

    // One-time import of points and crate keys from SKCore's players.yml; a marker file keeps it
    // from running again.

    private void uebernehmeAlteDatei() {
        File marker = new File(plugin.getDataFolder(), "data/skcore-import.done");
        if (marker.exists()) {
            return;
        }
        File sourceFile = new File(plugin.getDataFolder().getParentFile(), "SKCore/data/players.yml");
        if (!sourceFile.exists()) {
            return; // nothing to move; do not create the marker so a late-installed SKCore is
                    // still picked up
        }

        YamlConfiguration source = YamlConfiguration.loadConfiguration(sourceFile);
        int imported = 0;
        // Only top-level sections keyed by a valid UUID are imported.
        for (String key : source.getKeys(false)) {
            ConfigurationSection row = source.getConfigurationSection(key);
            if (row == null) {
                continue;
            }
            try {
                UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            long points = row.getLong("points", 0L);
            ConfigurationSection keys = row.getConfigurationSection("keys");
            // Rows with no positive points and no keys section are skipped.
            if (points <= 0L && keys == null) {
                continue;
            }

            Map<String, String> values = new LinkedHashMap<>();
            // Negative points import as 0 when keys are present.
            values.put(POINTS, String.valueOf(Math.max(0L, points)));
            if (keys != null) {
                for (String keyId : keys.getKeys(false)) {
                    int count = keys.getInt(keyId, 0);
                    if (count > 0) {
                        // Key ids are only lower-cased here; restoreKeys applies the full
                        // normalisation when they are loaded.
                        values.put(KEY + keyId.toLowerCase(Locale.ROOT), String.valueOf(count));
                    }
                }
            }
            storage.write(NS, key, values);
            imported++;
        }
        // The marker is written only after this flush, so an import that throws before here runs
        // again on the next start.
        storage.flush();

        try {
            Files.createDirectories(marker.getParentFile().toPath());
            Files.writeString(marker.toPath(),
                    "Points and crate keys were taken out of plugins/SKCore/data/players.yml.\n"
                            + "Delete this file to run that import again.\n");
        } catch (IOException e) {
            // without the marker the import runs again on every start
            plugin.getLogger().warning("Could not write " + marker.getName()
                    + " - the SKCore import would run again on the next start.");
        }
        plugin.getLogger().info("Moved points and crate keys for " + imported
                + " players out of SKCore's players.yml.");
    }
}
