/*
 * The Antazon window: the shop's catalog, a product page (what it gives, the variant and payment
 * option to choose, stock and limits, the amount and Buy), the sell prices with Sell, the wallet, and
 * the receipt of the latest order or sale on the status line. The catalog is asked for
 * whenever the window appears, when a reset starts the tour again and after each accepted order or sale,
 * whose answer also plays its cue. The tour shows over the window while the shop says it is due,
 * until the player goes through its steps.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.AntazonClientState;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Runs as a polled app: tick watches the shop's client state each frame and turns a new
 * transaction into a sound, a status line and a fresh catalog request, while render draws the
 * current view from that same state. During drawing every button and row registers its click area
 * with the kit, and click, drag and release hand the mouse to the kit, so clicks act on the areas
 * of the latest frame. The view, the product and the Back target are the only fields saved for
 * resume; the chosen payment, variant and amount always start fresh.
 */
final class AntazonApp extends ComputerApp {
    /**
     * Height of one list row in pixels; rows are filled 2 px shorter to leave a gap, and one
     * scroll notch moves one row.
     */
    private static final int ROW = 24;
    /**
     * The tour's text keys run tour.0 to tour.2, and the last step shows Done instead of Next.
     */
    private static final int TOUR_STEPS = 3;

    /**
     * Collects this frame's click areas, buttons and scrollbar; render must call begin before
     * anything registers.
     */
    private final AppKit kit = new AppKit(this);
    /** catalog, product or prices. */
    private String view = "catalog";
    /**
     * Compared with each product row's id on every frame, so the page follows catalog updates and
     * shows the empty text if the product leaves the catalog.
     */
    private String product = "";
    /** Where the product page's Back button leads. */
    private String back = "catalog";
    /** The chosen payment option and variant, and the amount to buy or sell. */
    private int payment, variant, quantity = 1;
    /**
     * maximumScroll is worked out by list during render, so the wheel clamps against the size of
     * the last drawn list; tourStep counts from 0.
     */
    private int scroll, maximumScroll, tourStep;
    private String status = "";
    private int statusColor = Ui.TEXT_MUTED;
    /**
     * Starts at the revision already stored, so a transaction that existed before this app was
     * made plays no cue and sets no status.
     */
    private long seenTransaction = revision();
    /**
     * wasOpen and tourDue hold the previous tick's values, so tick can act only on a change;
     * tourDone hides the tour until it is due again.
     */
    private boolean wasOpen, tourDue, tourDone;

    /**
     * Choices are reset because they are indexes into the previous product's lists; variant 3 kept
     * on a product with two variants would point past the end.
     */
    void openProduct(String id, String from) {
        product = id;
        back = from;
        payment = 0;
        variant = 0;
        quantity = 1;
        show("product");
    }

    void showPrices() {
        quantity = 1;
        show("prices");
    }

    /** A notification of a sale opens the prices, of an order the shop, with the latest receipt of its kind below. */
    void openNotification(String kind) {
        // A sale shows the prices with the amount reset to 1; any other kind shows the catalog.
        if (kind.equals("sale")) showPrices();
        else show("catalog");
        AntazonClientState.Transaction latest = AntazonClientState.transaction();
        // The receipt is shown only when the latest transaction is of the asked kind and
        // succeeded; otherwise the status line keeps its text.
        if (latest != null && latest.kind().equals(kind) && latest.error().isEmpty()) status(receipt(latest), Ui.ACCENT);
    }

    /**
     * Each view starts scrolled to the top.
     */
    private void show(String next) {
        view = next;
        scroll = 0;
    }

