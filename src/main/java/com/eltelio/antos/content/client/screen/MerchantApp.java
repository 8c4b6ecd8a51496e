/*
 * Runs a marketplace app inside the computer screen. It sends JSON requests through
 * ComputerNetworking.merchant and, in tick, drains JSON results from MerchantClientState. Each
 * frame it draws a list, detail, create wizard, currency picker or tour from the last state
 * object. Read-only queries are matched by queryId. Changes such as publish, buy, cancel and
 * deliver go through mutate, which parks the request in pending; most input is then blocked until
 * a result with the same request id arrives, or the user retries or dismisses it. Every render
 * both draws and registers click regions on kit, so a click acts on the regions from the latest
 * frame. saveResume and loadResume carry the filters, any pending request and the listing draft
 * across sessions.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.ComputerWorkspaceClientKey;
import com.eltelio.antos.content.client.KeyboardState;
import com.eltelio.antos.content.client.MerchantClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.merchant.MerchantAccess;
import com.eltelio.antos.content.merchant.MerchantIdentity;
import com.eltelio.antos.content.merchant.MerchantProtocol;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Every frame starts with kit.begin, and regions registered afterwards become the click targets,
 * so the draw order below also decides what can be clicked.
 */
final class MerchantApp extends ComputerApp {
    /**
     * Collects hit regions, focus, tooltips and scrollbar drags for one frame; render resets it
     * each time through kit.begin.
     */
    final AppKit kit = new AppKit(this);
    /**
     * Last state received. A full state replaces it outright; a "summary" state only patches its
     * "pending" and "wallet" entries.
     */
    private JsonObject data = new JsonObject();
    /**
     * Id stamped on the newest query; a result carrying a different "query" id, and no matching
     * request, is skipped in tick.
     */
    private String queryId = "";
    /**
     * Set when a query goes out and cleared by any matching result; the empty list then shows
     * "loading" instead of the empty message.
     */
    private boolean loading;
    private boolean showDispatched;
    /**
     * Workspace for which the tour check already ran; setting it to "" makes the next render check
     * again.
     */
    private String tutorialWorkspace = "";
    /**
     * While set, render draws only the tour, and key, type and scroll are routed to it.
     */
    private boolean tutorial;
    /**
     * Chooses the "skip" caption over "close" when the tour opened by itself.
     */
    private boolean firstTutorial;
    private int tutorialStep;
    private int tutorialScroll;

    private static final int TUTORIAL_STEPS = 4;
    /**
     * List scroll saved when leaving the list for detail or create, and restored when coming back.
     */
    private int listScroll;
    /**
     * Reset to 0 at the start of every render and recomputed by whichever view draws; the scroll
     * and key handlers clamp against the value from the last frame.
     */
    private int maximumScroll;
    private int pickerScroll;
    private List<CurrencyChoice> currencyChoices = List.of();
    private List<CurrencyChoice> filteredCurrencies = List.of();
    /**
     * Key of the last picker filtering as "<filterPicker>:<query>"; null forces filteredCurrencies
     * to be rebuilt.
     */
    private String currencySearch = null;
    /**
     * Language and registry instances the picker list was built from, compared by identity to
     * detect a change.
     */
    private Object currencyLanguage;
    private Object currencyRegistry;
    /**
     * Parsed stacks keyed by the identity of their JSON object, so an equal but separate copy
     * misses the cache; cleared whenever data is replaced.
     */
    private final Map<JsonObject, ItemStack> previews = new IdentityHashMap<>();

    /**
     * Deep copy of the row open in detail mode; a fresh "selection" in later states overwrites it.
     */
    private JsonObject selected;
    /**
     * In-flight change request. While it is non-null, query returns at once, tabs and filters stop
     * taking clicks, and the periodic refreshes stop.
     */
    private JsonObject pending;
    /**
     * Inventory stack JSON chosen for a new listing; null means there is no draft, and the create
     * button then restarts at stage 0.
     */
    private JsonObject offered;
    /**
     * Draft payment alternatives, each {"item", "quantity"}; adding an item that is already
     * present replaces its entry, so items stay unique.
     */
    private final JsonArray payments = new JsonArray();
    /**
     * One of "browse", "mine", "deliveries" or "history"; mode is "list", "detail" or "create".
     */
    private String view = "browse";
    private String mode = "list";
    private String currency = "";
    private String sort = "newest";
    /**
     * Item id being edited in stage 1 of the create wizard; the picker sets it when filterPicker
     * is false.
     */
    private String paymentItem = "minecraft:diamond";
    private String notice = "";
    /**
     * Sent as "affordable" in every query.
     */
    private boolean canPay;
    /**
     * Second step of the buy and cancel buttons; any edit to a number field clears it, so a
     * changed amount must be reviewed again.
     */
    private boolean confirm;
    /**
     * True when the picker sets the browse filter currency, false when it sets paymentItem.
     */
    private boolean filterPicker;
    private boolean picking;
    private boolean error;
    /**
     * True when the current error came from a query and not from a request; passed to
     * MerchantAccess.clearAfterRefresh.
     */
    private boolean queryError;
    private String errorCode = "";
    private int page;
    /**
     * Rows asked for per page; renderList sets it to the number of rows that fit and queries
     * again.
     */
    private int pageSize = 12;
    /**
     * Ticks until a success notice is cleared; error notices stay until something else clears
     * them.
     */
    private int noticeTicks;
    private int scroll;
    private int option;
    private int slot;
    /**
     * Index into fields of the focused input, or -1 for none.
     */
    private int focus = -1;
    /**
     * Caret position in fields[focus] as a char index; the key handlers move it by whole code
     * points.
     */
    private int cursor;
    /**
     * Whole field selected: the next typed character, Backspace or Delete replaces all of it.
     */
    private boolean selectedText;
    private int refreshTicks;
    /**
     * Ticks left before retry and dismiss are offered for the pending request; it starts at 120
     * when a request is sent.
     */
    private int waiting;
    /**
     * Create wizard step: 0 picks the stack and amounts, 1 builds the payments, 2 reviews and
     * publishes.
     */
    private int stage;
    private int summaryTicks;
    /**
     * Written by whichever view rendered last (list, detail, create or picker), each with its own
     * row height.
     */
    private int visibleRows = 1;
    // Text inputs: search, quantity per lot, lots to list, payment amount, currency search, lots to buy.
    private final String[] fields = {"", "1", "1", "1", "", "1"};

    /**
     * Switches to the deliveries list from page 0 and fetches it at once.
     */
    void openDeliveries() {
        view = "deliveries";
        mode = "list";
        page = 0;
        scroll = 0;
        refresh();
    }

    /**
     * Restarts the 200-tick auto-refresh countdown; query itself does nothing while a request is
     * pending.
     */
    void refresh() {
        refreshTicks = 200;
        query();
    }

    /**
     * Handles all queued results, then advances the timers; nothing runs while the app is in the
     * background or disabled in settings.
     */
    void tick(boolean foreground, boolean focused) {
        if (!foreground || !AntOSSettings.appEnabled("MERCHANT")) {
            return;
        }
        for (final var result : MerchantClientState.drain()) {
            // A result answers the pending request when its "request" id equals the one stamped by
            // mutate.
            final boolean requested = pending != null
                    && MerchantProtocol.matches(result, "request", string(pending, "request"));
            final boolean matchesQuery = MerchantProtocol.matches(result, "query", queryId);
            final boolean mine = matchesQuery || requested;
            // Results tagged for an older query or request are stale and skipped; untagged results
            // still go through the error handling below.
            if (!mine && (result.has("query") || result.has("request"))) {
                continue;
            }
            final boolean ok = result.has("ok") && result.get("ok").getAsBoolean();
            if (mine) {
                loading = false;
            }
            final var player = Minecraft.getInstance().player;
            // A later successful query can clear a sticky error, when MerchantAccess says the
            // player's current alive or spectator state allows it.
            if (mine && ok && !requested && error
                    && MerchantAccess.clearAfterRefresh(
                            errorCode, queryError, player != null && player.isAlive(),
                            player != null && player.isSpectator())) {
                notice = "";
                error = false;
                errorCode = "";
                queryError = false;
            }
            if (mine && result.has("state")) {
                final var state = result.getAsJsonObject("state");
                // A summary state, sent while unfocused, only updates the delivery count and the
                // wallet, so the open view keeps its rows.
                if (string(state, "view").equals("summary")) {
                    data.add("pending", state.get("pending"));
                    data.add("wallet", state.get("wallet"));
                } else {
                    data = state;
                    // The old JSON objects are gone, so cached previews keyed by their identity
                    // are useless.
                    previews.clear();
                    page = integer(data, "page");
                    // In detail mode, a changed revision of the open listing cancels confirm and
                    // warns with stock_changed, unless the change came from the player's own
                    // request.
                    if (mode.equals("detail") && data.has("selection")) {
                        final var freshSelection = data.getAsJsonObject("selection");
                        if (selected.has("revision")
                                && integer(selected, "revision") != integer(freshSelection, "revision")
                                && !requested) {
                            confirm = false;
                            notice = tr("stock_changed");
                            noticeTicks = 100;
                            error = false;
                        }
                        selected = freshSelection.deepCopy();
                    }
                }
            }
            // Failure path: the error code becomes the translated notice and stays on screen
            // (error is true) until cleared.
            if (!ok) {
                errorCode = string(result, "error");
                // Remembers whether the failure came from a query, which
                // MerchantAccess.clearAfterRefresh uses later.
                queryError = !requested;
                notice = tr("error." + errorCode);
                error = true;
                if (requested) {
                    AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
                    // These errors keep the request pending so it can be retried.
                    if (!List.of("storage_error", "recovery_pending", "recovery_conflict",
                            "invalid_response", "result_too_large").contains(string(result, "error"))) {
                        pending = null;
                    }
                }
                // Zeroing waiting shows retry and dismiss at once, both for a failed request and
                // for an untagged failure while a request is open.
                if (requested || !mine && pending != null) {
                    waiting = 0;
                }
                // The request was dropped, so leave confirm and fetch fresh state.
                if (requested && pending == null) {
                    confirm = false;
                    query();
                }
                continue;
            }
            // Success path: the "notice" value picks the success text, the request is closed and
            // the list view is restored.
            if (requested && result.has("notice")) {
                notice = tr("success." + string(result, "notice"));
                noticeTicks = 100;
                error = false;
                pending = null;
                waiting = 0;
                mode = "list";
                scroll = listScroll;
                confirm = false;
                // After publishing, the draft is discarded and the user lands on the first page of
                // their own listings.
                if (string(result, "notice").equals("publish")) {
                    payments.asList().clear();
                    offered = null;
                    view = "mine";
                    page = 0;
                    scroll = 0;
                }
                AntOSUiSounds.play(AntOSUiSounds.Cue.ORDER);
                query();
            }
        }
        if (waiting > 0) {
            waiting--;
        }
        // For example, noticeTicks 100 clears a success notice after 100 ticks; an error notice is
        // kept.
        if (noticeTicks > 0 && --noticeTicks == 0 && !error) {
            notice = "";
        }
        // The short-circuit means refreshTicks only counts down while focused and with no request
        // pending, giving a full refresh every 200 such ticks.
        if (focused && pending == null && --refreshTicks <= 0) {
            refresh();
        }
        // While unfocused, only a summary is requested, every 600 ticks; its new queryId also
        // makes any older full query's result stale.
        if (!focused && pending == null && --summaryTicks <= 0) {
            summaryTicks = 600;
            queryId = UUID.randomUUID().toString();
            final var request = new JsonObject();
            request.addProperty("action", "state");
            request.addProperty("view", "summary");
            request.addProperty("query", queryId);
            ComputerNetworking.merchant(request.toString());
        }
    }

