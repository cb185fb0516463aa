/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A plugin. */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    InputStream getResource(String filename);
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
}
