/*
 * Registers the gamemaster-only antos account commands alongside the merchant commands.
 * resetpassword looks up the account, checks the password, and hands off to
 * AnternetAccountHandler.adminResetPassword. Its callback reports the outcome and, on success,
 * mails the account a notice from the security sender. info reports whether a hint, face ID and
 * forced password change are set, along with the active session count.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailMessage;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.merchant.MerchantCommands;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.security.SecureRandom;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;

public final class AccountCommands {
    /**
     * The alphabet leaves out I, L, O, i, l, o, 0 and 1, giving 54 symbols.
     */
    private static final String TEMPORARY_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final int TEMPORARY_LENGTH = 10;
    /**
     * One SecureRandom instance is shared by every temporary password.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The sender address of administrator reset notices. */
    private static final AntmailAddress SECURITY_SENDER =
            AntmailAddress.ofUsername("anternetsecurity");

    private AccountCommands() {
    }

    /**
     * The permission check on the account node covers both subcommands. Giving only a username
     * generates a temporary password at execution time. Adding a password takes the rest of the
     * line, spaces included, and sets it as a non-temporary password.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        MerchantCommands.register(dispatcher);
        dispatcher.register(Commands.literal("antos")
                .then(Commands.literal("account")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("resetpassword")
                                .then(Commands.argument("username", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(usernames(context.getSource().getServer()), builder))
                                        .executes(context -> reset(context, temporaryPassword(), true))
                                        .then(Commands.argument("password", StringArgumentType.greedyString())
                                                .executes(context -> reset(context, StringArgumentType.getString(context, "password"), false)))))
                        .then(Commands.literal("info")
                                .then(Commands.argument("username", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(usernames(context.getSource().getServer()), builder))
                                        .executes(AccountCommands::info)))));
    }

    /**
     * Returns 1 as soon as the reset is handed off; whether it actually happened is reported later
     * through the callback. Generated passwords also pass validPassword before use.
     */
    private static int reset(final CommandContext<CommandSourceStack> context, final String password, final boolean temporary) {
        final CommandSourceStack source = context.getSource();
        final MinecraftServer server = source.getServer();
        final String username = StringArgumentType.getString(context, "username");
        final ComputerWorkspaceData data = ComputerWorkspaceData.access(server);
        final ComputerWorkspaceData.AccountInfo account = data.accountByUsername(username);
        if (account == null) {
            source.sendFailure(Component.translatable("computer.antos.command.account.not_found", username));
            return 0;
        }
        if (!ComputerWorkspaceData.validPassword(password)) {
            source.sendFailure(Component.translatable("computer.antos.command.account.invalid_password"));
            return 0;
        }
        // A false result only sends a failure message; no notice is mailed in that case.
        AnternetAccountHandler.adminResetPassword(server, account.accountId(), password, temporary, changed -> {
            if (!changed) {
                source.sendFailure(Component.translatable("computer.antos.command.account.reset_failed", account.displayUsername()));
                return;
            }
            // The notice is sent only after a confirmed change.
            notifyAccount(server, account);
            if (temporary) {
                // Shown as a clickable literal that copies the password to the clipboard.
                final Component shown = Component.literal(password).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.CopyToClipboard(password)));
                // The false argument keeps the message from being broadcast to other operators.
                source.sendSuccess(() -> Component.translatable("computer.antos.command.account.reset_temporary", account.displayUsername(), shown), false);
            } else {
                source.sendSuccess(() -> Component.translatable("computer.antos.command.account.reset_set", account.displayUsername()), false);
            }
        });
        return 1;
    }

    /**
     * Looks up the account the same way reset does, then sends one translated line with yes or no
     * for each flag and the session count.
     */
    private static int info(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        final MinecraftServer server = source.getServer();
        final String username = StringArgumentType.getString(context, "username");
        final ComputerWorkspaceData data = ComputerWorkspaceData.access(server);
        final ComputerWorkspaceData.AccountInfo account = data.accountByUsername(username);
        if (account == null) {
            source.sendFailure(Component.translatable("computer.antos.command.account.not_found", username));
            return 0;
        }
        final Component yes = Component.translatable("computer.antos.command.account.yes");
        final Component no = Component.translatable("computer.antos.command.account.no");
        // A hint counts as set only when its string is non-empty.
        final boolean hint = !data.hint(account.accountId()).isEmpty();
        final boolean faceId = data.faceIdPlayer(account.accountId()) != null;
        final boolean mustChange = data.mustChangePassword(account.accountId());
        final int sessions = AnternetAccountHandler.activeSessions(account.accountId());
        source.sendSuccess(() -> Component.translatable("computer.antos.command.account.info", account.displayUsername(),
                hint ? yes : no, faceId ? yes : no, mustChange ? yes : no, sessions), false);
        return 1;
    }

    /** Mails the affected account a reset notice. */
    private static void notifyAccount(final MinecraftServer server, final ComputerWorkspaceData.AccountInfo account) {
        // Addressed by the internal username, greeted by the display name, and timestamped with
        // overworld game time.
        final AntmailMessage message = AntmailMessage.create(SECURITY_SENDER,
                AntmailAddress.ofUsername(account.username()),
                "Your password was reset",
                "Hi " + account.displayUsername() + ",\n\n"
                        + "A server administrator reset the password for your Anternet account. "
                        + "Every device signed in to this account was signed out.\n\n"
                        + "If you asked for this, sign in with the password the administrator gave you. "
                        + "You will be asked to choose a new one.\n\n"
                        + "If you did not ask for this, contact a server administrator.\n\n"
                        + "Anternet Security",
                server.overworld().getGameTime(), List.of());
        message.setPresentation("", "Anternet Security", false, "");
        AntmailServerData.access(server).deliver(server, message);
    }

    /**
     * Sorted internal usernames for tab completion; display names are not offered.
     */
    private static List<String> usernames(final MinecraftServer server) {
        return ComputerWorkspaceData.access(server).accounts().stream()
                .map(ComputerWorkspaceData.AccountInfo::username)
                .sorted()
                .toList();
    }

    /**
     * Draws 10 characters uniformly from the alphabet, which gives 54^10 possible passwords.
     */
    private static String temporaryPassword() {
        final StringBuilder password = new StringBuilder(TEMPORARY_LENGTH);
        for (int index = 0; index < TEMPORARY_LENGTH; index++) {
            password.append(TEMPORARY_ALPHABET.charAt(RANDOM.nextInt(TEMPORARY_ALPHABET.length())));
        }
        return password.toString();
    }
}