    @Override
    void tick() {
        // True when any window in the session is an Antazon window, not only this one.
        boolean open = screen.session.windows.stream().anyMatch(w -> w.type.equals("ANTAZON"));
        boolean tour = AntazonClientState.tour();
        // The tour has just become due, so it starts again from its first step.
        if (tour && !tourDue) {
            tourDone = false;
            tourStep = 0;
        }
        // A tour started again by a reset finds the shop cleared; the catalog keeps it due.
        if (open && (!wasOpen || tour && !tourDue && AntazonClientState.products().isEmpty())) ComputerNetworking.requestAntazonCatalog();
        // Stored after the request, so an open window asks once when it appears rather than every
        // tick.
        wasOpen = open;
        tourDue = tour;
        AntazonClientState.Transaction latest = AntazonClientState.transaction();
        // Each transaction is handled once, found by its revision changing.
        if (latest == null || latest.revision() == seenTransaction) return;
        seenTransaction = latest.revision();
        if (latest.error().isEmpty()) {
            AntOSUiSounds.play(latest.kind().equals("order") ? AntOSUiSounds.Cue.ORDER : AntOSUiSounds.Cue.SALE);
            status(receipt(latest), Ui.ACCENT);
            // Stock, limits and deals have moved.
            ComputerNetworking.requestAntazonCatalog();
        } else {
            AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
            // The error code picks a lang key; with no translation the raw code is shown.
            status(Component.translatableWithFallback("computer.antos.antazon.error." + latest.error(), latest.error()).getString(), Ui.ERROR);
        }
    }

    private static long revision() {
        AntazonClientState.Transaction latest = AntazonClientState.transaction();
        // With no transaction yet the revision reads as 0.
        return latest == null ? 0 : latest.revision();
    }

    // region Drawing

    @Override
    void render(ThemedGraphics g, int x, int y, int width, int height) {
        kit.begin();
        kit.clip(x, y, width, height);
        screen.drawFilterButton(g, x + 4, y + 3, 60, !view.equals("prices"), tr("shop"));
        kit.hit(x + 4, y + 3, 60, 17, () -> AntOSUiSounds.action(() -> show("catalog")));
        screen.drawFilterButton(g, x + 68, y + 3, 60, view.equals("prices"), tr("sell"));
        kit.hit(x + 68, y + 3, 60, 17, () -> AntOSUiSounds.action(this::showPrices));
        kit.button(g, x + 132, y + 3, 60, 17, tr("refresh"), false, true, ComputerNetworking::requestAntazonCatalog);
        String wallet = tr("wallet", AntazonClientState.wallet(), AntOSPlayerText.currencyName());
        g.drawString(font, wallet, x + width - 6 - font.width(wallet), y + 8, Ui.ACCENT, false);
        // The view area starts below the tab row and leaves 14 px at the bottom for the status
        // line.
        int top = y + 24, h = height - 38;
        switch (view) {
            case "product" -> renderProduct(g, x, top, width, h);
            case "prices" -> renderPrices(g, x, top, width, h);
            default -> renderCatalog(g, x, top, width, h);
        }
        // The list narrows the clip to its own area, so the full window is restored before the
        // status line.
        kit.clip(x, y, width, height);
        g.drawString(font, screen.trimToWidth(status, width - 12), x + 6, y + height - 11, statusColor, false);
        // Drawn last so the tour lies over the view.
        if (AntazonClientState.tour() && !tourDone) renderTour(g, x, y, width, height);
    }

