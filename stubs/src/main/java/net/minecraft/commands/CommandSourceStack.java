/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Who runs a command, where, with which permissions, and where its feedback lines go. */
public class CommandSourceStack {
    /** One feedback line; failure is true for sendFailure. */
    public record Feedback(Component message, boolean failure) {}

    /** The console's operator level (above gamemaster). */
    private static final PermissionSet CONSOLE = new PermissionSet(4);

    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final BlockPos position;
    private final PermissionSet permissions;
    private final Consumer<Feedback> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, BlockPos position,
                              PermissionSet permissions, Consumer<Feedback> output) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.position = position;
        this.permissions = permissions;
        this.output = output;
    }

    /** The player at their block position with their own permissions. */
    public static CommandSourceStack forPlayer(ServerPlayer player, Consumer<Feedback> output) {
        ServerLevel level = player.level();
        return new CommandSourceStack(level.getServer(), level, player, player.blockPosition(), player.permissions(), output);
    }

    /** The server console: overworld origin, no player. */
    public static CommandSourceStack forConsole(MinecraftServer server, Consumer<Feedback> output) {
        return new CommandSourceStack(server, server.overworld(), null, new BlockPos(0, 0, 0), CONSOLE, output);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public BlockPos getBlockPosition() { return position; }
    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** The message is built right away; broadcastToAdmins is ignored (there are no other operators to tell). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(new Feedback(message.get(), false));
    }

    public void sendFailure(Component message) {
        output.accept(new Feedback(message, true));
    }
}
