/*
 * The Antmail window: the inbox (the latest mailbox listing, newest first), a message read with
 * its drawings, a mail being written, and the profile others see (display name and avatar item).
 * The listing is asked for whenever the window appears and after each change. A mail's drawing
 * comes from Paint: while the mail takes Paint's drawing (state.pickingAttachment), the drawing
 * Paint last opened or saved (state.paintPath) is read from the workspace and attached, and read
 * again whenever Paint opens or saves another; with no drawing in Paint yet, Paint opens to make
 * one. Replies are told apart by identity and the message being read by its id. A subject or
 * paragraph that is a known translation key (a system mail's) shows translated with its values, and
 * a merchant receipt's link line opens the MERCHANT window on its deliveries.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.antmail.AntmailProfile;
import com.eltelio.antos.content.antmail.AntmailWire;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.AntmailClientState;
import com.eltelio.antos.content.client.ComputerFileSystemClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.paint.AntPaintCanvas;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;
import com.eltelio.antos.content.network.AntmailNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

final class AntmailApp extends ComputerApp {
    private static final int ROW = 22;
    /** The lengths the server takes: recipient, subject and body; display name and avatar item. */
    private static final int[] MAIL_LIMITS = {32, 64, 2000};
    private static final int[] PROFILE_LIMITS = {32, 64};
    private static final String[] RESUME_MAIL = {"to", "subject", "body"};
    /** System mails (merchant receipts) put each value after this mark and end with the link line. */
    private static final String RECEIPT_SEPARATOR = "\u001f", DELIVERIES_LINK = "merchant://deliveries";

    /** The link to Paint a mail's drawing comes through; Paint and logout write it too. */
    static final class State {
        /** The drawing Paint last opened or saved, "" before any. */
        String paintPath = "";
        /** The drawing attached to the mail being written, or null. */
        Attachment paintAttachment;
        /** The drawing whose contents were asked for, "" when none is on its way. */
        String paintLoadPendingPath = "";
        /** The mail being written takes Paint's drawing. */
        boolean pickingAttachment;
    }

    /** A drawing read from its file: the path, the Base64 .antpaint text sent with the mail and its pixels. */
    record Attachment(String path, String data, AntPaintCanvas canvas) {}

    final State state = new State();
    private final AppKit kit = new AppKit(this);
    /** inbox, read, compose or profile. */
    private String view = "inbox";
    /** The mail being written (recipient, subject, body) and the profile being edited (name, avatar item). */
    private final String[] mail = {"", "", ""};
    private final String[] profile = {"", ""};
    /** The edited field of mail or profile. */
    private int focus;
    private String reading = "";
    /** The message being read once it has arrived. */
    private CompoundTag message;
    private AntmailAnternetResultPayload seen = AntmailClientState.get();
    private AntmailAnternetResultPayload listed;
    private List<CompoundTag> rows = List.of();
    private String status = "";
    private int statusColor = Ui.TEXT_MUTED, scroll, maximumScroll, loadSerial;
    private boolean wasOpen;

    @Override
    void tick() {
        boolean open = screen.session.windows.stream().anyMatch(w -> w.type.equals("ANTMAIL"));
        if (open && !wasOpen) AntmailNetworking.requestState();
        wasOpen = open;
        takeReply();
        loadAttachment();
    }

    private void takeReply() {
        AntmailAnternetResultPayload reply = AntmailClientState.get();
        if (reply == null || reply == seen) return;
        seen = reply;
        if (reply.status() != 0) {
            status(detail(reply.detail()), Ui.ERROR);
            AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
            return;
        }
        switch (reply.detail()) {
            case "message" -> {
                if (!reply.messageId().equals(reading)) return;
                CompoundTag tag = decode(reply.data());
                message = tag == null ? new CompoundTag() : tag.getCompoundOrEmpty("Message");
                // The listing shows the message read from now on.
                AntmailNetworking.requestState();
            }
            case "sent" -> {
                mail[0] = mail[1] = mail[2] = "";
                dropAttachment();
                show("inbox");
                status(detail("sent"), Ui.ACCENT);
                AntmailNetworking.requestState();
            }
            case "profile_saved" -> status(detail(reply.detail()), Ui.ACCENT);
            default -> { }
        }
    }

    /** Reads Paint's drawing for the mail being written, once per drawing Paint opens or saves. */
    private void loadAttachment() {
        if (!state.pickingAttachment) return;
        if (!state.paintLoadPendingPath.isEmpty()) {
            ComputerFileSystemClientState.State files = ComputerFileSystemClientState.get();
            if (files.openSerial() == loadSerial || !files.openedPath().equals(state.paintLoadPendingPath)) return;
            AntPaintCanvas canvas = canvas(files.openedContents());
            if (canvas == null) {
                dropAttachment();
                status(tr("attach_failed"), Ui.ERROR);
                return;
            }
            state.paintAttachment = new Attachment(state.paintLoadPendingPath, files.openedContents(), canvas);
            state.paintLoadPendingPath = "";
            status("", Ui.TEXT_MUTED);
            return;
        }
        if (state.paintPath.isEmpty() || state.paintAttachment != null && state.paintAttachment.path().equals(state.paintPath)) return;
        state.paintAttachment = null;
        state.paintLoadPendingPath = state.paintPath;
        loadSerial = ComputerFileSystemClientState.get().openSerial();
        ComputerNetworking.openFile(state.paintPath);
    }

    private void dropAttachment() {
        state.pickingAttachment = false;
        state.paintAttachment = null;
        state.paintLoadPendingPath = "";
    }

    private void attach() {
        if (state.pickingAttachment) {
            dropAttachment();
            return;
        }
        state.pickingAttachment = true;
        if (state.paintPath.isEmpty()) {
            status(tr("attach_waiting"), Ui.TEXT_MUTED);
            screen.open("PAINT");
        }
    }

    private void send() {
        if (state.pickingAttachment && state.paintAttachment == null) {
            status(tr("attach_waiting"), Ui.ERROR);
            return;
        }
        AntmailNetworking.sendMail(mail[0].strip(), mail[1].strip(), mail[2], state.paintAttachment == null ? "" : state.paintAttachment.data());
        status(tr("sending"), Ui.TEXT_MUTED);
    }

    private void saveProfile() {
        AntmailNetworking.updateProfile(profile[0].strip(), profile[1].strip());
        status(tr("saving"), Ui.TEXT_MUTED);
    }

    /** A merchant receipt's link: the MERCHANT window on its deliveries. */
    private void openDeliveries() {
        screen.open("MERCHANT");
        screen.session.merchant.openDeliveries();
    }

    private void open(String id) {
        show("read");
        reading = id;
        message = null;
        AntmailNetworking.readMessage(id);
    }

    private void show(String next) {
        if (next.equals("profile") && !view.equals("profile")) {
            AntmailAnternetResultPayload box = AntmailClientState.getMailbox();
            AntmailProfile own = box == null ? null : AntmailClientState.getProfile(box.address());
            profile[0] = own == null ? "" : own.displayName();
            profile[1] = own == null ? "" : own.avatarItem();
        }
        view = next;
        focus = 0;
        scroll = 0;
    }

    @Override
    void render(ThemedGraphics g, int x, int y, int width, int height) {
        kit.begin();
        kit.clip(x, y, width, height);
        int bx = x + 4;
        for (String tab : new String[] {"inbox", "compose", "profile"}) {
            boolean active = view.equals(tab) || tab.equals("inbox") && view.equals("read");
            kit.button(g, bx, y + 3, 58, 16, tr(tab), active, true, () -> show(tab));
            bx += 62;
        }
        kit.button(g, bx, y + 3, 58, 16, tr("refresh"), false, true, AntmailNetworking::requestState);
        int top = y + 24, h = height - 38;
        switch (view) {
            case "read" -> renderMessage(g, x, top, width, h);
            case "compose" -> renderCompose(g, x, top, width, h);
            case "profile" -> {
                field(g, 0, tr("display_name"), x + 6, top, width - 140, "");
                field(g, 1, tr("avatar_item"), x + 6, top + 20, width - 140, "minecraft:apple");
                ProfileAvatar.draw(this, g, profile[0], profile[1].strip(), "", x + width - 44, top, 36);
                kit.button(g, x + 86, top + 42, 70, 16, tr("save"), true, !profile[0].isBlank(), this::saveProfile);
                screen.wrap(g, tr("profile_hint"), x + 86, top + 64, width - 140, Ui.TEXT_MUTED);
            }
            default -> renderInbox(g, x, top, width, h);
        }
        g.drawString(font, screen.trimToWidth(status, width - 12), x + 6, y + height - 11, statusColor, false);
    }

    private void renderInbox(ThemedGraphics g, int x, int y, int width, int height) {
        List<CompoundTag> inbox = mailbox();
        if (inbox.isEmpty()) {
            screen.wrap(g, tr(AntmailClientState.getMailbox() == null ? "loading" : "empty"), x + 6, y + 4, width - 12, Ui.TEXT_MUTED);
            return;
        }
        clipScroll(g, x, y, width, height);
        try {
            for (int i = 0; i < inbox.size(); i++) {
                int ry = y + i * ROW - scroll;
                if (ry + ROW < y || ry > y + height) continue;
                CompoundTag row = inbox.get(i);
                String id = row.getStringOr("Id", "");
                boolean unread = !row.getBooleanOr("Read", false);
                g.fill(x + 2, ry, x + width - 8, ry + ROW - 2, kit.hovered(x + 2, ry, width - 10, ROW - 2) ? Ui.HOVER : Ui.PANEL);
                avatar(g, row, x + 4, ry + 1, 18);
                int color = unread ? Ui.TEXT_STRONG : Ui.TEXT_MUTED;
                g.drawString(font, screen.trimToWidth((unread ? "* " : "") + sender(row), 90), x + 26, ry + 6, color, false);
                String line = text(row.getStringOr("Subject", "")) + (row.getBooleanOr("Drawing", false) ? "  [" + tr("drawing") + "]" : "");
                g.drawString(font, screen.trimToWidth(line, width - 134), x + 122, ry + 6, color, false);
                kit.hit(x + 2, ry, width - 10, ROW - 2, () -> AntOSUiSounds.action(() -> open(id)));
            }
        } finally {
            endScroll(g, x, y, width, height, inbox.size() * ROW);
        }
    }

    private void renderMessage(ThemedGraphics g, int x, int y, int width, int height) {
        if (message == null) {
            g.drawString(font, tr("loading"), x + 6, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        avatar(g, message, x + 6, y, 20);
        g.drawString(font, screen.trimToWidth(sender(message), width - 40), x + 30, y + 1, Ui.TEXT_STRONG, false);
        g.drawString(font, screen.trimToWidth(tr("to_user", message.getStringOr("To", "")), width - 40), x + 30, y + 11, Ui.TEXT_MUTED, false);
        int top = y + 24, h = height - 24, cy = top + 2 - scroll;
        clipScroll(g, x, top, width, h);
        try {
            cy = screen.wrap(g, text(message.getStringOr("Subject", "")), x + 6, cy, width - 18, Ui.ACCENT) + 4;
            for (String paragraph : message.getStringOr("Body", "").split("\n", -1)) {
                boolean link = paragraph.equals(DELIVERIES_LINK);
                if (link) kit.hit(x + 6, cy, font.width(paragraph), 9, this::openDeliveries);
                cy = paragraph.isEmpty() ? cy + 11 : screen.wrap(g, text(paragraph), x + 6, cy, width - 18, link ? Ui.ACCENT : Ui.TEXT);
            }
            ListTag drawings = message.getListOrEmpty("Attachments");
            for (int i = 0; i < drawings.size(); i++) {
                AntPaintCanvas canvas = canvas(drawings.getStringOr(i, ""));
                if (canvas == null) continue;
                drawCanvas(g, canvas, x + 6, cy + 6, 3);
                cy += 84;
            }
        } finally {
            endScroll(g, x, top, width, h, cy + scroll - top + 4);
        }
    }

    private void renderCompose(ThemedGraphics g, int x, int y, int width, int height) {
        field(g, 0, tr("to"), x + 6, y, width - 94, tr("to_hint"));
        field(g, 1, tr("subject"), x + 6, y + 20, width - 94, "");
        int bodyTop = y + 40, bodyBottom = y + height - 30;
        g.fill(x + 6, bodyTop, x + width - 8, bodyBottom, Ui.SURFACE);
        screen.box(g, x + 6, bodyTop, x + width - 8, bodyBottom, focus == 2 ? Ui.FOCUS : Ui.LINE);
        kit.hit(x + 6, bodyTop, width - 14, bodyBottom - bodyTop, () -> focus = 2);
        screen.enableComputerScissor(g, x + 7, bodyTop + 1, x + width - 9, bodyBottom - 1);
        try {
            String[] paragraphs = (mail[2] + (focus == 2 && screen.caretVisible() ? "_" : "")).split("\n", -1);
            int lines = 0;
            for (String paragraph : paragraphs) lines += Math.max(1, screen.wrapLines(Component.literal(paragraph), width - 24).size());
            // The end of the text stays in view.
            int cy = bodyTop + 4 - Math.max(0, lines * 11 - (bodyBottom - bodyTop - 8));
            for (String paragraph : paragraphs) cy = paragraph.isEmpty() ? cy + 11 : screen.wrap(g, paragraph, x + 10, cy, width - 24, Ui.TEXT);
        } finally {
            g.disableScissor();
        }
        int by = y + height - 24;
        kit.button(g, x + 6, by + 2, 100, 16, tr(state.pickingAttachment ? "remove_drawing" : "attach_drawing"), false, true, this::attach);
        String note = "";
        if (state.paintAttachment != null) {
            drawCanvas(g, state.paintAttachment.canvas(), x + 112, by, 1);
            String path = state.paintAttachment.path();
            note = path.substring(path.lastIndexOf('/') + 1);
        } else if (state.pickingAttachment) {
            note = tr(state.paintLoadPendingPath.isEmpty() ? "attach_waiting" : "attach_loading");
        }
        g.drawString(font, screen.trimToWidth(note, width - 224), x + 150, by + 6, Ui.TEXT_MUTED, false);
        kit.button(g, x + width - 68, by + 2, 60, 16, tr("send"), true, !mail[0].isBlank() && !mail[1].isBlank(), this::send);
    }

    /** A labelled field of the view's texts: the label at x, the 16 px field 80 px to its right. */
    private void field(ThemedGraphics g, int index, String label, int x, int y, int w, String hint) {
        String text = edited()[index];
        g.drawString(font, screen.trimToWidth(label, 76), x, y + 4, Ui.TEXT_MUTED, false);
        kit.field(g, x + 80, y, w, 16, text, text.length(), focus == index, hint);
        kit.hit(x + 80, y, w, 16, () -> focus = index);
    }

    private void avatar(ThemedGraphics g, CompoundTag row, int x, int y, int size) {
        ProfileAvatar.draw(this, g, sender(row), row.getStringOr("SenderAvatarItem", ""), row.getStringOr("SenderAvatarEntity", ""), x, y, size);
    }

    /** The 32 by 24 drawing at scale px a pixel, framed. */
    private void drawCanvas(ThemedGraphics g, AntPaintCanvas canvas, int x, int y, int scale) {
        g.fill(x - 1, y - 1, x + 32 * scale + 1, y + 24 * scale + 1, Ui.LINE);
        g.fill(x, y, x + 32 * scale, y + 24 * scale, Ui.SURFACE);
        for (int py = 0; py < 24; py++) {
            for (int px = 0; px < 32; px++) {
                if (canvas.get(px, py)) g.fill(x + px * scale, y + py * scale, x + (px + 1) * scale, y + (py + 1) * scale, Ui.TEXT_STRONG);
            }
        }
    }

    /** Scissors and clips a scrolled area; endScroll ends it and draws its scrollbar for the content height. */
    private void clipScroll(ThemedGraphics g, int x, int y, int width, int height) {
        scroll = Math.max(0, Math.min(maximumScroll, scroll));
        kit.clip(x, y, width, height);
        screen.enableComputerScissor(g, x, y, x + width, y + height);
    }

    private void endScroll(ThemedGraphics g, int x, int y, int width, int height, int content) {
        g.disableScissor();
        maximumScroll = Math.max(0, content - height);
        kit.scrollbar(g, x + width - 5, y, height, height, content, scroll, maximumScroll, value -> scroll = value);
    }

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        kit.click(mouseX, mouseY, button);
        return true;
    }

    @Override
    void drag(double mouseX, double mouseY) {
        kit.drag(mouseY);
    }

    @Override
    void release(double mouseX, double mouseY) {
        kit.release();
    }

    @Override
    boolean scroll(ComputerScreen.Window window, double mouseX, double mouseY, double amount) {
        scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) Math.signum(amount) * ROW));
        return true;
    }

    @Override
    boolean type(ComputerScreen.Window window, char codePoint, int modifiers) {
        String[] texts = edited();
        if (texts != null && !Character.isISOControl(codePoint)) set(texts[focus] + codePoint);
        return texts != null;
    }

    @Override
    boolean key(ComputerScreen.Window window, int key, int scancode, int modifiers) {
        if (key == 41) {
            // Esc goes back to the inbox; in the inbox the screen has it.
            boolean back = !view.equals("inbox");
            show("inbox");
            return back;
        }
        String[] texts = edited();
        if (texts == null) return false;
        String text = texts[focus];
        switch (key) {
            case 43 -> focus = (focus + 1) % texts.length;
            case 42 -> set(text.isEmpty() || screen.hasControl(modifiers) ? "" : text.substring(0, text.length() - 1));
            // Enter starts a new line of the body and saves the profile.
            case 40, 88 -> {
                if (texts == profile) saveProfile();
                else if (focus == 2) set(text + "\n");
                else focus++;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The texts the view edits, or null where nothing is edited. */
    private String[] edited() {
        return view.equals("compose") ? mail : view.equals("profile") ? profile : null;
    }

    /** Stores the edited field, cut to the length the server takes. */
    private void set(String text) {
        String[] texts = edited();
        int limit = (texts == mail ? MAIL_LIMITS : PROFILE_LIMITS)[focus];
        texts[focus] = text.length() <= limit ? text : text.substring(0, limit);
    }

    @Override
    JsonObject saveResume() {
        JsonObject json = new JsonObject();
        json.addProperty("view", view);
        json.addProperty("reading", reading);
        for (int i = 0; i < RESUME_MAIL.length; i++) json.addProperty(RESUME_MAIL[i], mail[i]);
        return json;
    }

    @Override
    void loadResume(JsonObject json) {
        for (int i = 0; i < RESUME_MAIL.length; i++) mail[i] = string(json, RESUME_MAIL[i]);
        String saved = string(json, "view"), id = string(json, "reading");
        if (saved.equals("read") && !id.isEmpty()) open(id);
        else show(saved.equals("compose") || saved.equals("profile") ? saved : "inbox");
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    private List<CompoundTag> mailbox() {
        AntmailAnternetResultPayload box = AntmailClientState.getMailbox();
        if (box != listed) {
            listed = box;
            List<CompoundTag> list = new ArrayList<>();
            CompoundTag tag = box == null ? null : decode(box.data());
            if (tag != null) for (Tag row : tag.getListOrEmpty("Messages")) if (row instanceof CompoundTag entry) list.add(entry);
            rows = list;
        }
        return rows;
    }

    private static CompoundTag decode(String data) {
        try {
            return AntmailWire.decodeTag(data);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static AntPaintCanvas canvas(String base64) {
        try {
            return AntPaintFileCodec.decode(Base64.getDecoder().decode(base64)).canvas();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static String sender(CompoundTag row) {
        String shown = row.getStringOr("DisplaySender", "");
        return shown.isBlank() ? row.getStringOr("From", "") : shown;
    }

    /** A known translation key, with its values after the receipt separator, translated; other text as written. */
    private static String text(String line) {
        String[] parts = line.split(RECEIPT_SEPARATOR, -1);
        if (!Language.getInstance().has(parts[0])) return line;
        return Component.translatable(parts[0], (Object[]) Arrays.copyOfRange(parts, 1, parts.length)).getString();
    }

    private void status(String text, int color) {
        status = text;
        statusColor = color;
    }

    private static String detail(String code) {
        return Component.translatableWithFallback("computer.antos.antmail.detail." + code, code).getString();
    }

    private static String tr(String key, Object... arguments) {
        return Component.translatable("computer.antos.antmail." + key, arguments).getString();
    }
}
