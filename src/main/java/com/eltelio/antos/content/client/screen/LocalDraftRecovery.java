/*
 * Keeps one editor draft per workspace and kind in AntOSSettings, and offers to restore or discard
 * a draft found stored there. load() rereads only when the screen's workspace key changes. A
 * stored string that parses as a JSON object becomes pending. While a draft is pending,
 * checkpoint() writes nothing, so the unrecovered draft is not overwritten. render shows the
 * prompt, and key swallows most keys while it is up.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

final class LocalDraftRecovery {
    private final ComputerApp app; private final AppKit kit; private final String kind;
    /**
     * stored mirrors the last draft string read or written. pending is the parsed draft waiting
     * for a choice, and failed is set once a restore has thrown.
     */
    private String workspace = ""; private String stored; private JsonObject pending; private boolean failed;

    LocalDraftRecovery(ComputerApp app, AppKit kit, String kind) { this.app = app; this.kit = kit; this.kind = kind; }
    private void load() {
        String key = app.screen.workspaceKey();
        if (workspace.equals(key)) return;
        workspace = key; stored = AntOSSettings.editorDraft(workspace, kind); pending = null; failed = false;
        if (stored == null || stored.isBlank()) return;
        // Text that does not parse as an object leaves pending null, so no prompt appears, and the
        // next different checkpoint replaces it.
        try { pending = JsonParser.parseString(stored).getAsJsonObject(); } catch (RuntimeException ignored) { }
    }
    boolean active() { load(); return pending != null; }

    void checkpoint(JsonObject draft) {
        load(); if (pending != null) return;
        String next = draft == null ? null : draft.toString();
        // The settings write happens only when the serialised draft changes, and a null draft is
        // passed on as null.
        if (Objects.equals(stored, next)) return; stored = next; AntOSSettings.setEditorDraft(workspace, kind, next);
    }

    boolean key(int key) {
        if (!active()) return false;
        // Key 41 closes the whole screen while the prompt is up. Keys 43, 40, 88 and 44 return
        // false, and every other key is consumed.
        if (key == 41) { app.screen.onClose(); return true; }
        return key != 43 && key != 40 && key != 88 && key != 44;
    }

    void render(ThemedGraphics g, int x, int y, int w, int h, Consumer<JsonObject> recover) {
        if (!active()) return;
        kit.begin(); g.fill(x, y, x + w, y + h, Ui.PANEL);
        int ty = y + 10;
        for (var line : app.font.split(Component.translatable("computer.antos.recovery.message"), Math.max(1, w - 16))) {
            g.drawString(app.font, line, x + 8, ty, Ui.TEXT, false); ty += 11;
        }
        if (failed) for (var line : app.font.split(Component.translatable("computer.antos.recovery.failed"), Math.max(1, w - 16))) {
            g.drawString(app.font, line, x + 8, ty, Ui.ERROR, false); ty += 11;
        }
        // The buttons sit 12 px below the text but stay at least 25 px above the bottom edge.
        int by = Math.min(y + h - 25, ty + 12);
        int half = Math.max(1, (w - 22) / 2);
        kit.button(g, x + 8, by, half, 18, tr("restore"), true, true, () -> {
            JsonObject draft = pending;
            // If recover throws, pending is kept, so the prompt stays and shows the failure text.
            try { recover.accept(draft); }
            catch (RuntimeException exception) {
                com.eltelio.antos.AntOS.LOGGER.warn("Could not recover {} draft", kind, exception);
                failed = true;
                return;
            }
            pending = null;
        });
        kit.button(g, x + 14 + half, by, half, 18, tr("discard"), false, true, () -> {
            // Discard drops both the pending and the stored copy, then writes null for this
            // workspace and kind.
            pending = null; stored = null; AntOSSettings.setEditorDraft(workspace, kind, null);
        });
    }
    private String tr(String key) { return Component.translatable("computer.antos.recovery." + key).getString(); }
}
