/*
 * The server side of the Antmail channel. handle answers each AntmailAnternetPayload (actions of
 * AntmailNetworking) with one AntmailAnternetResultPayload: a status, the signed-in address, the
 * message id concerned, a detail code and the data, an AntmailWire-encoded tag. Antmail must be
 * enabled in the server settings ("unconfigured" otherwise), the player needs an Anternet session
 * ("unauthorized") and stays within a request budget, where sending costs more ("rate_limited").
 * Mailbox replies carry {Messages: [listing rows], Profiles: {address: profile}} with the user's
 * own profile (its account's display username and no avatar until one is saved) and the saved
 * profiles of the senders; a read reply carries {Message, Profiles} with the whole message.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailMailbox;
import com.eltelio.antos.content.antmail.AntmailMessage;
import com.eltelio.antos.content.antmail.AntmailProfile;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.antmail.AntmailWire;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.computer.paint.AntPaintFile;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;

import java.util.Base64;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Every member is static, so the limiter budgets and the result sender are shared by all players'
 * requests.
 */
public final class AntmailServerHandler {
    /**
     * Each reply carries one of these two status values; every error reply goes out with
     * STATUS_ERROR, no data and version 0.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    private static final int MAX_DISPLAY_NAME = 32;
    private static final int MAX_ITEM_ID = 64;
    private static final int MAX_SUBJECT = 64;
    private static final int MAX_BODY = 2000;
    /**
     * The limit applies to the AntmailWire-encoded string, not the tag, so a large mailbox or
     * message answers result_too_large instead of its data.
     */
    private static final int MAX_DATA = 65536;
    /**
     * With the burst of 32, a player can send four messages in a row (4 × 8 = 32) before waiting
     * for the refill.
     */
    private static final int SEND_COST = 8;

    /** A burst of 32 requests, then 4 a second; a send costs 8. */
    private static final ComputerRequestLimiter LIMITER = new ComputerRequestLimiter(32, 4);
    /**
     * Until setResultSender installs a real sender, this no-op drops every reply.
     */
    private static BiConsumer<ServerPlayer, AntmailAnternetResultPayload> resultSender = (player, payload) -> {
    };

    private AntmailServerHandler() {
    }

    /**
     * A null value restores the no-op, so reply can call resultSender without a null check.
     */
    public static void setResultSender(BiConsumer<ServerPlayer, AntmailAnternetResultPayload> value) {
        resultSender = value == null ? (player, payload) -> {
        } : value;
    }

    /**
     * The checks run in a fixed order: settings, then session, then budget. A disabled app or a
     * signed-out player therefore costs no budget and gets a reply with an empty address.
     */
    public static void handle(ServerPlayer player, AntmailAnternetPayload payload) {
        if (!AntOSSettings.appEnabled("ANTMAIL")) {
            reply(player, STATUS_ERROR, "", "", "unconfigured", "", 0L);
            return;
        }
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        if (account == null) {
            reply(player, STATUS_ERROR, "", "", "unauthorized", "", 0L);
            return;
        }
        AntmailAddress address = AntmailAddress.ofUsername(account.username());
        // Only SEND is charged SEND_COST; every other action, unknown ones included, costs 1
        // token.
        if (!LIMITER.tryAcquire(player.getUUID(), payload.action() == AntmailNetworking.SEND ? SEND_COST : 1)) {
            error(player, address, "", "rate_limited");
            return;
        }
        MinecraftServer server = player.level().getServer();
        AntmailServerData mail = AntmailServerData.access(server);
        switch (payload.action()) {
            case AntmailNetworking.REQUEST_STATE -> state(player, mail, account, address, "", "state");
            case AntmailNetworking.UPDATE_PROFILE -> {
                // Both fields are stripped before the checks, so a name of only spaces is empty
                // and refused, and the 32-character cap counts the stripped name.
                String name = payload.first().strip();
                String item = payload.second().strip();
                if (name.isEmpty() || name.length() > MAX_DISPLAY_NAME || name.chars().anyMatch(Character::isISOControl)) {
                    error(player, address, "", "invalid_display_name");
                    return;
                }
                // An empty item means no avatar. An item longer than 64 characters is never parsed
                // and so is refused below as an invalid item id.
                Identifier itemId = item.isEmpty() || item.length() > MAX_ITEM_ID ? null : Identifier.tryParse(item);
                // The id must name a registered item other than air; for example, "minecraft:air"
                // and an unregistered id both give invalid_item_id.
                if (!item.isEmpty() && (itemId == null
                        || BuiltInRegistries.ITEM.getOptional(itemId).filter(value -> value != Items.AIR).isEmpty())) {
                    error(player, address, "", "invalid_item_id");
                    return;
                }
                // The new profile replaces any earlier one. The reply is the full mailbox state,
                // whose Profiles entry already shows the user's new profile.
                mail.setProfile(address, new AntmailProfile(name, itemId == null ? "" : itemId.toString()));
                state(player, mail, account, address, "", "profile_saved");
            }
            case AntmailNetworking.READ_MESSAGE -> {
                AntmailMessage message = mail.read(address, payload.first());
                if (message == null) {
                    error(player, address, payload.first(), "not_found");
                    return;
                }
                CompoundTag tag = new CompoundTag();
                // toTag(true) gives the whole message, where mailbox rows in state use
                // toTag(false).
                tag.put("Message", message.toTag(true));
                tag.put("Profiles", profiles(mail, account, address, List.of(message)));
                send(player, address, message.id(), "message", tag, mail.mailbox(address).version());
            }
            case AntmailNetworking.SEND -> send(player, server, mail, account, address, payload);
            case AntmailNetworking.DELETE_MESSAGE -> {
                // delete returns false when nothing was removed. On success, the full state reply
                // echoes the deleted id so the client can match it.
                if (!mail.delete(address, payload.first())) error(player, address, payload.first(), "not_found");
                else state(player, mail, account, address, payload.first(), "deleted");
            }
            // An unknown action has already been charged one token before it is refused here.
            default -> error(player, address, "", "unknown_action");
        }
    }