    /**
     * True when the last state reported a positive "pending" count; the count appears on the
     * deliveries tab.
     */
    boolean hasPending() { return data.has("pending") && data.get("pending").getAsInt() > 0; }

    /**
     * Skipped while a request is pending; otherwise it stamps a new queryId so only this answer is
     * accepted.
     */
    private void query() {
        if (pending != null) {
            return;
        }
        queryId = UUID.randomUUID().toString();
        loading = true;
        final JsonObject request = queryFields();
        request.addProperty("action", "state");
        ComputerNetworking.merchant(request.toString());
    }

    /**
     * Filter and paging fields shared by query and mutate, so every change request also carries
     * the current view parameters.
     */
    private JsonObject queryFields() {
        final JsonObject request = new JsonObject();
        request.addProperty("view", view);
        request.addProperty("search", fields[0]);
        request.addProperty("currency", currency);
        request.addProperty("sort", sort);
        request.addProperty("affordable", canPay);
        request.addProperty("page", page);
        request.addProperty("size", pageSize);
        request.addProperty("query", queryId);
        request.addProperty("showDispatched", showDispatched);
        // The selected id goes out only for a detail view outside history, so a fresh "selection"
        // can come back for the revision check in tick.
        if (mode.equals("detail") && selected != null && !view.equals("history")) {
            request.addProperty("selected", string(selected, "id"));
        }
        return request;
    }

    /**
     * Refuses while another request is pending, or when the player may not trade; in that case it
     * sets the restriction error instead of sending.
     */
    private void mutate(final JsonObject request) {
        if (pending != null) {
            return;
        }
        final String restriction = tradeRestriction();
        if (!restriction.isEmpty()) {
            errorCode = restriction;
            queryError = false;
            notice = tr("error." + restriction);
            error = true;
            return;
        }
        queryId = UUID.randomUUID().toString();
        final JsonObject query = queryFields();
        // Copies the query fields into the request, so the fields of the same view travel with it.
        for (final var entry : query.entrySet()) {
            request.add(entry.getKey(), entry.getValue());
        }
        // The request id is kept inside pending, so retry sends the same JSON with the same id.
        request.addProperty("request", UUID.randomUUID().toString());
        pending = request;
        // Retry and dismiss appear only after 120 ticks without an answer.
        waiting = 120;
        ComputerNetworking.merchant(request.toString());
    }

    /**
     * Draws the whole app inside the given rectangle and registers the click regions for the next
     * click.
     */
    void render(final ThemedGraphics g, final int left, final int top, final int width, final int height) {
        kit.begin();
        maximumScroll = 0;
        final String workspace = ComputerWorkspaceClientKey.of();
        // The tour check runs once per bound workspace and never while a request is pending; it
        // opens the tour when that workspace has not completed it.
        if (pending == null && !workspace.equals("workspace:unbound")
                && !workspace.equals(tutorialWorkspace)) {
            tutorialWorkspace = workspace;
            tutorial = false;
            if (!AntOSSettings.hasCompletedMerchantTour(workspace)) {
                openTutorial(true);
            }
        }
        if (tutorial) {
            renderTutorial(g, left, top, width, height);
            kit.drawFocus(g);
            kit.drawTooltip(g, left, top, left + width, top + height);
            return;
        }
        final String restriction = tradeRestriction();
        // Status text order: the pending request ("working" while waiting counts down, then the
        // retry hint), then any notice, then the browse-only restriction.
        final String status = pending != null ? waiting > 0 ? tr("working") : tr("retry_hint")
                : !notice.isEmpty() ? notice
                : !restriction.isEmpty() ? tr("browse_only") + " \u00b7 " + tr("error." + restriction) : "";
        final boolean listing = listing();
        renderHeader(g, left, top, width);
        final int body = top + 26;
        // Views other than the list reserve a 23-pixel strip at the bottom for the status; the
        // list shows the status in its footer between the page buttons.
        final int bodyHeight = !status.isEmpty() && !listing ? height - 49 : height - 26;
        if (picking) {
            renderPicker(g, left, body, width, bodyHeight);
        } else if (mode.equals("create")) {
            renderCreate(g, left, body, width, bodyHeight);
        } else if (mode.equals("detail") && selected != null) {
            renderDetail(g, left, body, width, bodyHeight);
        } else {
            renderList(g, left, body, width, bodyHeight, status.isEmpty());
        }
        // The status bar stops short of the retry and dismiss buttons (116 px) or of the list's
        // ">" button (48 px).
        final int actionWidth = pending != null && waiting == 0 ? 116 : listing ? 48 : 0;
        final int statusLeft = listing ? left + 48 : left - 2;
        final int statusY = listing ? top + height - 20 : top + height - 15;
        final int statusBottom = listing ? top + height - 2 : top + height;
        if (!status.isEmpty()) {
            if (!notice.isEmpty() || pending != null) {
                g.fill(statusLeft, statusY, left + width - actionWidth, statusBottom,
                        error ? Ui.NOTICE_ERROR : pending != null ? Ui.PANEL : Ui.NOTICE_SUCCESS);
            }
            small(g, status, statusLeft + 4, statusBottom - 10 - (listing ? 3 : 0),
                    left + width - actionWidth - statusLeft - 8, error ? Ui.ERROR : Ui.TEXT_PLACEHOLDER);
        }
        // Throwing away every region registered so far leaves only retry and dismiss clickable
        // while a request is pending.
        if (pending != null) {
            kit.begin();
        }
        // Retry resends the stored request unchanged and restarts the 120-tick wait.
        if (pending != null && waiting == 0) {
            button(g, left + width - 54, top + height - 19, 54, 18, tr("retry"), true, canTrade(), () -> {
                waiting = 120;
                ComputerNetworking.merchant(pending.toString());
            });
        }
        if (pending != null && waiting == 0) {
            // Dismiss forgets the request on this side only, clears the error and fetches fresh
            // state.
            button(g, left + width - 112, top + height - 19, 54, 18, tr("dismiss"), false, true, () -> {
                pending = null;
                notice = "";
                error = false;
                errorCode = "";
                confirm = false;
                query();
            });
        }
        if (!status.isEmpty() && kit.hovered(statusLeft, statusY, left + width - actionWidth - statusLeft,
                statusBottom - statusY)) {
            kit.tooltip(status);
        }
        kit.drawFocus(g);
        kit.drawTooltip(g, left, top, left + width, top + height);
    }

    /**
     * Returns an empty string when the player may trade, otherwise the error key that explains why
     * not.
     */
    private String tradeRestriction() {
        final var player = Minecraft.getInstance().player;
        return MerchantAccess.failure(
                "buy", player != null && player.isAlive(),
                player != null && player.isSpectator());
    }

    private boolean canTrade() { return tradeRestriction().isEmpty(); }