    private void renderCatalog(ThemedGraphics g, int x, int y, int width, int height) {
        List<AntazonClientState.ProductRow> products = AntazonClientState.products();
        if (products.isEmpty()) {
            g.drawString(font, tr("empty"), x + 6, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        list(g, x, y, width, height, products.size(), (index, ry) -> {
            AntazonClientState.ProductRow row = products.get(index);
            boolean hover = kit.hovered(x + 2, ry, width - 10, ROW - 2);
            g.fill(x + 2, ry, x + width - 8, ry + ROW - 2, hover ? Ui.HOVER : Ui.PANEL);
            screen.renderArchiveAsset(g, icon(row), "", "", "", x + 13, ry + 11, 20, 0f, 1f);
            g.drawString(font, screen.trimToWidth(name(row), width - 150), x + 26, ry + 3, row.locked() ? Ui.TEXT_DISABLED : Ui.TEXT_STRONG, false);
            // Locked wins over out of rotation, which wins over a deal; an ordinary product shows
            // no note.
            String note = row.locked() ? tr("locked") : !row.available() ? tr("not_in_rotation")
                    : row.deal() != null ? tr("deal", Component.translatable(row.deal().label()).getString(), row.deal().discount()) : "";
            g.drawString(font, screen.trimToWidth(note, width - 150), x + 26, ry + 13, Ui.TEXT_MUTED, false);
            // The row shows the price of the first payment option, or nothing when there is none.
            String price = row.payments().isEmpty() ? "" : price(row, 0);
            g.drawString(font, price, x + width - 12 - font.width(price), ry + 8, Ui.ACCENT, false);
            kit.hit(x + 2, ry, width - 10, ROW - 2, () -> AntOSUiSounds.action(() -> openProduct(row.id(), "catalog")));
        });
    }

    private void renderProduct(ThemedGraphics g, int x, int y, int width, int height) {
        kit.button(g, x + 4, y, 50, 16, tr("back"), false, true, () -> show(back));
        AntazonClientState.ProductRow row = null;
        // Scans the whole list and keeps the last match.
        for (AntazonClientState.ProductRow candidate : AntazonClientState.products()) if (candidate.id().equals(product)) row = candidate;
        if (row == null) {
            g.drawString(font, tr("empty"), x + 60, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        // A final copy for the Buy lambda, since row is reassigned above.
        AntazonClientState.ProductRow chosen = row;
        screen.renderArchiveAsset(g, icon(row), "", "", "", x + 29, y + 46, 36, 0f, 1f);
        int left = x + 60, right = x + width - 8, cy = y + 4;
        g.drawString(font, screen.trimToWidth(name(row), right - left), left, cy, Ui.TEXT_STRONG, false);
        cy += 14;
        for (JeiClientState.Stack reward : row.rewards()) {
            g.drawString(font, screen.trimToWidth(reward.count() + " x " + itemName(reward.item()), right - left), left, cy, Ui.TEXT, false);
            cy += 11;
        }
        if (!row.variants().isEmpty()) {
            List<String> names = row.variants().stream().map(AntazonApp::itemName).toList();
            // An empty mode reads as all, which lists every variant as one wrapped line; only
            // choose shows picking chips.
            String mode = row.variantMode().isEmpty() ? "all" : row.variantMode();
            g.drawString(font, tr("variants." + mode), left, cy, Ui.TEXT_MUTED, false);
            if (mode.equals("choose")) cy = chips(g, left, cy + 11, right, names, variant, index -> variant = index);
            else cy = screen.wrap(g, String.join(", ", names), left, cy + 11, right - left, Ui.TEXT) + 2;
        }
        g.drawString(font, tr("pay_with"), left, cy, Ui.TEXT_MUTED, false);
        List<String> prices = new ArrayList<>();
        for (int i = 0; i < row.payments().size(); i++) prices.add(price(row, i));
        cy = chips(g, left, cy + 11, right, prices, payment, index -> payment = index);
        List<String> notes = new ArrayList<>();
        if (row.deal() != null) notes.add(tr("deal", Component.translatable(row.deal().label()).getString(), row.deal().discount()));
        if (row.stock() >= 0) notes.add(tr("stock", row.stock()));
        if (row.limit() >= 0) notes.add(tr("limit", row.limit()));
        if (row.locked()) notes.add(tr("locked_by", String.join(", ", row.unlockDisks().stream().map(AntazonApp::diskName).toList())));
        else if (!row.available()) notes.add(tr("not_in_rotation"));
        for (String note : notes) cy = screen.wrap(g, note, left, cy, right - left, row.locked() ? Ui.ERROR : Ui.TEXT_MUTED);
        int by = y + height - 18;
        quantity(g, left, by, 64);
        // A negative stock or limit adds no note and does not block, while 0 disables Buy; so do a
        // lock, no rotation or no payment option.
        boolean buyable = !row.locked() && row.available() && row.stock() != 0 && row.limit() != 0 && !row.payments().isEmpty();
        kit.button(g, right - 62, by, 62, 16, tr("buy"), true, buyable, () -> buy(chosen));
    }

    private void renderPrices(ThemedGraphics g, int x, int y, int width, int height) {
        g.drawString(font, tr("amount"), x + 6, y + 4, Ui.TEXT_MUTED, false);
        // Selling allows up to 36 * 64 = 2304 at once, buying up to 64.
        quantity(g, x + 60, y, 36 * 64);
        List<AntazonClientState.PriceRow> prices = AntazonClientState.prices();
        if (prices.isEmpty()) {
            g.drawString(font, tr("empty"), x + 6, y + 24, Ui.TEXT_MUTED, false);
            return;
        }
        list(g, x, y + 20, width, height - 20, prices.size(), (index, ry) -> {
            AntazonClientState.PriceRow row = prices.get(index);
            g.fill(x + 2, ry, x + width - 8, ry + ROW - 2, Ui.PANEL);
            screen.renderArchiveAsset(g, row.item(), "", "", "", x + 13, ry + 11, 20, 0f, 1f);
            g.drawString(font, screen.trimToWidth(itemName(row.item()), width - 150), x + 26, ry + 3, row.locked() ? Ui.TEXT_DISABLED : Ui.TEXT_STRONG, false);
            String note = row.locked() ? tr("locked_by", String.join(", ", row.unlockDisks().stream().map(AntazonApp::diskName).toList()))
                    : tr("each", row.value(), AntOSPlayerText.currencyName()) + (row.limit() >= 0 ? "  " + tr("limit", row.limit()) : "");
            g.drawString(font, screen.trimToWidth(note, width - 100), x + 26, ry + 13, Ui.TEXT_MUTED, false);
            // Sell is enabled unless the item is locked or its limit is 0; a negative limit counts
            // as none.
            kit.button(g, x + width - 66, ry + 3, 54, 16, tr("sell_button"), false, !row.locked() && row.limit() != 0, () -> sell(row));
        });
    }

    private void renderTour(ThemedGraphics g, int x, int y, int width, int height) {
        kit.block(x, y, width, height);
        int top = y + height - 74;
        g.fill(x + 8, top, x + width - 8, y + height - 6, Ui.PANEL);
        screen.box(g, x + 8, top, x + width - 8, y + height - 6, Ui.BORDER_STRONG);
        // Shown 1-based, e.g. step 0 reads as 1 of 3.
        g.drawString(font, tr("tour.title", tourStep + 1, TOUR_STEPS), x + 14, top + 6, Ui.ACCENT, false);
        screen.wrapLimited(g, tr("tour." + tourStep), x + 14, top + 19, width - 28, y + height - 26, Ui.TEXT);
        boolean last = tourStep == TOUR_STEPS - 1;
        kit.button(g, x + width - 74, y + height - 26, 60, 16, tr(last ? "tour.done" : "tour.next"), true, true, () -> {
            if (last) tourDone = true;
            else tourStep++;
        });
    }

    /** Rows of ROW px under a scrollbar; draw gets each visible row's index and top. */
    private void list(ThemedGraphics g, int x, int y, int width, int height, int count, RowDrawer draw) {
        int content = count * ROW;
        // Example: 10 rows are 240 px; in a 100 px area the maximum scroll is 140, and a stored
        // scroll of 200 is cut back to 140.
        maximumScroll = Math.max(0, content - height);
        scroll = Math.max(0, Math.min(maximumScroll, scroll));
        kit.clip(x, y, width, height);
        screen.enableComputerScissor(g, x, y, x + width, y + height);
        try {
            for (int i = 0; i < count; i++) {
                int ry = y + i * ROW - scroll;
                // Only rows that reach into the area are drawn; the scissor trims the part that
                // overhangs.
                if (ry + ROW >= y && ry <= y + height) draw.draw(i, ry);
            }
        } finally {
            // In finally so the scissor is turned off even when drawing a row throws.
            g.disableScissor();
        }
        kit.scrollbar(g, x + width - 5, y, height, height, content, scroll, maximumScroll, value -> scroll = value);
    }

    private interface RowDrawer {
        void draw(int index, int y);
    }

    /** Chips that wrap at right, one of them chosen; returns the y below them. */
    private int chips(ThemedGraphics g, int x, int y, int right, List<String> labels, int chosen, IntConsumer pick) {
        int cx = x;
        for (int i = 0; i < labels.size(); i++) {
            // A chip is its label plus 12 px, but never wider than the whole line.
            int w = Math.min(right - x, font.width(labels.get(i)) + 12);
            // Wraps only when the chip is not first on its line, so an overly wide chip still gets
            // placed.
            if (cx > x && cx + w > right) {
                cx = x;
                y += 20;
            }
            int index = i;
            screen.drawFilterButton(g, cx, y, w, chosen == i, labels.get(i));
            kit.hit(cx, y, w, 17, () -> AntOSUiSounds.action(() -> pick.accept(index)));
            cx += w + 4;
        }
        // The y below the last line of chips, each 20 px tall plus a 1 px gap.
        return y + 21;
    }

    private void quantity(ThemedGraphics g, int x, int y, int maximum) {
        int[] steps = {-16, -1, 1, 16};
        for (int i = 0; i < steps.length; i++) {
            int step = steps[i];
            // The two minus buttons sit at x and x + 24, the plus buttons 34 px further right,
            // leaving room for the amount drawn at x + 64.
            int bx = x + i * 24 + (i >= 2 ? 34 : 0);
            kit.button(g, bx, y, 22, 16, (step > 0 ? "+" : "") + step, false, true,
                    () -> quantity = Math.max(1, Math.min(maximum, quantity + step)));
        }
        g.drawCenteredString(font, String.valueOf(quantity), x + 64, y + 4, Ui.TEXT_STRONG);
    }

    // endregion

    private void buy(AntazonClientState.ProductRow row) {
        Identifier id = Identifier.tryParse(row.id());
        if (id == null) return;
        // A variant is sent only in choose mode and only while the index is within the list;
        // otherwise null.
        Identifier chosen = row.variantMode().equals("choose") && variant < row.variants().size() ? Identifier.tryParse(row.variants().get(variant)) : null;
        // Keeps the payment index within the options; Buy is enabled only with at least one
        // option, so the index is never below 0 here.
        ComputerNetworking.buyAntazon(id, Math.min(payment, row.payments().size() - 1), quantity, chosen);
        // Stays until tick sees the reply and puts its receipt or error there.
        status(tr("ordering"), Ui.TEXT_MUTED);
    }

    private void sell(AntazonClientState.PriceRow row) {
        Identifier item = Identifier.tryParse(row.item());
        if (item == null) return;
        ComputerNetworking.sellAntazon(item, quantity);
        status(tr("selling"), Ui.TEXT_MUTED);
    }

    /** "Ordered 2 x Glass bundle for 40 Antcoins" or "Sold 16 x Apple for 32 Antcoins". */
    private static String receipt(AntazonClientState.Transaction transaction) {
        // A missing field or one of the wrong type throws, and the receipt then falls back to an
        // empty line.
        JsonObject answer = transaction.answer();
        try {
            if (transaction.kind().equals("order")) {
                return tr("ordered", answer.get("quantity").getAsInt(), Component.translatable(answer.get("name").getAsString()).getString(),
                        payment(answer.get("type").getAsString(), answer.get("resource").getAsString(), answer.get("paid").getAsLong()));
            }
            return tr("sold", answer.get("count").getAsInt(), itemName(answer.get("item").getAsString()),
                    answer.get("credited").getAsLong(), AntOSPlayerText.currencyName());
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /** The price of one unit with a payment option, at the deal's price while a deal runs. */
    private static String price(AntazonClientState.ProductRow row, int index) {
        JeiClientState.Payment option = row.payments().get(index);
        // Deal prices line up with the payment options by index; an option past the end of the
        // deal's list keeps its normal price.
        long amount = row.deal() != null && index < row.deal().prices().size() ? row.deal().prices().get(index) : option.amount();
        return payment(option.type(), option.resource(), amount);
    }

    private static String payment(String type, String resource, long amount) {
        // The antcoins type reads as a sum in the currency; any other type as a count of the
        // resource item.
        return type.equals("antcoins") ? amount + " " + AntOSPlayerText.currencyName() : amount + " x " + itemName(resource);
    }

    private static String icon(AntazonClientState.ProductRow row) {
        // The icon is the first reward, then the pool item, then the first variant, else blank.
        if (!row.rewards().isEmpty()) return row.rewards().getFirst().item();
        if (!row.poolItem().isEmpty()) return row.poolItem();
        return row.variants().isEmpty() ? "" : row.variants().getFirst();
    }

    private static String name(AntazonClientState.ProductRow row) {
        return Component.translatable(row.name()).getString();
    }

    /** An item's name; a tag ("#...") and an unknown id read as written. */
    private static String itemName(String id) {
        // A tag or an id that does not parse is returned as written, as is an id with no
        // registered item.
        Identifier key = id.startsWith("#") ? null : Identifier.tryParse(id);
        if (key == null) return id;
        return BuiltInRegistries.ITEM.getOptional(key).map(item -> new ItemStack(item).getHoverName().getString()).orElse(id);
    }

    private static String diskName(String id) {
        ComputerGuideData.Disk disk = ComputerGuideData.disk(Identifier.tryParse(id));
        // A disk unknown to the guide shows its raw id.
        return disk == null ? id : Component.translatable(disk.titleKey()).getString();
    }

    private void status(String text, int color) {
        status = text;
        statusColor = color;
    }

    // region Input

    @Override
    boolean click(ComputerScreen.Window window, double mouseX, double mouseY, int button, int x, int y, int width, int height) {
        // Every click inside the window is taken, whether or not it hit anything.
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
        // One notch moves one row whatever the amount; a positive amount scrolls up, clamped to
        // the last drawn list.
        scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) Math.signum(amount) * ROW));
        return true;
    }

    @Override
    boolean key(ComputerScreen.Window window, int key, int scancode, int modifiers) {
        // Only key code 41 on the product page is taken, acting like the Back button; any other
        // key is left to the caller.
        if (key != 41 || !view.equals("product")) return false;
        show(back);
        return true;
    }

    // endregion

    @Override
    JsonObject saveResume() {
        // Payment, variant and amount are not saved, so a resumed product page starts with default
        // choices.
        JsonObject json = new JsonObject();
        json.addProperty("view", view);
        json.addProperty("product", product);
        json.addProperty("back", back);
        return json;
    }

    @Override
    void loadResume(JsonObject json) {
        // A missing key reads as catalog, and an unknown view falls back to the catalog; a product
        // page is rebuilt through openProduct.
        String saved = json.has("view") ? json.get("view").getAsString() : "catalog";
        String from = json.has("back") ? json.get("back").getAsString() : "catalog";
        if (saved.equals("product") && json.has("product")) openProduct(json.get("product").getAsString(), from);
        else show(saved.equals("prices") ? saved : "catalog");
    }

    private static String tr(String key, Object... arguments) {
        // Every text key sits under computer.antos.antazon.
        return Component.translatable("computer.antos.antazon." + key, arguments).getString();
    }
}
