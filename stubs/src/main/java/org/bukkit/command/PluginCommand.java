/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * The executor starts null, so a command without one fails; Bukkit's PluginCommand starts with
     * the owning plugin as its executor.
     */
    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (RuntimeException e) {
            // Bukkit throws CommandException here and for a disabled plugin, and wraps any
            // Throwable.
            throw new IllegalStateException("Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), e);
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return out != null ? out : super.tabComplete(sender, alias, args);
    }

    public Plugin getPlugin() { return owningPlugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
