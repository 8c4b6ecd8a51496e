/*
 * Keeps a per-workspace notification history on the client and turns server notification messages
 * into history entries, toasts or action-bar text, and sounds. history() reloads the stored
 * history whenever the workspace key changes. Entries recorded while the key is
 * "workspace:unbound" wait in UNBOUND until a bound workspace loads. update splits the payload and
 * dispatches to mail or task, which record, show and play according to user preferences. Changes
 * made through record, markRead, markAllRead and clearHistory are saved at once.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.config.NotificationHistory;
import com.eltelio.antos.content.guide.TaskMarkup;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.eltelio.antos.content.network.ComputerAccessResultPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class ComputerNotificationClientState {
    /**
     * Key of the loaded history; the empty string forces a reload on the next history() call.
     */
    private static String workspace = "";
    private static NotificationHistory history = new NotificationHistory();
    /**
     * Entries received before a workspace is bound, capped at the 100 most recent.
     */
    private static final List<NotificationHistory.Entry> UNBOUND = new ArrayList<>();

    private ComputerNotificationClientState() {}

    /**
     * Switching to a workspace other than unbound appends the buffered entries in arrival order
     * and saves them. The buffer is then cleared so those entries land in only one workspace.
     */
    public static NotificationHistory history() {
        var current = ComputerWorkspaceClientKey.of();
        if (!current.equals(workspace)) {
            workspace = current;
            history = NotificationHistory.decode(AntOSSettings.notificationHistory(current));
            if (!current.equals("workspace:unbound") && !UNBOUND.isEmpty()) {
                for (var entry : UNBOUND) {
                    history.add(entry.kind(), entry.title(), entry.message(), entry.receivedAt(), entry.source(),
                            entry.iconItem(), entry.iconEntity());
                }
                UNBOUND.clear();
                saveHistory();
            }
        }
        return history;
    }

    public static long unreadCount() {
        return history().unreadCount();
    }

    private static void saveHistory() {
        AntOSSettings.setNotificationHistory(workspace, history.encode());
    }

    public static void record(String kind, Component title, Component message) {
        record(kind, title, message, "", "", "");
    }

    public static void record(String kind, Component title, Component message,
            String source, String iconItem, String iconEntity) {
        // While unbound, entries are buffered as Entry records instead of going through
        // history().add, and nothing is saved.
        if (ComputerWorkspaceClientKey.of().equals("workspace:unbound")) {
            UNBOUND.add(new NotificationHistory.Entry("", kind, title.getString(), message.getString(),
                    System.currentTimeMillis(), false, source, iconItem, iconEntity));
            while (UNBOUND.size() > 100) UNBOUND.remove(0);
            return;
        }
        history().add(kind, title.getString(), message.getString(), System.currentTimeMillis(), source,
                iconItem, iconEntity);
        saveHistory();
    }

    public static void markRead(String id) {
        history().markRead(id);
        saveHistory();
    }

    public static void markAllRead() {
        history().markAllRead();
        saveHistory();
    }

    public static void clearHistory() {
        history().clear();
        saveHistory();
    }

    /**
     * Forgets the buffer and the loaded history without saving, so the next history() call reloads
     * from settings.
     */
    public static void clearConnection() {
        UNBOUND.clear();
        workspace = "";
        history = new NotificationHistory();
    }

    /**
     * After the marker field comes the kind. Mail then carries sender, corrupted flag, sound,
     * avatar item and avatar entity; a task carries title key, description key, sound, icon item
     * and icon entity. The last two are optional and default to empty. The -1 limit keeps trailing
     * empty fields. Example: [marker, "task", t, d, s] calls task(t, d, s, "", "").
     */
    public static void update(ComputerAccessResultPayload result) {
        if (!result.data().startsWith(ComputerAccessHandler.NOTIFICATION_MARKER)) return;
        var fields = result.data().split(ComputerAccessHandler.NOTIFICATION_SEPARATOR, -1);
        if (fields.length < 2) return;
        if (fields[1].equals("mail") && fields.length >= 5) {
            mail(fields[2], Boolean.parseBoolean(fields[3]), fields[4], field(fields, 5), field(fields, 6));
        } else if (fields[1].equals("task") && fields.length >= 5) {
            task(fields[2], fields[3], fields[4], field(fields, 5), field(fields, 6));
        }
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    public static void mail(String sender, boolean corrupted, String sound, String avatarItem, String avatarEntity) {
        var preferences = AntOSSettings.preferences();
        Component name = corrupted
                ? Component.literal("????????").withStyle(ChatFormatting.OBFUSCATED, ChatFormatting.DARK_RED)
                : Component.literal(sender);
        var title = Component.translatable("computer.antos.notify.mail_title");
        var message = Component.translatable("antmail.antos.notification", name);
        record("mail", title, message, corrupted ? "" : sender, corrupted ? "" : avatarItem,
                corrupted ? "" : avatarEntity);
        show(preferences.mailAlerts, title, message);
        // The sound plays only with quiet mode off, the mail sound on, and mail alerts not set to
        // off.
        if (!preferences.quietNotifications && preferences.mailSound && !preferences.mailAlerts.equals("off")) {
            play(sound, corrupted ? 0.5F : 1.4F);
        }
    }

    public static void task(String titleKey, String descriptionKey, String sound, String iconItem, String iconEntity) {
        var preferences = AntOSSettings.preferences();
        var title = Component.translatable("computer.antos.notify.task_title");
        // The title and description keys are translated and stripped of task markup before being
        // inserted as plain text.
        var message = Component.translatable("antos.tasks.objective_complete", plain(titleKey), plain(descriptionKey));
        record("task", title, message, "", iconItem, iconEntity);
        show(preferences.taskAlerts, title, message);
        if (!preferences.quietNotifications && preferences.taskSound && !preferences.taskAlerts.equals("off")) {
            play(sound, 1.4F);
        }
    }

    /**
     * Previews an alert with the note-block chime without recording it in history; any kind other
     * than "task" previews mail.
     */
    public static void test(String kind) {
        var sound = SoundEvents.NOTE_BLOCK_CHIME.value().location().toString();
        if (kind.equals("task")) {
            var preferences = AntOSSettings.preferences();
            show(preferences.taskAlerts, Component.translatable("computer.antos.notify.task_title"),
                    Component.translatable("computer.antos.notify.test_task"));
            if (!preferences.quietNotifications && preferences.taskSound && !preferences.taskAlerts.equals("off"))
                play(sound, 1.4F);
        } else {
            var preferences = AntOSSettings.preferences();
            show(preferences.mailAlerts, Component.translatable("computer.antos.notify.mail_title"),
                    Component.translatable("computer.antos.notify.test_mail"));
            if (!preferences.quietNotifications && preferences.mailSound && !preferences.mailAlerts.equals("off"))
                play(sound, 1.4F);
        }
    }

    private static Component plain(String key) {
        return Component.literal(TaskMarkup.strip(Component.translatable(key).getString()));
    }

    /**
     * The style "toast", "actionbar" or "both" chooses where the alert appears; any other value
     * shows nothing.
     */
    private static void show(String style, Component title, Component message) {
        if (AntOSSettings.preferences().quietNotifications) return;
        var minecraft = Minecraft.getInstance();
        if (style.equals("toast") || style.equals("both"))
            minecraft.gui.toastManager().addToast(new AntOSToast(title, message));
        if ((style.equals("actionbar") || style.equals("both")) && minecraft.gui != null)
            minecraft.gui.hud.setOverlayMessage(message, false);
    }

    private static void play(String sound, float pitch) {
        // Blank or unparsable ids play nothing. Ids missing from the sound registry play through a
        // variable-range event created on the spot, always at volume 0.6.
        var id = sound == null || sound.isBlank() ? null : Identifier.tryParse(sound);
        if (id == null) return;
        var event = BuiltInRegistries.SOUND_EVENT.getOptional(id)
                .orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, 0.6F));
    }
}