    /** Forgets the player's request budget. */
    public static void playerLeft(ServerPlayer player) {
        LIMITER.forget(player.getUUID());
    }

    /** first: the recipient's username, second: the subject, third: the body, fourth: a Base64 .antpaint drawing or "". */
    private static void send(ServerPlayer player, MinecraftServer server, AntmailServerData mail,
            ComputerWorkspaceData.AccountInfo account, AntmailAddress address, AntmailAnternetPayload payload) {
        String to = payload.first().strip();
        // The recipient must be a well-formed username and must belong to an existing account; a
        // well-formed name with no account still answers invalid_address.
        if (!AntmailAddress.isValidUsername(to) || ComputerWorkspaceData.access(server).accountByUsername(to) == null) {
            error(player, address, "", "invalid_address");
            return;
        }
        String subject = payload.second().strip();
        if (subject.isEmpty() || subject.length() > MAX_SUBJECT || subject.chars().anyMatch(Character::isISOControl)) {
            error(player, address, "", "invalid_subject");
            return;
        }
        // The body is not stripped and may be empty. Of the control characters, only newline and
        // tab are allowed.
        String body = payload.third();
        if (body.length() > MAX_BODY || body.chars().anyMatch(c -> Character.isISOControl(c) && c != '\n' && c != '\t')) {
            error(player, address, "", "invalid_body");
            return;
        }
        List<AntPaintFile> drawings;
        // A malformed Base64 string throws IllegalArgumentException, which the catch turns into
        // invalid_attachment. An empty fourth field means no drawing.
        try {
            drawings = payload.fourth().isEmpty() ? List.of()
                    : List.of(AntPaintFileCodec.decode(Base64.getDecoder().decode(payload.fourth())));
        } catch (IllegalArgumentException exception) {
            error(player, address, "", "invalid_attachment");
            return;
        }
        // The overworld's game time becomes the message timestamp.
        AntmailMessage message = AntmailMessage.create(address, AntmailAddress.ofUsername(to), subject, body,
                server.overworld().getGameTime(), drawings);
        AntmailProfile profile = mail.profile(address);
        // The sender's current display name and avatar are stamped onto the message at send time.
        // Without a saved profile, the account's display username and no avatar are used, the same
        // fallback that profiles uses.
        message.setPresentation("", profile == null ? account.displayUsername() : profile.displayName(), false,
                profile == null ? "" : profile.avatarItem());
        mail.deliver(server, message);
        // The sent reply carries no data, only the new message id and the sender's own mailbox
        // version.
        reply(player, STATUS_OK, address.username(), message.id(), "sent", "", mail.mailbox(address).version());
    }

    /**
     * messageId is echoed in the reply so the client can match it, for example the id of a deleted
     * message; plain state requests pass "".
     */
    private static void state(ServerPlayer player, AntmailServerData mail, ComputerWorkspaceData.AccountInfo account,
            AntmailAddress address, String messageId, String detail) {
        AntmailMailbox mailbox = mail.mailbox(address);
        ListTag rows = new ListTag();
        mailbox.messages().forEach(message -> rows.add(message.toTag(false)));
        CompoundTag tag = new CompoundTag();
        tag.put("Messages", rows);
        tag.put("Profiles", profiles(mail, account, address, mailbox.messages()));
        send(player, address, messageId, detail, tag, mailbox.version());
    }

    /**
     * Senders without a saved profile get no entry. The user's own entry is put last, so it
     * replaces any sender entry under the same username.
     */
    private static CompoundTag profiles(AntmailServerData mail, ComputerWorkspaceData.AccountInfo account,
            AntmailAddress address, List<AntmailMessage> messages) {
        CompoundTag profiles = new CompoundTag();
        for (AntmailMessage message : messages) {
            // The contains check skips the lookup for a sender who already has an entry.
            AntmailProfile profile = profiles.contains(message.sender().username()) ? null : mail.profile(message.sender());
            if (profile != null) profiles.put(message.sender().username(), profile.toTag());
        }
        AntmailProfile own = mail.profile(address);
        profiles.put(address.username(), (own == null ? new AntmailProfile(account.displayUsername(), "") : own).toTag());
        return profiles;
    }

    private static void send(ServerPlayer player, AntmailAddress address, String messageId, String detail,
            CompoundTag tag, long version) {
        String data = AntmailWire.encodeTag(tag);
        // An oversized result becomes an error that keeps the message id but drops the data and
        // the version.
        if (data.length() > MAX_DATA) error(player, address, messageId, "result_too_large");
        else reply(player, STATUS_OK, address.username(), messageId, detail, data, version);
    }

    private static void error(ServerPlayer player, AntmailAddress address, String messageId, String detail) {
        reply(player, STATUS_ERROR, address.username(), messageId, detail, "", 0L);
    }

    private static void reply(ServerPlayer player, int status, String address, String messageId, String detail,
            String data, long version) {
        // A message id over 256 characters is replaced by "", so an oversized id from the client
        // is never echoed back.
        resultSender.accept(player, new AntmailAnternetResultPayload(status, address,
                messageId.length() > 256 ? "" : messageId, detail, data, version));
    }
}