    /**
     * Draws the tab strip, wallet, help button and list button in one 20-pixel row.
     */
    private void renderHeader(final ThemedGraphics g, final int left, final int top, final int width) {
        final String wallet = data.has("wallet") ? Long.toString(data.get("wallet").getAsLong()) : "—";
        // Wallet box width is the text width plus 21, kept within 36..86; a 30-pixel number gives
        // 51.
        final int walletWidth = Math.max(36, Math.min(86, font.width(wallet) + 21));
        final int createWidth = 54;
        final int helpWidth = 18;
        // The tabs take what is left after the wallet, help and list buttons and three 4-pixel
        // gaps.
        final int viewsWidth = width - walletWidth - createWidth - helpWidth - 12;
        final String[] keys = {"browse", "mine", "deliveries"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            // Integer division spreads leftover pixels; a viewsWidth of 100 gives tab edges at 0,
            // 33, 66 and 100.
            final int x0 = left + i * viewsWidth / keys.length;
            final int x1 = left + (i + 1) * viewsWidth / keys.length;
            // History counts as part of the "mine" tab; no tab is highlighted in create mode.
            final boolean active = !mode.equals("create")
                    && (view.equals(key) || key.equals("mine") && view.equals("history"));
            final boolean hovered = pending == null && kit.hovered(x0, top, x1 - x0, 20);
            g.fill(x0, top, x1, top + 20, active ? Ui.TEXT : hovered ? Ui.HOVER : Ui.SURFACE);
            if (i > 0) {
                g.fill(x0, top + 2, x0 + 1, top + 18, Ui.LINE);
            }
            String caption = tr(key);
            if (key.equals("deliveries") && hasPending()) {
                caption += " " + integer(data, "pending");
            }
            screen.drawTabLabel(g, caption, x0, top, x1 - x0,
                    active ? Ui.BACKGROUND : Ui.ACCENT);
            if (pending == null) {
                // Switching tabs resets the mode, picker, confirm, page, scroll and focus, then
                // queries.
                kit.hit(x0, top, x1 - x0, 20, () -> {
                    view = key;
                    mode = "list";
                    picking = false;
                    confirm = false;
                    page = 0;
                    scroll = 0;
                    focus = -1;
                    query();
                });
            }
        }
        kit.outline(g, left, top, viewsWidth, 20, Ui.BORDER_STRONG);
        final int walletLeft = left + viewsWidth + 4;
        g.fill(walletLeft, top, walletLeft + walletWidth, top + 20, Ui.PANEL);
        kit.outline(g, walletLeft, top, walletWidth, 20, Ui.LINE);
        coin(g, walletLeft + 6, top + 7);
        label(g, wallet, walletLeft + 15, top + 6, walletWidth - 21, Ui.TEXT);
        if (kit.hovered(walletLeft, top, walletWidth, 20)) {
            kit.tooltip(AntOSPlayerText.currencyName() + " \u00b7 " + wallet);
        }
        final int helpLeft = walletLeft + walletWidth + 4;
        button(g, helpLeft, top, helpWidth, 20, "?", false, pending == null,
                () -> openTutorial(false));
        if (kit.hovered(helpLeft, top, helpWidth, 20)) {
            kit.tooltip(tr("tutorial.open"));
        }
        // Opening create keeps the current stage while a draft exists, and starts at stage 0
        // otherwise.
        button(g, left + width - createWidth, top, createWidth, 20, tr("list_item"), true,
                pending == null && canTrade(), () -> {
            listScroll = scroll;
            mode = "create";
            stage = offered == null ? 0 : stage;
            scroll = 0;
            focus = -1;
            picking = false;
        });
        if (!canTrade() && kit.hovered(left + width - createWidth, top, createWidth, 20)) {
            kit.tooltip(tr("error." + tradeRestriction()));
        }
    }

    /**
     * Draws a button and, if enabled, registers a click that plays the UI sound around the action.
     */
    private void button(final ThemedGraphics g, final int x, final int y, final int width,
                         final int height, final String text, final boolean primary,
                         final boolean enabled, final Runnable action) {
        final boolean hovered = enabled && kit.hovered(x, y, width, height);
        g.fill(x, y, x + width, y + height, hovered ? Ui.HOVER : primary && enabled ? Ui.SURFACE_DEEP : Ui.SURFACE);
        kit.outline(g, x, y, width, height, !enabled ? Ui.LINE : hovered ? Ui.FOCUS : primary ? Ui.ACCENT : Ui.LINE);
        // The caption shrinks to fit the width minus 6 but never grows, with a floor of 0.1; a
        // 60-pixel caption on a 54-pixel button scales by 48/60 = 0.8.
        final float scale = Math.min(1F, Math.max(.1F, (width - 6F) / Math.max(1, font.width(text))));
        g.pose().pushPose();
        try {
            // Translates to the button's center so the scaled text stays centered.
            g.pose().translate((float) x + (float) width / 2F, (float) y + (float) (height - 8) / 2F + 1F, 0F);
            g.pose().scale(scale, scale, 1F);
            g.drawString(font, text, -font.width(text) / 2, 0,
                    !enabled ? Ui.TEXT_DIM : primary ? Ui.ACCENT : Ui.TEXT, false);
        } finally {
            g.pose().popPose();
        }
        // Disabled trade buttons, found by their translated caption, explain the trade restriction
        // on hover.
        if (!enabled && !canTrade() && List.of("list_item", "publish", "deliver_here",
                "retry", "cancel_listing", "confirm_cancel", "review_trade", "confirm_trade")
                .stream().anyMatch(key -> tr(key).equals(text)) && kit.hovered(x, y, width, height)) {
            kit.tooltip(tr("error." + tradeRestriction()));
        }
        if (enabled) {
            kit.hit(x, y, width, height, () -> AntOSUiSounds.action(action));
        }
    }

    private void filter(final ThemedGraphics g, final int x, final int y, final int width,
                         final String text, final boolean active, final Runnable action) {
        screen.drawFilterButton(g, x, y, width, active, text);
        // Filters take clicks only while no request is pending.
        if (pending == null) kit.hit(x, y, width, 17, action);
    }

