/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.configuration;

/** Thrown when a configuration cannot be parsed. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
