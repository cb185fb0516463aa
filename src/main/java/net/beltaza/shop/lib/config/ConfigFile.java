/*
 * Loads a plugin's YAML file from its data folder. When the file is missing it first writes the
 * jar's bundled copy, and on request it adds default keys the file lacks. Callers either make
 * their own instance or use shared, which keeps one instance per plugin and file name, so every
 * caller reads the same YamlConfiguration after each load. yaml() holds nothing useful until load
 * has run. A file that fails to parse is replaced in memory by the jar's copy, and the file on
 * disk is not touched.
 */
package net.beltaza.shop.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file in a plugin's data folder, backed by the default copy of the
 * same name inside the plugin jar.
 */
public final class ConfigFile {

    /** The files handed out by {@link #shared}, per plugin instance. */
    private static final Map<Plugin, Map<String, ConfigFile>> SHARED = new WeakHashMap<>();

    private final Plugin plugin;
    private final String name;
    private final File file;
    /**
     * Starts empty, so yaml() before the first load returns a configuration with no keys rather
     * than null.
     */
    private YamlConfiguration yaml = new YamlConfiguration();
    /** The own sections named at the last load that named any; a plain reload keeps them. */
    private List<String> ownSections = List.of();

    /** The file {@code name} in the plugin's data folder; nothing is read until {@link #load}. */
    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        // Only the path is fixed here; whether the file exists is checked again on each load.
        this.file = new File(plugin.getDataFolder(), name);
    }

    /** The one ConfigFile of this plugin for {@code name}, so every part sees the same YAML. */
    public static ConfigFile shared(Plugin plugin, String name) {
        // Locks the whole map, so two threads asking for the same plugin and name get one
        // instance.
        synchronized (SHARED) {
            return SHARED.computeIfAbsent(plugin, p -> new HashMap<>())
                    .computeIfAbsent(name, n -> new ConfigFile(plugin, n));
        }
    }

    /**
     * Writes the jar's default copy when the file is missing, then reads the file.
     * With {@code fill}, keys of the default copy that the file lacks are added and the
     * file is saved; a top-level key named in {@code ownSections} is copied whole when
     * it is absent and never merged into.
     *
     * @return this file
     */
    public ConfigFile load(boolean fill, String... ownSections) {
        // An empty varargs keeps the sections from the previous load, so a later load(true) still
        // treats them as own sections.
        if (ownSections.length > 0) this.ownSections = Arrays.asList(ownSections);
        if (!file.exists()) {
            try (InputStream in = plugin.getResource(name)) {
                // getResource gives null when the jar has no file of that name; then nothing is
                // written and the read below finds no file.
                if (in != null) {
                    // Creates the data folder on a first start, and any subfolder a name such as
                    // 'menus/shop.yml' needs.
                    Files.createDirectories(file.getParentFile().toPath());
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                // A failed write is only logged; loading goes on with whatever exists on disk.
                plugin.getLogger().severe("Could not write the default " + name + ": " + e.getMessage());
            }
        }
        // Reads into a fresh object and assigns it only after success, so a failed read never
        // leaves a half-filled yaml behind from this call.
        YamlConfiguration read = new YamlConfiguration();
        try {
            // With no file and no jar copy, the configuration stays empty.
            if (file.exists()) read.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The broken file is left as it is for the owner to mend; until then the jar's copy is used.
            plugin.getLogger().severe(name + " could not be read, so the default copy is used: " + e.getMessage());
            YamlConfiguration defaults = defaults();
            // This path returns before fill, so nothing is ever saved over the unreadable file.
            yaml = defaults == null ? read : defaults;
            return this;
        }
        yaml = read;
        // fill runs only after a successful read and works on the new yaml.
        if (fill) fill();
        return this;
    }

    /** Adds the default copy's missing keys and saves when anything was added. */
    private void fill() {
        YamlConfiguration defaults = defaults();
        if (defaults == null) return;
        boolean changed = false;
        // getKeys(true) lists every path with parents before children, e.g. 'shop' before
        // 'shop.title'.
        for (String key : defaults.getKeys(true)) {
            // Example: 'shop.items.sword' gives top 'shop'; a key without a dot is its own top.
            String top = key.split("\\.", 2)[0];
            // Every key under an own section reaches this branch, but once the section is copied,
            // contains(top) is true, so it is set only once.
            if (ownSections.contains(top)) {
                // An own section is the user's as a whole: copied only when it is missing.
                if (!yaml.contains(top)) {
                    yaml.set(top, defaults.get(top));
                    changed = true;
                }
                continue;
            }
            // Section entries are skipped because setting their leaf keys creates them, and an
            // existing section keeps its extra keys.
            if (defaults.isConfigurationSection(key) || yaml.contains(key)) continue;
            yaml.set(key, defaults.get(key));
            changed = true;
        }
        // An unchanged file is left as it is on disk.
        if (!changed) return;
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not add the new keys to " + name + ": " + e.getMessage());
        }
    }

    /** The jar's default copy, or null when the jar has none. */
    private YamlConfiguration defaults() {
        InputStream in = plugin.getResource(name);
        if (in == null) return null;
        // The reader closes the jar stream, and the copy is read as UTF-8 whatever the platform
        // charset is.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            // A read error counts as having no jar copy, so fill adds nothing and a failed load
            // keeps its own read.
            return null;
        }
    }

    /** The YAML as last loaded. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file in the data folder. */
    public File file() {
        return file;
    }
}
