/*
 * Creates the plugin's row store, which is always a YamlStorage whatever type the settings ask
 * for. YamlStorage loads each namespace file on first use and keeps it in memory. Writes and
 * deletes change that copy and mark the namespace as changed; flush then writes each changed file
 * through a temporary file and a move. Every public method is synchronized on the storage, so
 * callers on different threads take turns on the cache and the changed set.
 */
package net.beltaza.shop.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Builds the {@link Storage} a plugin's settings ask for. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /**
     * The storage named by the {@code storage} section: one YAML file per namespace in
     * the plugin's {@code data/} folder (the section's {@code folder}), the only kind there is.
     */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        // A missing section behaves like type yaml in folder data.
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        // Any other type only logs a warning; the YAML store is built all the same.
        if (!type.equalsIgnoreCase("yaml")) {
            plugin.getLogger().warning("Storage type '" + type + "' is not available - using yaml.");
        }
        String folder = section == null ? "data" : section.getString("folder", "data");
        // The folder is not created here; flush creates it on the first write.
        return new YamlStorage(new File(plugin.getDataFolder(), folder));
    }

    /** One YAML file per namespace; a row is a section, its fields the values below it. */
    private static final class YamlStorage implements Storage {

        private final File folder;
        /**
         * Namespace to its loaded file. Once loaded it is never read again, so changes made on
         * disk in the meantime are overwritten at the next flush of that namespace.
         */
        private final Map<String, YamlConfiguration> files = new HashMap<>();
        /**
         * Namespaces with changes not yet written to disk.
         */
        private final Set<String> changed = new HashSet<>();

        YamlStorage(File folder) {
            this.folder = folder;
        }

        private YamlConfiguration file(String namespace) {
            // computeIfAbsent stores nothing when loading throws, so a later call reads the file
            // again.
            return files.computeIfAbsent(namespace, ns -> {
                YamlConfiguration yaml = new YamlConfiguration();
                File file = new File(folder, ns + ".yml");
                try {
                    // A missing file gives an empty namespace.
                    if (file.exists()) yaml.load(file);
                } catch (IOException | InvalidConfigurationException e) {
                    throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
                }
                return yaml;
            });
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            YamlConfiguration yaml = file(namespace);
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            // Only top-level sections count as rows; a plain value at the top level is skipped.
            for (String id : yaml.getKeys(false)) {
                ConfigurationSection row = yaml.getConfigurationSection(id);
                if (row == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                // getKeys(true) flattens nested fields into dotted paths, e.g. 'price.buy', and
                // section entries are skipped, so only leaf values come back.
                for (String field : row.getKeys(true)) {
                    // String.valueOf turns any YAML value into text, e.g. the number 5 into '5'
                    // and a list into '[a, b]'.
                    if (!row.isConfigurationSection(field)) fields.put(field, String.valueOf(row.get(field)));
                }
                rows.put(id, fields);
            }
            return rows;
        }

        @Override
        public synchronized void write(String namespace, String id, Map<String, String> fields) {
            YamlConfiguration yaml = file(namespace);
            // Removing the old row first drops fields the new map no longer has.
            yaml.set(id, null);
            ConfigurationSection row = yaml.createSection(id);
            // A field name with a dot is stored as a nested path and read back under the same
            // dotted name.
            fields.forEach(row::set);
            changed.add(namespace);
        }

        @Override
        public synchronized void delete(String namespace, String id) {
            file(namespace).set(id, null);
            changed.add(namespace);
        }

        @Override
        public synchronized void flush() {
            // Iterates over a copy because the loop removes flushed entries from changed.
            for (String namespace : Set.copyOf(changed)) {
                File file = new File(folder, namespace + ".yml");
                File temp = new File(folder, namespace + ".yml.tmp");
                try {
                    Files.createDirectories(folder.toPath());
                    // Saving to the .tmp file first means a save that breaks off leaves the old
                    // file in place rather than a half-written one.
                    files.get(namespace).save(temp);
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // The first failing namespace throws and ends the loop; it and any not yet
                    // reached stay in changed, so the next flush tries them again.
                    throw new UncheckedIOException("Could not write " + file, e);
                }
                // Removed only after a successful move.
                changed.remove(namespace);
            }
        }

        @Override
        public synchronized void close() {
            // Closing only flushes; the loaded files stay in memory.
            flush();
        }
    }
}
