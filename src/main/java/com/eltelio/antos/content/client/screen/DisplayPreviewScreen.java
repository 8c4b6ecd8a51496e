/*
 * Author preview screen for a single custom display, fed by JSON responses from the network.
 * receive parses a response, reuses the open preview when the id matches and adds local advisories
 * from DisplayAuthorDiagnostics. It then hands the document to an embedded ComputerScreen, whose
 * display renderer draws and handles input. The screen draws a fixed 440x286 panel centred and
 * scaled by the host's UI scale. Along the top is a row of four buttons: refresh, bounds overlay,
 * diagnostics report and size. Input coordinates are mapped into the same centred space before
 * they reach the display component. Closing sends an empty preview id.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class DisplayPreviewScreen extends Screen {
    /**
     * host is created lazily in init, so it is null until the screen has been opened.
     */
    private final String id; private ComputerScreen host; private JsonObject document; private JsonArray diagnostics = new JsonArray();
    /**
     * size cycles 0, 1, 2 for standard, compact and expanded; reportOffset is the first diagnostic
     * shown.
     */
    private boolean bounds; private boolean report; private int size; private int reportOffset;
    private DisplayPreviewScreen(String id) { super(Component.translatable("computer.antos.display.author_preview")); this.id = id; }

    /**
     * Any runtime failure while parsing or applying the response is logged, and the screen is left
     * as it was.
     */
    public static void receive(String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            String id = message.get("id").getAsString(); Minecraft client = Minecraft.getInstance();
            // Reusing an open preview for the same id keeps its toggles, size and scroll position
            // across refreshes.
            DisplayPreviewScreen screen = client.gui.screen() instanceof DisplayPreviewScreen preview && preview.id.equals(id) ? preview : new DisplayPreviewScreen(id);
            JsonObject document = message.has("document") ? message.getAsJsonObject("document") : null;
            JsonArray diagnostics = message.has("diagnostics") ? message.getAsJsonArray("diagnostics") : new JsonArray();
            // Append advisories that depend on this client's resources and language.
            if (document != null) {
                for (DisplayFeatures.Diagnostic advisory : DisplayAuthorDiagnostics.inspect(id, document, 320)) diagnostics.add(advisory.json());
            }
            screen.document = document;
            screen.diagnostics = diagnostics;
            // Clamps the scroll offset so a shorter diagnostic list still leaves at least one
            // finding visible.
            screen.reportOffset = Math.min(screen.reportOffset, Math.max(0, screen.diagnostics.size() - 1));
            // setScreen must come first: for a new screen it runs init, which creates host before
            // host.displays is used.
            if (client.gui.screen() != screen) client.gui.setScreen(screen); screen.host.displays.preview(id, screen.document);
        } catch (RuntimeException error) { AntOS.LOGGER.warn("Invalid display preview response: {}", error.toString()); }
    }
    @Override protected void init() { if (host == null) host = new ComputerScreen(true); host.init(width, height); host.displays.preview(id, document); }
    @Override public void extractRenderState(GuiGraphicsExtractor source, int mouseX, int mouseY, float delta) {
        Ui.refresh(); ThemedGraphics g = new ThemedGraphics(source); float scale = host.uiScale();
        // Converts mouse position to panel coordinates, with the origin at the screen centre,
        // divided by the UI scale.
        int mx = (int) ((mouseX - width / 2.0F) / scale), my = (int) ((mouseY - height / 2.0F) / scale);
        host.session.mouseX = mx; host.session.mouseY = my; host.displays.beginFrame(); host.displays.boundsOverlay(bounds);
        g.pose().pushPose(); g.pose().translate(width / 2.0F, height / 2.0F, 0); g.pose().scale(scale, scale, 1);
        try {
            g.fill(-220, -143, 220, 143, Ui.BACKGROUND); host.box(g, -220, -143, 220, 143, Ui.BORDER_STRONG);
            g.drawString(font, Component.translatable("computer.antos.display.author_preview"), -212, -134, Ui.TEXT_STRONG, false);
            String[] actions = {tr("refresh"), tr("bounds"), tr("diagnostics"), new String[]{tr("standard"), tr("compact"), tr("expanded")}[size]};
            // Buttons are 99 wide at a 104 pitch starting at x -211; mouseClicked uses the same
            // geometry.
            for (int i = 0; i < actions.length; i++) { int x = -211 + i * 104; g.fill(x, -119, x + 99, -105, host.inside(x, -119, 99, 14, mx, my) ? Ui.HOVER : Ui.PANEL); g.drawString(font, host.trimToWidth(actions[i], 93), x + 3, -116, Ui.TEXT, false); }
            g.drawString(font, host.trimToWidth(id, 413), -211, -99, Ui.TEXT_MUTED, false);
            // Widths: compact 205, standard 320, expanded 416. Standard maps to the "auto"
            // presentation.
            if (!report && document != null) { int w = size == 1 ? 205 : size == 0 ? 320 : 416; host.displays.presentation(size == 1 ? "compact" : size == 2 ? "expanded" : "auto"); host.displays.render(g, id, "preview/" + id, -w / 2, -83, w, -83, 134); }
            else {
                int y = -81;
                if (document == null) y = host.wrap(g, tr("preview_unavailable"), -209, y, 410, Ui.ERROR) + 8;
                else if (diagnostics.isEmpty()) g.drawString(font, tr("diagnostics_empty"), -209, y, Ui.TEXT_MUTED, false);
                // Findings wrap one after another from reportOffset until y reaches 118, near the
                // panel's bottom edge.
                for (int i = reportOffset; i < diagnostics.size() && y < 118; i++) {
                    JsonObject finding = diagnostics.get(i).getAsJsonObject();
                    y = host.wrap(g, finding.get("severity").getAsString() + " " + finding.get("path").getAsString() + ": " + finding.get("message").getAsString(), -209, y, 410, Ui.TEXT) + 5;
                }
            }
            host.displays.renderOverlay(g);
        } finally { g.pose().popPose(); g.flush(); }
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = (event.x() - width / 2.0F) / host.uiScale(), y = (event.y() - height / 2.0F) / host.uiScale(); int button = event.button();
        if (host.displays.modal()) return host.displays.click(x, y, button);
        // (x + 211) % 104 < 99 rejects clicks in the 5-pixel gaps. For example, x = 0 gives 211 %
        // 104 = 3, so it hits action 2, the diagnostics toggle.
        if (button == 0 && x >= -211 && x < 200 && y >= -119 && y < -105 && (x + 211) % 104 < 99) { int action = (int) ((x + 211) / 104); if (action == 0) ComputerNetworking.previewDisplay(id); if (action == 1) bounds = !bounds; if (action == 2) report = !report; if (action == 3) size = (size + 1) % 3; return true; }
        return host.displays.click(x, y, button);
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return host.displays.drag((event.x() - width / 2.0F) / host.uiScale(), (event.y() - height / 2.0F) / host.uiScale()); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { host.displays.release(); return true; }
    /**
     * The report scrolls one finding per wheel notch, clamped to the list. Otherwise the scroll
     * goes to the display.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) { if (!host.displays.modal() && (report || document == null)) { reportOffset = Math.max(0, Math.min(Math.max(0, diagnostics.size() - 1), reportOffset - (int) Math.signum(dy))); return true; } return host.displays.scroll((mouseX - width / 2.0F) / host.uiScale(), (mouseY - height / 2.0F) / host.uiScale(), dy); }
    @Override public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Key code 62 requests a fresh preview before the display component can consume the key.
        if (key == 62) { ComputerNetworking.previewDisplay(id); return true; }
        if (host.displays.key(key)) return true;
        if (key == 41) { onClose(); return true; }
        return super.keyPressed(event);
    }
    /**
     * Sends an empty id on close.
     */
    @Override public void onClose() { ComputerNetworking.previewDisplay(""); super.onClose(); }
    @Override public boolean isPauseScreen() { return false; }
    private static String tr(String key) { return Component.translatable("computer.antos.display." + key).getString(); }
}
