/*
 * The gamemaster-only MERCHANT admin commands under /antos merchant: report prints the store's
 * counts and recovery state; discard drops a player's interrupted trades (given an online player's
 * name or any player UUID); resume runs an online player's recovery now; return sends a listing's
 * unsold stock back to its owner and closes it. Failures are reported by their error code.
 */
package com.eltelio.antos.content.merchant;

import com.eltelio.antos.AntOS;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Builds one literal tree per admin action and sends every handler through run, which turns an
 * IllegalArgumentException's message into the failure code shown as "MERCHANT: <code>" and an
 * IOException into a logged storage_error. Player arguments are resolved by online, which matches
 * a connected player by name or UUID; discard can still fall back to a typed UUID for someone
 * offline, while resume needs the player connected. Handlers return a positive result on success
 * and run returns 0 on any failure.
 */
public final class MerchantCommands {
    /**
     * Offers only the names of players connected when tab completion runs; UUIDs for discard must
     * be typed in full.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (context, builder) -> SharedSuggestionProvider.suggest(
            context.getSource().getServer().getPlayerList().getPlayers().stream().map(player -> player.getGameProfile().name()).toList(), builder);

    private MerchantCommands() {
    }

    /**
     * The requirement sits on the "merchant" node, since other parts register the same "antos"
     * root and a merged root keeps only the first requirement.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("antos")
                .then(Commands.literal("merchant")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("report").executes(context -> run(context, MerchantCommands::report)))
                        .then(Commands.literal("discard")
                                .then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                                        .executes(context -> run(context, MerchantCommands::discard))))
                        .then(Commands.literal("resume")
                                .then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                                        .executes(context -> run(context, MerchantCommands::resume))))
                        .then(Commands.literal("return")
                                .then(Commands.argument("listing", StringArgumentType.word())
                                        .executes(context -> run(context, MerchantCommands::returnListing))))));
    }

    /**
     * Brigadier's own command interface cannot throw a checked IOException, so the handlers use
     * this one and run catches what they throw.
     */
    private interface Action {
        int run(CommandContext<CommandSourceStack> context) throws IOException;
    }

    private static int run(CommandContext<CommandSourceStack> context, Action action) {
        try {
            return action.run(context);
        } catch (IllegalArgumentException exception) {
            // The exception message is the error code itself, so "unknown_player" is shown as
            // "MERCHANT: unknown_player".
            context.getSource().sendFailure(Component.literal("MERCHANT: " + exception.getMessage()));
        } catch (IOException exception) {
            AntOS.LOGGER.error("MERCHANT admin command failed", exception);
            // The operator sees only the code, while the stack trace goes to the server log.
            context.getSource().sendFailure(Component.literal("MERCHANT: storage_error"));
        }
        // Reached only after a caught failure; 0 tells the dispatcher the command did not succeed.
        return 0;
    }

    private static int report(CommandContext<CommandSourceStack> context) throws IOException {
        String report = MerchantService.report(context.getSource().getServer());
        // The false argument keeps the report from being broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.literal(report), false);
        return 1;
    }

    private static int discard(CommandContext<CommandSourceStack> context) throws IOException {
        String name = StringArgumentType.getString(context, "player");
        MinecraftServer server = context.getSource().getServer();
        ServerPlayer player = online(server, name);
        UUID id;
        try {
            // A connected player's name wins; otherwise the text must be a UUID. UUID.fromString
            // throws on text like "Steve", which is rethrown as unknown_player.
            id = player != null ? player.getUUID() : UUID.fromString(name);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown_player");
        }
        int discarded = MerchantService.discardRecovery(server, id);
        context.getSource().sendSuccess(() -> Component.literal("MERCHANT: discarded " + discarded + " recovery entries of " + id), false);
        // The number of discarded entries becomes the command result, so a player with nothing to
        // discard yields 0.
        return discarded;
    }

    private static int resume(CommandContext<CommandSourceStack> context) throws IOException {
        ServerPlayer player = online(context.getSource().getServer(), StringArgumentType.getString(context, "player"));
        // Recovery runs against the live player, so an offline name or UUID is refused here.
        if (player == null) throw new IllegalArgumentException("unknown_player");
        MerchantService.resume(player);
        context.getSource().sendSuccess(() -> Component.literal("MERCHANT: recovery settled for " + player.getGameProfile().name()), false);
        return 1;
    }

    private static int returnListing(CommandContext<CommandSourceStack> context) throws IOException {
        String id = StringArgumentType.getString(context, "listing");
        MerchantService.returnListing(context.getSource().getServer(), id);
        context.getSource().sendSuccess(() -> Component.literal("MERCHANT: listing " + id + " returned to its owner"), false);
        return 1;
    }

    /**
     * The online player with this name (any case) or UUID, or null.
     */
    private static ServerPlayer online(MinecraftServer server, String name) {
        // Returns the first player whose name or UUID text matches, ignoring case in both.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getGameProfile().name().equalsIgnoreCase(name) || player.getUUID().toString().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
}
