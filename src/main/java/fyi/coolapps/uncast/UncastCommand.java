/*
 * Handles /uncast and its tab completion. Each sub-command hands over to the plugin (status,
 * reload, license, telemetry); anything else gets the usage message. The uncast.admin permission
 * is declared on the command in plugin.yml, so the server checks it before this class runs.
 */
package fyi.coolapps.uncast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The /uncast command: status, reload, license and telemetry.
 */
final class UncastCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBS = Arrays.asList("status", "reload", "license", "telemetry");
    private static final List<String> LICENSE_WORDS = Arrays.asList("status", "activate", "deactivate");

    private final Uncast plugin;

    UncastCommand(Uncast plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument is the same as status; words after a sub-command other than license are
        // ignored.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
                for (String line : plugin.status()) {
                    sender.sendMessage(line);
                }
                break;
            case "reload":
                sender.sendMessage(plugin.msg(plugin.reload() ? "reloaded" : "reload-failed"));
                break;
            case "license":
                plugin.license(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "telemetry":
                plugin.telemetry(sender);
                break;
            default:
                sender.sendMessage(plugin.msg("usage"));
        }
        // Always true: the usage message is ours, so Bukkit never prints the plugin.yml one.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> words = args.length == 1 ? SUBS
                : args.length == 2 && args[0].equalsIgnoreCase("license") ? LICENSE_WORDS
                : List.of();
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // A fresh list, since the server may sort or trim what it gets back.
        List<String> out = new ArrayList<>();
        for (String w : words) {
            if (w.startsWith(typed)) {
                out.add(w);
            }
        }
        return out;
    }
}
