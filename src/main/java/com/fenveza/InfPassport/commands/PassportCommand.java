/*
 * Handles /passport by lower-casing the first argument and dispatching to a subcommand. Each
 * subcommand checks permission, sender type and argument count in turn, then delegates to
 * PassportService, AskManager or UpdateChecker. Every path returns true, so Bukkit never falls
 * back to the usage text from plugin.yml. Showing a passport to another player takes two steps
 * with shared state in AskManager. The requester's "ask" stores a request on the target, and the
 * target's "approve" or "deny" reads that request and removes it.
 */
package com.fenveza.InfPassport.commands;

import com.fenveza.InfPassport.InfPassport;
import com.fenveza.InfPassport.model.Passport;
import com.fenveza.InfPassport.service.AskManager;
import com.fenveza.InfPassport.service.PassportService;
import com.fenveza.InfPassport.service.UpdateChecker;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PassportCommand implements CommandExecutor, TabCompleter {

    private final InfPassport plugin;
    private final PassportService service;
    private final AskManager askManager;
    private final UpdateChecker updateChecker;

    public PassportCommand(InfPassport plugin, PassportService service, AskManager askManager, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.service = service;
        this.askManager = askManager;
        this.updateChecker = updateChecker;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps case folding independent of the server locale, so "NEW" always matches
        // "new".
        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("help")) {
            sendHelp(sender);
            return true;
        }

        switch (sub) {
            case "reload": {
                if (!sender.hasPermission("infpassport.reload")) {
                    sender.sendMessage(msg("messages.no-permission"));
                    return true;
                }
                // Reload updates the config first and then starts an update check that reports
                // back to this sender.
                plugin.reloadPlugin();
                sender.sendMessage(msg("messages.reloaded"));

                // Результат проверки обновлений отправляем этому отправителю
                if (updateChecker != null) updateChecker.checkAsync(sender);
                return true;
            }

            case "new": {
                if (!sender.hasPermission("infpassport.new")) {
                    sender.sendMessage(msg("messages.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player)) {
                    sender.sendMessage(msg("messages.player-only"));
                    return true;
                }
                // Four arguments after "new" are needed, e.g. "/passport new Steve Ivan male
                // 01.02.2000" gives length 5. Anything after args[4] is ignored, so the real name
                // is a single token.
                if (args.length < 5) {
                    sender.sendMessage(msg("messages.new-usage"));
                    return true;
                }

                Player issuer = (Player) sender;
                String targetName = args[1];
                // getOfflinePlayer by name returns an object even for a name that never joined,
                // which is why there is no not-found check here.
                OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

                String realName = args[2];
                String gender = args[3];
                String birthInput = args[4];

                // The birthdate is validated before anything is created. A failed check carries
                // the config key of the error message to show.
                PassportService.BirthdateCheck check = service.validateBirthdate(birthInput);
                if (!check.ok) {
                    // Если возраст слишком маленький — подставим %min%
                    if ("messages.birthdate-too-young".equals(check.errorKey)) {
                        sender.sendMessage(msg(check.errorKey).replace("%min%", String.valueOf(check.minAge)));
                    } else {
                        String fmt = plugin.getConfig().getString("rules.birthdate-format", "DD.MM.YYYY");
                        sender.sendMessage(msg(check.errorKey).replace("%format%", fmt));
                    }
                    return true;
                }

                // The normalised check.birthIso is stored, not the raw text the player typed.
                service.createPassport(issuer, target, realName, gender, check.birthIso);
                sender.sendMessage(msg("messages.passport-created").replace("%player%", targetName));
                return true;
            }

            case "delete": {
                if (!sender.hasPermission("infpassport.delete")) {
                    sender.sendMessage(msg("messages.no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(msg("messages.delete-usage"));
                    return true;
                }

                OfflinePlayer delTarget = Bukkit.getOfflinePlayer(args[1]);
                // Deletion is keyed by UUID. A false result is reported as "passport not found".
                boolean ok = service.deletePassport(delTarget.getUniqueId());
                sender.sendMessage(ok
                        ? msg("messages.passport-deleted").replace("%player%", args[1])
                        : msg("messages.passport-not-found"));
                return true;
            }

            case "edit": {
                if (!sender.hasPermission("infpassport.edit")) {
                    sender.sendMessage(msg("messages.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player)) {
                    sender.sendMessage(msg("messages.player-only"));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(msg("messages.edit-usage"));
                    return true;
                }

                // Edits always target the sender's own passport. The field name is passed through
                // exactly as typed.
                Player player = (Player) sender;
                String field = args[1];

                // The remaining arguments are rejoined with single spaces so a value can contain
                // spaces, e.g. "edit name Ivan Petrov" gives "Ivan Petrov".
                StringBuilder sb = new StringBuilder();
                for (int i = 2; i < args.length; i++) {
                    if (i > 2) sb.append(' ');
                    sb.append(args[i]);
                }
                String value = sb.toString();

                service.editField(player.getUniqueId(), field, value);
                // This confirmation is a fixed string, not a config message, so it has no prefix.
                sender.sendMessage(color("&aИзменено: &e" + field + " &a= &e" + value));
                return true;
            }

            case "show": {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(msg("messages.player-only"));
                    return true;
                }
                Player viewer = (Player) sender;

                // Viewing your own passport needs no permission. Viewing someone else's requires
                // infpassport.show.
                if (args.length == 1) {
                    Optional<Passport> self = service.getPassport(viewer.getUniqueId());
                    if (!self.isPresent()) {
                        viewer.sendMessage(msg("messages.passport-not-found"));
                        return true;
                    }
                    service.openPassport(viewer, self.get());
                    return true;
                }

                if (!sender.hasPermission("infpassport.show")) {
                    sender.sendMessage(msg("messages.no-permission"));
                    return true;
                }

                OfflinePlayer showTarget = Bukkit.getOfflinePlayer(args[1]);
                Optional<Passport> other = service.getPassport(showTarget.getUniqueId());
                if (!other.isPresent()) {
                    sender.sendMessage(msg("messages.passport-not-found"));
                    return true;
                }

                service.openPassport(viewer, other.get());
                return true;
            }

            case "ask": {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(msg("messages.player-only"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(msg("messages.ask-usage"));
                    return true;
                }

                Player requester = (Player) sender;
                // getPlayerExact only finds online players whose full name matches. Offline names
                // are therefore rejected here, unlike the getOfflinePlayer lookups used by the
                // other subcommands.
                Player askTarget = Bukkit.getPlayerExact(args[1]);
                if (askTarget == null) {
                    requester.sendMessage(color("&cИгрок не онлайн."));
                    return true;
                }

                // UUIDs are compared rather than names, so asking yourself is caught whatever case
                // the name is typed in.
                if (askTarget.getUniqueId().equals(requester.getUniqueId())) {
                    requester.sendMessage(color("&cНельзя запросить паспорт у самого себя."));
                    return true;
                }

                askManager.sendAsk(requester, askTarget);
                requester.sendMessage(msg("messages.ask-sent").replace("%player%", askTarget.getName()));
                return true;
            }

            // Both approve and deny are run by the asked player. They act on the single pending
            // request stored for that player.
            case "approve":
            case "deny": {
                // approve/deny — только для игроков
                if (!(sender instanceof Player)) {
                    sender.sendMessage(msg("messages.player-only"));
                    return true;
                }

                Player targetPlayer = (Player) sender;

                if (!askManager.hasRequest(targetPlayer)) {
                    targetPlayer.sendMessage(msg("messages.ask-expired"));
                    return true;
                }

                // Берём кто спрашивал и удаляем запрос
                UUID requesterUuid = askManager.getRequester(targetPlayer);
                // The request is removed before checking whether the requester is online, so it is
                // used up even when that check then fails.
                askManager.remove(targetPlayer);

                // A missing requester UUID is treated the same as an offline requester.
                Player reqPlayer = (requesterUuid == null) ? null : Bukkit.getPlayer(requesterUuid);
                if (reqPlayer == null) {
                    targetPlayer.sendMessage(color("&cЗапросивший игрок не онлайн."));
                    return true;
                }

                // Deny tells both players and opens nothing.
                if (sub.equals("deny")) {
                    targetPlayer.sendMessage(msg("messages.ask-denied"));
                    reqPlayer.sendMessage(msg("messages.ask-denied"));
                    return true;
                }

                // approve => найти паспорт target и открыть reqPlayer
                Optional<Passport> pass = service.getPassport(targetPlayer.getUniqueId());
                if (!pass.isPresent()) {
                    reqPlayer.sendMessage(msg("messages.passport-not-found"));
                    targetPlayer.sendMessage(msg("messages.passport-not-found"));
                    return true;
                }

                targetPlayer.sendMessage(msg("messages.ask-approved"));
                reqPlayer.sendMessage(msg("messages.ask-approved"));
                service.openPassport(reqPlayer, pass.get());
                return true;
            }

            default: {
                sendHelp(sender);
                return true;
            }
        }
    }

    /**
     * show and ask are always listed. Every other line appears only if the sender holds the
     * matching permission.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&6--- &eInfPassport &6---"));
        sender.sendMessage(color("&e/passport show &7- Показать свой паспорт (в книге)."));
        sender.sendMessage(color("&e/passport ask <ник> &7- Попросить игрока показать паспорт."));

        if (sender.hasPermission("infpassport.new")) {
            sender.sendMessage(color("&e/passport new <ник> <имя> <пол> <дата_рождения> &7- Выдать паспорт (DD.MM.YYYY)."));
        }
        if (sender.hasPermission("infpassport.delete")) {
            sender.sendMessage(color("&e/passport delete <ник> &7- Удалить паспорт игрока."));
        }
        if (sender.hasPermission("infpassport.edit")) {
            sender.sendMessage(color("&e/passport edit <gender|marital|name|birthdate> <значение> &7- Изменить поля своего паспорта."));
        }
        if (sender.hasPermission("infpassport.show")) {
            sender.sendMessage(color("&e/passport show <ник> &7- Посмотреть паспорт другого игрока."));
        }
        if (sender.hasPermission("infpassport.reload")) {
            sender.sendMessage(color("&e/passport reload &7- Перезагрузить конфиг (и проверить обновления)."));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning an empty list offers no suggestions at all, including no player names.
        return Collections.emptyList();
    }

    /**
     * The prefix and text are read from the config on every call. A missing path produces a
     * visible "Missing message: <path>" line instead of null, e.g. "messages.ask-usage" if that
     * key is absent.
     */
    private String msg(String path) {
        String prefix = plugin.getConfig().getString("messages.prefix", "&6[InfPassport]&r ");
        String raw = plugin.getConfig().getString(path, "&cMissing message: " + path);
        return color(prefix + raw);
    }

    private String color(String s) {
        // Converts '&' colour codes into Minecraft's formatting codes, e.g. "&a" becomes green.
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
