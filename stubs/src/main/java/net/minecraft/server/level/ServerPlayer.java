/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

/** A connected player on the server. Messages sent to them are kept until the runner takes them. */
public class ServerPlayer extends Player {
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();
    public ServerGamePacketListenerImpl connection;
    private final ServerLevel level;
    private final GameProfile profile;
    private final List<Message> messages = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;

    /** A chat line, or the text shown above the hotbar when overlay is true. */
    public record Message(Component text, boolean overlay) {
    }

    public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.level = level;
        this.profile = profile;
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ServerLevel level() {
        return level;
    }

    public NameAndId nameAndId() {
        return new NameAndId(profile.id(), profile.name());
    }

    /** Gamemaster for operators, else nothing beyond what everyone may do. */
    public PermissionSet permissions() {
        return level.getServer().getPlayerList().isOp(nameAndId()) ? PermissionSet.GAMEMASTER : PermissionSet.NONE;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameMode.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode == GameMode.SPECTATOR;
    }

    /** The stand-in has one level, so a player never travels between dimensions. */
    public boolean isChangingDimension() {
        return false;
    }

    public void sendSystemMessage(Component message) {
        messages.add(new Message(message, false));
    }

    public void sendOverlayMessage(Component message) {
        messages.add(new Message(message, true));
    }

    /** The messages received since the last call, oldest first. */
    public List<Message> takeMessages() {
        List<Message> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }
}