    /**
     * Each character is one pixel from (x, y): '#' uses ACCENT, '+' uses BRAND_MARK, and any other
     * character is left undrawn.
     */
    private void coin(final ThemedGraphics g, final int x, final int y) {
        final String[] rows = {"..###..", ".#+++#.", "#++#++#", "#+###+#", "#++#++#", ".#+++#.", "..###.."};
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                final char pixel = rows[row].charAt(col);
                if (pixel == '#') {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, Ui.ACCENT);
                } else if (pixel == '+') {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, Ui.BRAND_MARK);
                }
            }
        }
    }

    /**
     * Draws text at 0.85 scale; trimming to width / 0.85 means the text fills exactly width pixels
     * after scaling, for example 85 becomes 100.
     */
    private void small(final ThemedGraphics g, final String value, final int x, final int y,
                        final int width, final int color) {
        g.pose().pushPose();
        try {
            g.pose().translate(x, y, 0F);
            g.pose().scale(.85F, .85F, 1F);
            g.drawString(font, screen.trimToWidth(value, Math.max(1, (int) (width / .85F))), 0, 0, color, false);
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * kit.release ends any scrollbar drag, and begin clears the regions of the view behind the
     * tour.
     */
    private void openTutorial(final boolean initial) {
        tutorial = true;
        firstTutorial = initial;
        tutorialStep = 0;
        tutorialScroll = 0;
        focus = -1;
        kit.release();
        kit.begin();
    }

    /**
     * Stores completion for the workspace the tour was opened for, not for the current key.
     */
    private void finishTutorial() {
        AntOSSettings.setMerchantTourCompleted(tutorialWorkspace, true);
        tutorial = false;
        focus = -1;
        kit.release();
        kit.begin();
    }

    /**
     * Clears the completion flag and the remembered workspace, so the next render runs the tour
     * check again and opens the tour.
     */
    void replayTour() {
        AntOSSettings.setMerchantTourCompleted(ComputerWorkspaceClientKey.of(), false);
        tutorialWorkspace = "";
    }

    /**
     * On the last of the TUTORIAL_STEPS steps, "next" finishes the tour.
     */
    private void tutorialNext() {
        if (tutorialStep + 1 == TUTORIAL_STEPS) {
            finishTutorial();
        } else {
            tutorialStep++;
            tutorialScroll = 0;
            kit.begin();
        }
    }

    private void tutorialBack() {
        tutorialStep = Math.max(0, tutorialStep - 1);
        tutorialScroll = 0;
        kit.begin();
    }

    /**
     * Draws one tour step: a counter, a title, two scrolling paragraphs, step dots and the
     * buttons.
     */
    private void renderTutorial(final ThemedGraphics g, final int left, final int top,
                                 final int width, final int height) {
        final int x = left + 16;
        final int y = top + 12;
        final int w = width - 32;
        final int bottom = top + height - 8;
        g.fill(x, y, x + w, bottom, Ui.PANEL);
        kit.outline(g, x, y, w, bottom - y, Ui.BORDER_STRONG);
        small(g, Component.translatable("computer.antos.merchant.tutorial.step",
                tutorialStep + 1, TUTORIAL_STEPS).getString(), x + 14, y + 12, w - 28, Ui.TEXT_PLACEHOLDER);
        final String title = tr("tutorial." + tutorialStep + ".title");
        // The title is drawn at up to 1.5 times size, smaller if it would overflow w - 28.
        final float scale = Math.min(1.5F, (w - 28F) / Math.max(1, font.width(title)));
        g.pose().pushPose();
        try {
            g.pose().translate(x + 14, y + 24, 0F);
            g.pose().scale(scale, scale, 1F);
            g.drawString(font, title, 0, 0, Ui.TEXT_STRONG, false);
        } finally {
            g.pose().popPose();
        }
        // Paragraph 0's wrapped lines come first and are drawn in TEXT; after a blank line,
        // paragraph 1 is drawn in the placeholder color.
        final List<FormattedCharSequence> lines = new ArrayList<>(font.split(
                Component.literal(tr("tutorial." + tutorialStep + ".text.0")), Math.max(1, w - 34)));
        final int first = lines.size();
        lines.add(FormattedCharSequence.EMPTY);
        lines.addAll(font.split(Component.literal(tr("tutorial." + tutorialStep + ".text.1")),
                Math.max(1, w - 34)));
        final int textTop = y + 46;
        // Lines are 11 pixels tall and 42 pixels at the bottom are kept for the dots and buttons;
        // a text area of 120 pixels shows 10 lines.
        final int visible = Math.max(1, (bottom - 42 - textTop) / 11);
        // Shared with scroll and the arrow keys, which clamp tutorialScroll to it.
        maximumScroll = Math.max(0, lines.size() - visible);
        tutorialScroll = Math.min(tutorialScroll, maximumScroll);
        for (int i = 0; i < visible && i + tutorialScroll < lines.size(); i++) {
            final int line = i + tutorialScroll;
            g.drawString(font, lines.get(line), x + 14, textTop + i * 11,
                    line < first ? Ui.TEXT : Ui.TEXT_PLACEHOLDER, false);
        }
        kit.scrollbar(g, x + w - 7, textTop, Math.max(12, visible * 11), visible, lines.size(),
                tutorialScroll, maximumScroll, value -> tutorialScroll = value);
        // The four dots are 10 pixels apart, starting 20 pixels left of the panel's center.
        final int dotsLeft = x + w / 2 - 20;
        for (int i = 0; i < TUTORIAL_STEPS; i++) {
            g.fill(dotsLeft + i * 10, bottom - 34, dotsLeft + i * 10 + 6, bottom - 31,
                    i == tutorialStep ? Ui.ACCENT : Ui.LINE);
        }
        button(g, x + 12, bottom - 26, 56, 18,
                tr(firstTutorial ? "tutorial.skip" : "tutorial.close"), false, true, this::finishTutorial);
        if (tutorialStep > 0) {
            button(g, x + w - 150, bottom - 26, 56, 18, tr("back"), false, true, this::tutorialBack);
        }
        button(g, x + w - 88, bottom - 26, 76, 18,
                tr(tutorialStep + 1 == TUTORIAL_STEPS ? "tutorial.done" : "next"),
                true, true, this::tutorialNext);
    }

    /**
     * Draws the filter bar, one page of cards and the paging footer for the current view.
     */
    private void renderList(final ThemedGraphics g, final int left, final int top, final int width, final int height,
                             final boolean compactFooter) {
        final boolean history = view.equals("history");
        final boolean commerce = view.equals("browse") || view.equals("mine");
        int y = top;
        if (commerce) {
            field(g, left, y, width, 0, tr("search"));
            y += 22;
            if (view.equals("browse")) {
                final int half = width / 2 - 2;
                // Opens the picker in filter mode with an empty search, keeps the list scroll and
                // focuses the search field.
                filter(g, left, y, half, currency.isEmpty() ? tr("any_payment") : itemName(currency), !currency.isEmpty(), () -> {
                    filterPicker = true;
                    picking = true;
                    fields[4] = "";
                    pickerScroll = scroll;
                    scroll = 0;
                    focus = 4;
                    cursor = 0;
                    selectedText = false;
                });
                filter(g, left + width / 2, y, width / 4 - 2, tr("can_pay"), canPay, () -> {
                    canPay = !canPay;
                    page = 0;
                    query();
                });
                filter(g, left + width * 3 / 4, y, width / 4, tr("sort." + sort) + " \u25BC", !sort.equals("newest"), () -> {
                    // Sort cycles newest, name, then price, but price is offered only while a
                    // currency filter is set; without one, name goes back to newest.
                    sort = sort.equals("newest") ? "name" : sort.equals("name") && !currency.isEmpty() ? "price" : "newest";
                    page = 0;
                    query();
                });
                if (kit.hovered(left + width * 3 / 4, y, width / 4, 17)) {
                    kit.tooltip(tr(currency.isEmpty() ? "sort_hint_currency" : "sort_hint"));
                }
            } else {
                button(g, left, y, 110, 18, tr("history"), false, true, () -> {
                    view = "history";
                    page = 0;
                    scroll = 0;
                    query();
                });
            }
            y += 23;
        } else {
            label(g, tr(history ? "history" : "deliveries_hint"), left, y + 3,
                    width - (history ? 0 : 106), Ui.TEXT);
            if (!history) {
                filter(g, left + width - 102, y, 102, tr(showDispatched ? "all_shipments" : "pending_only"),
                        showDispatched, () -> {
                    showDispatched = !showDispatched;
                    page = 0;
                    scroll = 0;
                    query();
                });
            }
            y += 21;
        }
        // Rows are used only if the state belongs to the current view, so after a tab switch the
        // old rows are hidden until the new state arrives.
        final JsonArray rows = data.has("rows") && view.equals(string(data, "view"))
                ? data.getAsJsonArray("rows") : new JsonArray();
        final int rowHeight = commerce || history ? 42 : 32;
        final int rowStep = rowHeight + 2;
        // Rows that fit after the filter bar and a 22-pixel footer, capped at 24; 133 free pixels
        // at 44 per row gives 3.
        visibleRows = Math.max(1, Math.min(24, (height - (y - top) - 22) / rowStep));
        if (visibleRows != pageSize && pending == null) {
            // Moves the page so the first item shown stays nearby: page 2 of size 12 starts at
            // item 24, which with 8 rows becomes page 3.
            page = page * pageSize / visibleRows;
            pageSize = visibleRows;
            query();
        }
        // The list never scrolls; the wheel turns pages instead.
        scroll = 0;
        for (int i = 0; i < Math.min(rows.size(), visibleRows); i++) {
            final JsonObject row = rows.get(i).getAsJsonObject();
            final int cardY = y + i * rowStep;
            final boolean hovered = kit.hovered(left, cardY, width, rowHeight);
            g.fill(left, cardY, left + width, cardY + rowHeight,
                    hovered ? Ui.HOVER : Ui.SURFACE);
            kit.outline(g, left, cardY, width, rowHeight, hovered ? Ui.FOCUS : Ui.LINE);
            final var stack = stack(row.getAsJsonObject("stack"));
            drawItem(g, stack, left + 4, cardY + 7);
            final long quantity = row.get("quantity").getAsLong();
            if (commerce) {
                final JsonArray options = row.getAsJsonArray("payments");
                // The price shown uses the option paying in the filter currency if there is one,
                // else the first, then the cheapest option for that same item; each row needs at
                // least one payment.
                JsonObject payment = options.get(0).getAsJsonObject();
                for (final var option : options) {
                    if (string(option.getAsJsonObject(), "item").equals(currency)) {
                        payment = option.getAsJsonObject();
                        break;
                    }
                }
                for (final var option : options) {
                    final var candidate = option.getAsJsonObject();
                    if (string(candidate, "item").equals(string(payment, "item"))
                            && integer(candidate, "quantity") < integer(payment, "quantity")) {
                        payment = candidate;
                    }
                }
                // Price for a single lot.
                final String priceText = paymentLabel(payment, 1);
                final int priceWidth = Math.min(width / 2, font.width(priceText) + 8);
                label(g, stack.getHoverName().getString() + " \u00D7" + quantity,
                        left + 26, cardY + 4, width - priceWidth - 35, Ui.TEXT_STRONG);
                label(g, priceText, left + width - priceWidth - 7, cardY + 4, priceWidth, Ui.ACCENT);
                final String detail = integer(row, "lots") + " " + tr("lots")
                        + (options.size() > 1 ? " \u00b7 +" + (options.size() - 1) + " " + tr("alternatives") : "");
                final int detailWidth = Math.min(width / 2, font.width(detail) + 6);
                label(g, detail, left + width - detailWidth - 7, cardY + 26, detailWidth, Ui.TEXT_PLACEHOLDER);
                final var seller = identity(string(row, "seller"));
                drawIdentity(g, seller, left + 26, cardY + 21, width - detailWidth - 35, 16);
            } else if (history) {
                // The row counts as a purchase when its buyer is the owner address reported in the
                // state.
                final boolean buying = string(row, "buyer").equals(string(data, "owner"));
                final String detail = tr(buying ? "bought" : "sold") + " \u00b7 " + row.get("paid").getAsLong()
                        + " " + itemName(string(row.getAsJsonObject("payment"), "item"));
                final int detailWidth = Math.min(width / 2, font.width(detail) + 6);
                label(g, stack.getHoverName().getString() + " \u00D7" + quantity,
                        left + 26, cardY + 4, width - 34, Ui.TEXT_STRONG);
                label(g, detail, left + width - detailWidth - 7, cardY + 26, detailWidth, Ui.TEXT_PLACEHOLDER);
                final var partner = identity(string(row, buying ? "sellerName" : "buyerName"));
                drawIdentity(g, partner, left + 26, cardY + 21, width - detailWidth - 35, 16);
            } else {
                final String status = tr("kind." + string(row, "kind")) + " \u00b7 "
                        + tr("shipment." + string(row, "status"));
                label(g, stack.getHoverName().getString() + " \u00D7" + quantity,
                        left + 26, cardY + 4, width - 34, Ui.TEXT_STRONG);
                label(g, status, left + 26, cardY + 18, width - 34, Ui.TEXT_PLACEHOLDER);
            }
            // Clicking a card opens a copy of it in detail, resets the payment choice, the lot
            // count and confirm, and keeps the list scroll.
            kit.hit(left, cardY, width, rowHeight, () -> {
                listScroll = scroll;
                selected = row.deepCopy();
                mode = "detail";
                option = 0;
                fields[5] = "1";
                confirm = false;
                focus = -1;
                scroll = 0;
            });
        }
        if (rows.isEmpty()) {
            final int emptyY = y + 10;
            // The empty message stays on "loading" until the matching result arrives.
            g.drawCenteredString(font, screen.trimToWidth(tr(loading ? "loading" : "empty." + view), width - 12), left + width / 2, emptyY, Ui.TEXT_STRONG);
            if (!loading && view.equals("browse")) {
                button(g, left + (width - 130) / 2, y + 31, 130, 18, tr("clear_filters"), true, true, () -> {
                    fields[0] = "";
                    currency = "";
                    canPay = false;
                    page = 0;
                    query();
                });
            }
        }
        // The footer uses the page and size the state reports, not the ones requested, so the
        // buttons match the rows on screen.
        final int loadedPage = data.has("page") ? integer(data, "page") : 0;
        final int loadedSize = data.has("size") ? integer(data, "size") : pageSize;
        final int total = data.has("total") ? integer(data, "total") : 0;
        button(g, left, top + height - 20, 45, 18, "<", false, loadedPage > 0 && pending == null, () -> turnPage(-1));
        if (compactFooter) {
            // Page count is rounded up: 25 results at 12 per page gives 3.
            label(g, (loadedPage + 1) + " / " + Math.max(1, (total + loadedSize - 1) / loadedSize)
                    + " \u00b7 " + total + " " + tr("results"), left + 52, top + height - 15,
                    width - 103, Ui.TEXT_PLACEHOLDER);
        }
        button(g, left + width - 45, top + height - 20, 45, 18, ">",
                false, (loadedPage + 1) * loadedSize < total && pending == null, () -> turnPage(1));
    }

    /**
     * True when the list is on screen: no picker, no create wizard, and no detail with a
     * selection.
     */
    private boolean listing() { return !picking && !mode.equals("create") && (!mode.equals("detail") || selected == null); }

    /**
     * Moves one page if the target page starts before total; with total 24 and size 12, page 1
     * cannot go to 2 because 24 is not below 24.
     */
    private void turnPage(final int direction) {
        final int destination = (data.has("page") ? integer(data, "page") : 0) + direction;
        final int loadedSize = data.has("size") ? integer(data, "size") : pageSize;
        if (pending == null && destination >= 0
                && destination * loadedSize < (data.has("total") ? integer(data, "total") : 0)) {
            page = destination; query();
        }
    }

    /**
     * Detail view: shipment info for deliveries, buyer and seller for history, and otherwise the
     * buy or cancel flow with a payment choice.
     */
    private void renderDetail(final ThemedGraphics g, final int left, final int top, final int width, final int height) {
        // In review, back first returns to editing; pressed again, it returns to the list at its
        // saved scroll.
        button(g, left, top, 55, 18, tr(confirm ? "change" : "back"), false, pending == null, () -> {
            if (confirm) confirm = false; else { mode = "list"; scroll = listScroll; } focus = -1;
        });
        final var stack = stack(selected.getAsJsonObject("stack"));
        drawItem(g, stack, left + 65, top);
        label(g, stack.getHoverName().getString() + " \u00D7" + selected.get("quantity").getAsLong(), left + 86, top + 4, width - 87, Ui.TEXT_STRONG);
        int y = top + 24;
        if (view.equals("deliveries")) {
            label(g, tr("shipment." + string(selected, "status")), left, y, width, Ui.ACCENT);
            label(g, tr("loose_delivery"), left, y + 21, width, Ui.TEXT_PLACEHOLDER);
            if (selected.has("location")) {
                label(g, string(selected, "dimension"), left, y + 43, width, Ui.TEXT);
                label(g, string(selected, "location"), left, y + 58, width, Ui.TEXT_PLACEHOLDER);
            }
            button(g, left, top + height - 21, width, 20, tr("deliver_here"), true,
                    pending == null && canTrade() && string(selected, "status").equals("pending"), () -> {
                final JsonObject request = new JsonObject();
                request.addProperty("action", "deliver");
                request.addProperty("id", string(selected, "id"));
                mutate(request);
            });
            return;
        }
        if (view.equals("history")) {
            final int cardWidth = (width - 6) / 2;
            identityCard(g, identity(string(selected, "buyerName")), tr("buyer"), left, y, cardWidth);
            identityCard(g, identity(string(selected, "sellerName")), tr("seller"), left + cardWidth + 6, y, width - cardWidth - 6);
            summary(g, left, y + 40, width, tr("paid"), itemName(string(selected.getAsJsonObject("payment"), "item")), selected.get("paid").getAsLong());
            return;
        }
        // The owner's own listing shows cancel instead of buy, and owners cannot change the
        // payment option.
        final boolean owner = string(selected, "owner").equals(string(data, "owner"));
        final JsonArray options = selected.getAsJsonArray("payments");
        // Keeps the chosen option in range if a refresh shrinks the options list.
        option = Math.max(0, Math.min(option, options.size() - 1));
        final JsonObject chosen = options.get(option).getAsJsonObject();
        // Cost is the price per lot times the lots field, in long: 64 per lot for 3 lots is 192.
        final long total = (long) integer(chosen, "quantity") * positive(5);
        // The amount is valid only when the lots field is a positive number not above the lots on
        // offer and the cost fits an int.
        final boolean validAmount = validNumber(5) && positive(5) <= integer(selected, "lots") && total <= Integer.MAX_VALUE;
        // Owners count as funded; buyers must hold at least the cost of the chosen item.
        final boolean funded = owner || validAmount && owned(string(chosen, "item")) >= total;
        if (confirm) {
            // The review shows what comes back: all lots for an owner who cancels, the chosen lots
            // for a buyer.
            summary(g, left, y, width, tr(owner ? "return_stock" : "receive"), stack.getHoverName().getString(),
                    (long) integer(selected, "quantity") * (owner ? integer(selected, "lots") : positive(5)));
            if (owner) {
                label(g, tr("cancel_review"), left, y + 54, width, Ui.TEXT_PLACEHOLDER);
            } else {
                summary(g, left, y + 49, width, tr("give"), itemName(string(chosen, "item")), total);
            }
            label(g, tr("loose_delivery"), left, top + height - 38, width, Ui.TEXT_PLACEHOLDER);
        } else {
            identityCard(g, identity(string(selected, "seller")),
                    tr("seller") + " \u00b7 " + integer(selected, "lots") + " " + tr("lots"), left, y, width);
            y += 37;
            if (!owner) {
                final int lotsWidth = Math.min(110, (width - 8) / 3);
                final int control = Math.max(66, Math.min(112, width - lotsWidth - 60));
                label(g, tr("buy_lots"), left, y + 5, lotsWidth - 4, Ui.TEXT);
                number(g, left + lotsWidth, y, control, 5, integer(selected, "lots"));
                label(g, integer(selected, "quantity") + " / " + tr("lot"),
                        left + lotsWidth + control + 7, y + 5, width - lotsWidth - control - 7, Ui.TEXT_PLACEHOLDER);
                y += 23;
            }
            // Payment options use 25-pixel rows above a 43-pixel footer and scroll once there are
            // more options than rows.
            visibleRows = Math.max(1, (top + height - 43 - y) / 25);
            maximumScroll = Math.max(0, options.size() - visibleRows);
            scroll = Math.min(scroll, maximumScroll);
            for (int i = scroll; i < Math.min(options.size(), scroll + visibleRows); i++) {
                final var payment = options.get(i).getAsJsonObject();
                final int optionIndex = i;
                final int y2 = y + (i - scroll) * 25;
                // Each option is a captionless button drawn with the radio mark, icon and label on
                // top; the current option is drawn as primary.
                button(g, left, y2, width - 8, 23, "", i == this.option, pending == null && !owner, () -> {
                    this.option = optionIndex; confirm = false;
                });
                label(g, i == this.option ? "\u25CF" : "\u25CB", left + 5, y2 + 7, 10, Ui.ACCENT);
                // The currency option "antcoins" has no item icon.
                if (!string(payment, "item").equals("antcoins")) {
                    drawItem(g, plain(string(payment, "item")), left + 18, y2 + 3);
                }
                label(g, paymentLabel(payment, owner ? 1 : positive(5)),
                        left + 39, y2 + 7, width - (owner ? 53 : 139), Ui.TEXT);
                if (!owner) {
                    label(g, tr("owned") + " " + owned(string(payment, "item")),
                            left + width - 96, y2 + 7, 83, Ui.TEXT_PLACEHOLDER);
                }
            }
            kit.scrollbar(g, left + width - 3, y, visibleRows * 25, visibleRows, options.size(),
                    scroll, maximumScroll, value -> scroll = value);
            // Explains why the buy button is disabled: an invalid lot count, or too little of the
            // payment item.
            if (!owner && !funded) {
                label(g, tr(validAmount ? "error.insufficient_payment" : "error.invalid_quantity"),
                        left, top + height - 37, width, Ui.TEXT_PLACEHOLDER);
            }
        }
        // The first press opens the review; the second sends buy or cancel with the reviewed
        // revision, the option and the lot count.
        button(g, left, top + height - 21, width, 20, tr(owner ? confirm ? "confirm_cancel" : "cancel_listing"
                : confirm ? "confirm_trade" : "review_trade"), true,
                pending == null && canTrade() && funded && integer(selected, "lots") > 0, () -> {
            if (!confirm) { confirm = true; focus = -1; return; }
            final JsonObject request = new JsonObject();
            request.addProperty("action", owner ? "cancel" : "buy");
            request.addProperty("id", string(selected, "id"));
            request.addProperty("revision", integer(selected, "revision"));
            request.addProperty("option", option);
            request.addProperty("lots", positive(5));
            mutate(request);
        });
    }

    /**
     * Resolves an address through the state's "profiles" object, passing null when the state has
     * none.
     */
    private MerchantIdentity identity(final String address) {
        return MerchantIdentity.read(data.has("profiles") && data.get("profiles").isJsonObject()
                ? data.getAsJsonObject("profiles") : null, address);
    }

    /**
     * Draws an avatar at the given size with the name centered beside it; hovering shows the full
     * name and address.
     */
    private void drawIdentity(final ThemedGraphics g, final MerchantIdentity identity, final int x,
                               final int y, final int width, final int avatarSize) {
        ProfileAvatar.draw(this, g, identity.displayName(), identity.avatarItem(), "", x, y, avatarSize);
        label(g, identity.displayName(), x + avatarSize + 5, y + (avatarSize - 8) / 2,
                width - avatarSize - 5, Ui.TEXT);
        if (kit.hovered(x, y, width, avatarSize)) {
            kit.tooltip(identity.displayName() + " \u00b7 " + identity.address());
        }
    }

    private void identityCard(final ThemedGraphics g, final MerchantIdentity identity, final String role,
                               final int x, final int y, final int width) {
        g.fill(x, y, x + width, y + 32, Ui.PANEL);
        ProfileAvatar.draw(this, g, identity.displayName(), identity.avatarItem(), "", x + 4, y + 4, 24);
        label(g, role + " \u00b7 " + identity.displayName(), x + 34, y + 5, width - 39, Ui.TEXT_STRONG);
        label(g, identity.address(), x + 34, y + 18, width - 39, Ui.TEXT_PLACEHOLDER);
        if (kit.hovered(x, y, width, 32)) {
            kit.tooltip(role + " \u00b7 " + identity.displayName() + " \u00b7 " + identity.address());
        }
    }

    /**
     * Draws a boxed "quantity × name" line, wrapped to at most two lines, with the full text as
     * tooltip.
     */
    private void summary(final ThemedGraphics g, final int x, final int y, final int width, final String name,
                          final String value, final long quantity) {
        g.fill(x, y, x + width, y + 43, Ui.SURFACE); kit.outline(g, x, y, width, 43, Ui.LINE);
        label(g, name, x + 8, y + 5, width - 16, Ui.TEXT_PLACEHOLDER);
        final List<FormattedCharSequence> lines = font.split(
                Component.literal(quantity + " \u00D7 " + value), width - 16);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(font, lines.get(i), x + 8, y + 18 + i * 10, Ui.ACCENT, false);
        }
        if (kit.hovered(x, y, width, 43)) {
            kit.tooltip(quantity + " \u00D7 " + value);
        }
    }

    /**
     * Three-stage listing wizard: choose a stack and amounts, build the payment alternatives, then
     * review and publish.
     */
    private void renderCreate(final ThemedGraphics g, final int left, final int top, final int width, final int height) {
        label(g, tr("stage." + stage), left, top + 3, width - 58, Ui.TEXT_STRONG);
        button(g, left + width - 54, top, 54, 18, tr("back"), false, pending == null, () -> {
            // Back steps down a stage, or leaves to the list when at stage 0; the list scroll is
            // restored only in that case.
            if (stage > 0) stage--; else mode = "list"; focus = -1; scroll = mode.equals("list") ? listScroll : 0;
        });
        int y = top + 24;
        if (stage == 0) {
            final JsonArray inventory = data.has("inventory") ? data.getAsJsonArray("inventory") : new JsonArray();
            long stock = 0;
            // Cells are 18..24 pixels, small enough for 9 columns and 4 rows; width 200 and height
            // 200 give min(21, 31) = 21.
            int size = Math.max(18, Math.min(24, Math.min((width - 6) / 9, (height - 76) / 4)));
            // Item info goes to the right of the grid when at least 70 pixels remain; otherwise
            // the cells shrink to leave a line below the grid.
            final boolean side = width - size * 9 - 5 >= 70;
            if (!side) {
                size = Math.max(18, Math.min(size, (height - 90) / 4));
            }
            // Shows up to 36 slots, 9 per row; null entries are empty cells and take no clicks.
            for (int i = 0; i < Math.min(36, inventory.size()); i++) {
                final int x = left + i % 9 * size;
                final int cell = y + i / 9 * size;
                final boolean chosen = offered != null && slot == i;
                g.fill(x, cell, x + size - 1, cell + size - 1, chosen ? Ui.HOVER : Ui.PANEL);
                if (!inventory.get(i).isJsonNull()) {
                    final JsonObject value = inventory.get(i).getAsJsonObject();
                    final var preview = stack(value);
                    drawItem(g, preview, x + (size - 16) / 2, cell + 2);
                    final int chosenSlot = i;
                    kit.hit(x, cell, size - 1, size - 1, () -> {
                        // Choosing a slot copies its stack and sets the per-lot amount to its
                        // count.
                        slot = chosenSlot; offered = value.deepCopy(); fields[1] = Integer.toString(preview.getCount());
                    });
                }
                if (chosen) {
                    kit.outline(g, x, cell, size - 1, size - 1, Ui.ACCENT);
                }
            }
            // Stock adds up every slot holding the same item with the same components, not just
            // the chosen slot.
            if (offered != null) {
                final var offeredStack = stack(offered);
                for (final var value : inventory) {
                    if (!value.isJsonNull()) {
                        final var match = stack(value.getAsJsonObject());
                        if (ItemStack.isSameItemSameComponents(match, offeredStack)) stock += match.getCount();
                    }
                }
                final String name = offeredStack.getHoverName().getString();
                final String availableText = tr("available") + " " + stock;
                // Deposit is per-lot times lots, computed in long.
                final String depositText = tr("deposit") + " " + (long) positive(1) * positive(2);
                if (side) {
                    label(g, name, left + size * 9 + 5, y + 8, width - size * 9 - 5, Ui.TEXT);
                    label(g, availableText, left + size * 9 + 5, y + 26,
                            width - size * 9 - 5, Ui.TEXT_PLACEHOLDER);
                    label(g, depositText, left + size * 9 + 5, y + 44, width - size * 9 - 5, Ui.ACCENT);
                } else {
                    final int deposit = Math.min(width / 3, font.width(depositText) + 4);
                    label(g, name + " \u00b7 " + availableText, left, y + size * 4 + 4,
                            width - deposit - 4, Ui.TEXT);
                    label(g, depositText, left + width - deposit, y + size * 4 + 4, deposit, Ui.ACCENT);
                }
            }
            y += size * 4 + 4 + (side ? 0 : 14);
            final int half = (width - 6) / 2;
            final int labelWidth = Math.min(60, half * 2 / 5);
            label(g, tr("per_lot"), left, y + 4, labelWidth - 2, Ui.TEXT);
            // Per-lot is capped at the stock and lots at stock / per-lot; 64 in stock at 16 per
            // lot allows 4 lots.
            number(g, left + labelWidth, y, half - labelWidth, 1, (int) Math.min(Integer.MAX_VALUE, stock));
            label(g, tr("lots"), left + half + 6, y + 4, labelWidth - 2, Ui.TEXT);
            number(g, left + half + 6 + labelWidth, y, width - half - 6 - labelWidth, 2,
                    (int) Math.min(Integer.MAX_VALUE, stock / positive(1)));
            // "Next" needs a stack and valid amounts whose product fits in the stock and in an
            // int.
            button(g, left, top + height - 21, width, 20, tr("next"), true,
                    offered != null && validNumber(1) && validNumber(2)
                            && (long) positive(1) * positive(2) <= Math.min(Integer.MAX_VALUE, stock), () -> {
                stage = 1; scroll = 0; focus = -1;
            });
        } else if (stage == 1) {
            // Width of the left editor column.
            final int editorWidth = Math.max(140, width / 2);
            button(g, left, y, editorWidth - 8, 20, itemName(paymentItem), false, true, () -> {
                picking = true;
                filterPicker = false;
                fields[4] = "";
                pickerScroll = scroll;
                scroll = 0;
                focus = 4;
                cursor = 0;
                selectedText = false;
            });
            label(g, tr("amount"), left, y + 31, 65, Ui.TEXT);
            field(g, left + 70, y + 26, editorWidth - 78, 3, "1");
            // An alternative for an item that is already listed replaces that entry, so the
            // caption reads "update".
            final boolean replacing = payments.asList().stream().anyMatch(element ->
                    string(element.getAsJsonObject(), "item").equals(paymentItem));
            button(g, left, y + 52, editorWidth - 8, 20,
                    tr(replacing ? "update_payment" : "add_alternative"), false, validNumber(3), () -> {
                final JsonObject payment = new JsonObject();
                payment.addProperty("item", paymentItem);
                payment.addProperty("quantity", positive(3));
                boolean replaced = false;
                for (int i = 0; i < payments.size(); i++) {
                    if (string(payments.get(i).getAsJsonObject(), "item").equals(paymentItem)) {
                        payments.set(i, payment);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    payments.add(payment);
                }
            });
            label(g, tr("choose_one"), left + editorWidth, y + 4, width - editorWidth, Ui.TEXT_PLACEHOLDER);
            visibleRows = Math.max(1, (height - 72) / 22);
            maximumScroll = Math.max(0, payments.size() - visibleRows);
            scroll = Math.min(scroll, maximumScroll);
            for (int i = scroll; i < Math.min(payments.size(), scroll + visibleRows); i++) {
                final int alternative = i;
                final int alternativeY = y + 20 + (i - scroll) * 22;
                label(g, paymentLabel(payments.get(i).getAsJsonObject(), 1),
                        left + editorWidth, alternativeY + 4, width - editorWidth - 27, Ui.TEXT);
                // Clicking an alternative loads it back into the editor with its amount focused
                // and selected for overwriting.
                kit.hit(left + editorWidth, alternativeY, width - editorWidth - 34, 18, () -> {
                    final var payment = payments.get(alternative).getAsJsonObject();
                    paymentItem = string(payment, "item");
                    fields[3] = payment.get("quantity").getAsString();
                    focus = 3;
                    cursor = fields[3].length();
                    selectedText = true;
                });
                // Removes that alternative from the draft.
                button(g, left + width - 30, alternativeY, 20, 18, "\u00D7", false, true, () -> payments.remove(alternative));
            }
            kit.scrollbar(g, left + width - 3, y + 20, visibleRows * 22, visibleRows,
                    payments.size(), scroll, maximumScroll, value -> scroll = value);
            button(g, left, top + height - 21, width, 20, tr("review"), true, !payments.isEmpty(), () -> {
                stage = 2; scroll = 0; focus = -1;
            });
        } else {
            final var stack = stack(offered);
            drawItem(g, stack, left, y);
            label(g, stack.getHoverName().getString() + " \u00D7" + positive(1) + " / " + tr("lot"), left + 24, y + 3, width - 24, Ui.TEXT_STRONG);
            label(g, positive(2) + " " + tr("lots") + " \u00b7 " + tr("deposit") + " " + (long) positive(1) * positive(2), left, y + 23, width, Ui.TEXT);
            label(g, tr("choose_one"), left, y + 42, width, Ui.TEXT_PLACEHOLDER);
            // The review lists the alternatives in 18-pixel rows.
            visibleRows = Math.max(1, (height - 112) / 18);
            maximumScroll = Math.max(0, payments.size() - visibleRows);
            scroll = Math.min(scroll, maximumScroll);
            for (int i = scroll; i < Math.min(payments.size(), scroll + visibleRows); i++) {
                label(g, paymentLabel(payments.get(i).getAsJsonObject(), 1), left + 8, y + 58 + (i - scroll) * 18, width - 16, Ui.ACCENT);
            }
            kit.scrollbar(g, left + width - 3, y + 58, visibleRows * 18, visibleRows,
                    payments.size(), scroll, maximumScroll,
                    value -> scroll = value);
            label(g, tr("deposit_hint"), left, top + height - 39, width, Ui.TEXT_PLACEHOLDER);
            // Publish sends the slot, the expected stack, the amounts and a copy of the payments
            // through mutate.
            button(g, left, top + height - 21, width, 20, tr("publish"), true, pending == null && canTrade(), () -> {
                final JsonObject request = new JsonObject();
                request.addProperty("action", "publish");
                request.addProperty("slot", slot);
                request.add("expected", offered.deepCopy());
                request.addProperty("quantity", positive(1));
                request.addProperty("lots", positive(2));
                request.add("payments", payments.deepCopy());
                mutate(request);
            });
        }
    }

    /**
     * Searchable list of currencies; it serves both the browse filter and the payment editor,
     * depending on filterPicker.
     */
    private void renderPicker(final ThemedGraphics g, final int left, final int top, final int width, final int height) {
        field(g, left, top, width - 60, 4, tr("search_currency"));
        button(g, left + width - 56, top, 56, 18, tr("back"), false, true, () -> {
            picking = false; scroll = pickerScroll; focus = -1;
        });
        final var language = Language.getInstance();
        final var registry = Minecraft.getInstance().level.registryAccess();
        // Rebuild the item list only when the language or registries change.
        if (currencyLanguage != language || currencyRegistry != registry) {
            final List<CurrencyChoice> entries = new ArrayList<>();
            // Every registered item whose default stack is non-empty becomes a choice, searchable
            // by its lowercase id and name.
            for (final var item : BuiltInRegistries.ITEM) {
                final var candidate = new ItemStack(item);
                if (!candidate.isEmpty()) {
                    final String id = BuiltInRegistries.ITEM.getKey(item).toString();
                    final String name = candidate.getHoverName().getString();
                    entries.add(new CurrencyChoice(id, name, (id + " " + name).toLowerCase(Locale.ROOT), candidate));
                }
            }
            entries.sort(Comparator.comparing(CurrencyChoice::name, String.CASE_INSENSITIVE_ORDER));
            currencyChoices = entries;
            currencyLanguage = language;
            currencyRegistry = registry;
            currencySearch = null;
        }
        final String query = fields[4].toLowerCase(Locale.ROOT).trim();
        // filterPicker is part of the key because only filter mode adds the "any payment" entry.
        final String searchKey = filterPicker + ":" + query;
        if (!searchKey.equals(currencySearch)) {
            final List<CurrencyChoice> filtered = new ArrayList<>();
            // "Any payment" (id "") is offered only in filter mode and only while the search is
            // blank.
            if (filterPicker && query.isEmpty()) {
                filtered.add(new CurrencyChoice("", tr("any_payment"), "", ItemStack.EMPTY));
            }
            // The currency entry matches its display name or the word "antcoins"; a blank search
            // matches everything.
            if ((AntOSPlayerText.currencyName() + " antcoins").toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(new CurrencyChoice("antcoins", AntOSPlayerText.currencyName(), "", ItemStack.EMPTY));
            }
            for (final var choice : currencyChoices) {
                if (choice.searchable().contains(query)) {
                    filtered.add(choice);
                }
            }
            filteredCurrencies = filtered;
            currencySearch = searchKey;
        }
        visibleRows = Math.max(1, (height - 24) / 30);
        maximumScroll = Math.max(0, filteredCurrencies.size() - visibleRows);
        scroll = Math.min(scroll, maximumScroll);
        for (int i = scroll; i < Math.min(filteredCurrencies.size(), scroll + visibleRows); i++) {
            final var choice = filteredCurrencies.get(i);
            final int y = top + 24 + (i - scroll) * 30;
            // Highlights the entry equal to the value being chosen.
            button(g, left, y, width - 8, 28, "", choice.id().equals(filterPicker ? currency : paymentItem), true, () -> {
                // A new filter resets sort to newest and the page to 0, then queries; a payment
                // pick only sets paymentItem.
                if (filterPicker) {
                    currency = choice.id();
                    sort = "newest";
                    page = 0;
                    query();
                } else {
                    paymentItem = choice.id();
                }
                picking = false; scroll = pickerScroll; focus = -1;
            });
            if (!choice.icon().isEmpty()) drawItem(g, choice.icon(), left + 5, y + 5);
            label(g, choice.name(), left + 28, y + 4, width - 41, Ui.TEXT);
            label(g, choice.id(), left + 28, y + 16, width - 41, Ui.TEXT_PLACEHOLDER);
        }
        if (filteredCurrencies.isEmpty()) {
            label(g, tr("no_currencies"), left + 5, top + 36, width - 10,
                    Ui.TEXT_PLACEHOLDER);
        }
        kit.scrollbar(g, left + width - 3, top + 24, visibleRows * 30, visibleRows,
                filteredCurrencies.size(), scroll, maximumScroll, value -> scroll = value);
    }

    /**
     * One picker entry: an item id ("" for any, "antcoins" for the currency), a display name,
     * lowercase search text and an icon stack.
     */
    private record CurrencyChoice(String id, String name, String searchable, ItemStack icon) {}

    /**
     * Stepper for fields[index]: minus stops at 1, plus at maximum, and either press cancels
     * confirm; invalid text counts as 1.
     */
    private void number(final ThemedGraphics g, final int x, final int y, final int width,
                         final int index, final int maximum) {
        button(g, x, y, 20, 18, "\u2212", false, pending == null && positive(index) > 1, () -> {
            fields[index] = Integer.toString(positive(index) - 1);
            confirm = false;
        });
        field(g, x + 23, y, width - 46, index, "1");
        button(g, x + width - 20, y, 20, 18, "+", false, pending == null && positive(index) < maximum, () -> {
            fields[index] = Integer.toString(positive(index) + 1);
            confirm = false;
        });
    }

    /**
     * Draws a stack on a panel square, with its decorations and its item tooltip on hover.
     */
    private void drawItem(final ThemedGraphics g, final ItemStack stack, final int x, final int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, Ui.PANEL);
        g.renderItem(stack, x, y);
        g.source().itemDecorations(font, stack, x, y);
        if (kit.hovered(x, y, 18, 18)) {
            final List<Component> tooltip = Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
            kit.tooltip(String.join("\n", tooltip.stream().map(Component::getString).toList()));
        }
    }

    /**
     * Text input bound to fields[index]; the caret is shown only while focused.
     */
    private void field(final ThemedGraphics g, final int left, final int top, final int width,
                        final int index, final String placeholder) {
        kit.field(g, left, top, width, 18, fields[index], focus == index ? cursor : fields[index].length(),
                focus == index,
                placeholder);
        if (kit.hovered(left, top, width, 18) && focus != index) {
            kit.outline(g, left, top, width, 18, Ui.FOCUS);
        }
        // While all of the text is selected, it is drawn over a highlight bar.
        if (focus == index && selectedText && !fields[index].isEmpty()) {
            g.fill(left + 3, top + 3, left + width - 3, top + 15, Ui.HOVER);
            label(g, fields[index], left + 5, top + 5, width - 10, Ui.TEXT);
        }
        kit.hit(left, top, width, 18, () -> {
            focus = index;
            cursor = fields[index].length();
            // Clicking focuses the field; numeric fields select everything, while the search
            // fields (0 and 4) put the caret at the end.
            selectedText = index != 0 && index != 4;
        });
    }

    /**
     * Draws text trimmed to width; when it was cut, hovering shows the full text.
     */
    private void label(final ThemedGraphics g, final String text, final int x,
                        final int y, final int width, final int color) {
        final String rendered = screen.trimToWidth(text, Math.max(1, width));
        g.drawString(font, rendered, x, y, color, false);
        if (!rendered.equals(text) && kit.hovered(x, y - 1, Math.max(1, width), 11)) {
            kit.tooltip(text);
        }
    }

    /**
     * Amount of a payment item the player holds: the wallet for "antcoins", otherwise matching
     * inventory stacks added up.
     */
    private long owned(final String id) {
        if (id.equals("antcoins")) {
            return data.has("wallet") ? data.get("wallet").getAsLong() : 0;
        }
        // Compared against the item's default stack, so stacks with other components do not count.
        final var wanted = plain(id);
        if (!data.has("inventory")) {
            return 0L;
        }
        long sum = 0;
        for (final var value : data.getAsJsonArray("inventory")) {
            if (value.isJsonNull()) {
                continue;
            }
            final var owned = stack(value.getAsJsonObject());
            if (ItemStack.isSameItemSameComponents(owned, wanted)) {
                sum += owned.getCount();
            }
        }
        return sum;
    }

    /**
     * Parses a stack from JSON with the level's registries and caches it by object identity.
     */
    private ItemStack stack(final JsonObject value) {
        final var cached = previews.get(value);
        if (cached != null) return cached;
        try {
            final var preview = ItemStack.CODEC.parse(RegistryOps.create(
                    JsonOps.INSTANCE,
                    Minecraft.getInstance().level.registryAccess()), value).getOrThrow();
            // Past 512 entries the whole cache is cleared instead of evicting one entry.
            if (previews.size() > 512) previews.clear();
            previews.put(value, preview);
            return preview;
        } catch (final RuntimeException exception) {
            // A failed parse yields an empty stack and is not cached, so it is parsed again next
            // time.
            return ItemStack.EMPTY;
        }
    }

    /**
     * Default stack for an id; text that is not a valid identifier gives an empty stack.
     */
    private static ItemStack plain(final String id) {
        final var identifier = Identifier.tryParse(id);
        return identifier == null ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(identifier));
    }

    /**
     * Display name for a payment id, falling back to the raw id when no stack can be made.
     */
    private static String itemName(final String id) {
        if (id.equals("antcoins")) {
            return AntOSPlayerText.currencyName();
        }
        final var stack = plain(id);
        return stack.isEmpty() ? id : stack.getHoverName().getString();
    }

    /**
     * Multiplies the per-lot price by the lots in long: 5 per lot for 3 lots reads "15 <name>".
     */
    private static String paymentLabel(final JsonObject payment, final int lots) {
        return (long) integer(payment, "quantity") * lots + " "
                + itemName(string(payment, "item"));
    }

    /**
     * True only for a strictly positive int; text too large for an int fails to parse and counts
     * as invalid.
     */
    private boolean validNumber(final int index) {
        try {
            return Integer.parseInt(fields[index]) > 0;
        } catch (final NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Value of a numeric field, with 1 used for any invalid or empty text.
     */
    private int positive(final int index) {
        return validNumber(index) ? Integer.parseInt(fields[index]) : 1;
    }

    /**
     * The key must be present; string returns "" when it is missing.
     */
    private static int integer(final JsonObject value, final String key) { return value.get(key).getAsInt(); }
    private static String string(final JsonObject value, final String key) { return value.has(key) ? value.get(key).getAsString() : ""; }
    private static String tr(final String key) { return Component.translatable("computer.antos.merchant." + key).getString(); }

    /**
     * While a request is pending every click is consumed, and kit sees one only after waiting
     * reaches 0, when only retry and dismiss are registered.
     */
    boolean click(final double mouseX, final double mouseY) {
        if (pending != null) {
            if (waiting == 0) kit.click(mouseX, mouseY, 0);
            return true;
        }
        // Focus is cleared before the click, so it ends up only on a field that was hit.
        focus = -1;
        return kit.click(mouseX, mouseY, 0);
    }

    /**
     * Each wheel notch moves one step: a tour line, a page in the list, or one row elsewhere;
     * wheel-up (positive amount) goes back.
     */
    boolean scroll(final double mouseX, final double mouseY, final double amount) {
        if (pending != null) return true;
        if (tutorial) {
            tutorialScroll = Math.max(0, Math.min(maximumScroll,
                    tutorialScroll - (int) Math.signum(amount)));
        } else if (listing()) {
            turnPage(-(int) Math.signum(amount));
        } else {
            scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) Math.signum(amount)));
        }
        return true;
    }
    /**
     * Scrollbar drags are ignored while a request is pending.
     */
    boolean drag(final double mouseY) { if (pending == null && kit.draggingScrollbar()) { kit.drag(mouseY); return true; } return false; }
    boolean release() { kit.release(); return true; }
    /**
     * The tour also claims the keyboard, so its key handling gets every key.
     */
    boolean typing() { return tutorial || focus >= 0; }

    boolean type(final int codePoint) {
        if (tutorial) return true;
        // Typing is refused with no focus, while pending, for control characters, or at 128 chars
        // unless a selection will be replaced.
        if (focus < 0 || pending != null || Character.isISOControl(codePoint)
                || fields[focus].length() >= 128 && !selectedText) return false;
        // Numeric fields swallow non-digits instead of passing them on.
        if (focus != 0 && focus != 4 && !Character.isDigit(codePoint)) return true;
        if (selectedText) { fields[focus] = ""; cursor = 0; selectedText = false; }
        final String text = new String(Character.toChars(codePoint));
        fields[focus] = fields[focus].substring(0, cursor) + text + fields[focus].substring(cursor);
        // Any edit cancels confirm; editing the currency search jumps the picker back to the top.
        cursor += text.length(); confirm = false; if (focus == 4) scroll = 0; return true;
    }

    // Key codes are USB HID usage IDs.
    boolean key(final int key) {
        // In the tour, Escape finishes, Tab moves focus (back with Shift), Enter, keypad Enter or
        // Space press the focused control or go next, Right and Left page, and Down and Up scroll.
        if (tutorial) {
            if (key == 41) {
                finishTutorial();
            } else if (key == 43) {
                kit.focusNext(KeyboardState.isDown(225) || KeyboardState.isDown(229));
            } else if (key == 40 || key == 88 || key == 44) {
                if (!kit.activateFocused()) tutorialNext();
            } else if (key == 79) {
                tutorialNext();
            } else if (key == 80) {
                tutorialBack();
            } else if (key == 81 || key == 82) {
                tutorialScroll = Math.max(0, Math.min(maximumScroll,
                        tutorialScroll + (key == 81 ? 1 : -1)));
            }
            return true;
        }
        // While pending, only Enter does anything, sending a retry once the wait is over and
        // trading is allowed.
        if (pending != null) {
            if (waiting == 0 && canTrade() && (key == 40 || key == 88)) {
                waiting = 120;
                ComputerNetworking.merchant(pending.toString());
            }
            return true;
        }
        // Tab clears field focus and moves kit focus, backward while either Shift key is held.
        if (key == 43) {
            focus = -1;
            kit.focusNext(KeyboardState.isDown(225) || KeyboardState.isDown(229));
            return true;
        }
        // Escape backs out one level: picker, then review, then wizard stage, then the list.
        if (key == 41) {
            if (picking) { picking = false; scroll = pickerScroll; }
            else if (confirm) confirm = false;
            else if (mode.equals("create") && stage > 0) { stage--; scroll = 0; }
            else { mode = "list"; scroll = listScroll; }
            focus = -1;
            return true;
        }
        if ((key == 40 || key == 88)) {
            // Enter in the search field runs the search from page 0; anywhere else it presses the
            // focused control.
            if (focus == 0) { page = 0; query(); } else kit.activateFocused();
            return true;
        }
        if (focus < 0) return false;
        // Ctrl+A selects the whole field; Ctrl+V feeds the clipboard through type, so pasted text
        // follows the same limits.
        final boolean control = KeyboardState.isDown(224) || KeyboardState.isDown(228);
        if (control && key == 4) {
            selectedText = true;
            cursor = fields[focus].length();
            return true;
        }
        if (control && key == 25) {
            final String text = Minecraft.getInstance().keyboardHandler.getClipboard();
            text.codePoints().filter(value -> !Character.isISOControl(value)).forEach(this::type);
            return true;
        }
        // With a selection, Backspace or Delete clears the whole field.
        if (selectedText && (key == 42 || key == 76)) {
            fields[focus] = "";
            cursor = 0;
            selectedText = false;
            confirm = false;
            return true;
        }
        selectedText = false;
        final String value = fields[focus];
        // Backspace, Delete and the arrow keys step over whole code points, so surrogate pairs are
        // never split.
        if (key == 42 && cursor > 0) {
            fields[focus] = value.substring(0, value.offsetByCodePoints(cursor, -1)) + value.substring(cursor);
            cursor = value.offsetByCodePoints(cursor, -1);
        } else if (key == 76 && cursor < value.length()) {
            fields[focus] = value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1));
        } else if (key == 80) {
            cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
        } else if (key == 79) {
            cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : value.length();
        } else if (key == 74) {
            cursor = 0;
        } else if (key == 77) {
            cursor = value.length();
        }
        // Any other key with focus also cancels confirm and is consumed.
        confirm = false;
        if (focus == 4) scroll = 0;
        return true;
    }

    /**
     * Saves the filters and page, any pending request, and the listing draft when one exists.
     */
    JsonObject saveResume() {
        final JsonObject resume = new JsonObject();
        resume.addProperty("view", view);
        resume.addProperty("search", fields[0]);
        resume.addProperty("currency", currency);
        resume.addProperty("sort", sort);
        resume.addProperty("page", page);
        resume.addProperty("canPay", canPay);
        resume.addProperty("showDispatched", showDispatched);
        if (pending != null) resume.add("pending", pending.deepCopy());
        if (offered != null) {
            resume.add("offered", offered.deepCopy());
            resume.add("payments", payments.deepCopy());
            resume.addProperty("slot", slot);
            resume.addProperty("quantity", fields[1]);
            resume.addProperty("lots", fields[2]);
            resume.addProperty("stage", stage);
        }
        return resume;
    }

    /**
     * Restores state from saveResume; views not in the known list are ignored.
     */
    void loadResume(final JsonObject resume) {
        if (resume.has("view") && List.of("browse", "mine", "deliveries", "history").contains(string(resume, "view"))) {
            view = string(resume, "view");
        }
        if (resume.has("search")) fields[0] = string(resume, "search");
        if (resume.has("currency")) currency = string(resume, "currency");
        if (resume.has("sort")) sort = string(resume, "sort");
        if (resume.has("page")) page = Math.max(0, integer(resume, "page"));
        if (resume.has("canPay")) canPay = resume.get("canPay").getAsBoolean();
        if (resume.has("showDispatched")) showDispatched = resume.get("showDispatched").getAsBoolean();
        if (resume.has("pending")) {
            pending = resume.getAsJsonObject("pending").deepCopy();
            // A restored request shows retry and dismiss at once, since waiting starts at 0.
            waiting = 0;
        }
        if (resume.has("offered")) {
            offered = resume.getAsJsonObject("offered").deepCopy();
            payments.asList().clear();
            payments.addAll(resume.getAsJsonArray("payments"));
            slot = integer(resume, "slot");
            fields[1] = string(resume, "quantity");
            fields[2] = string(resume, "lots");
            // The stage is clamped to 0..2, so a bad stored value still opens a real stage.
            stage = Math.max(0, Math.min(2, integer(resume, "stage")));
        }
    }
}
