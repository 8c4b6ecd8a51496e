/*
 * Provides the shared drawing and text helpers for the JEI recipe categories that show AntOS shop
 * listings, sell rules and task rewards. The drawing helpers fill rectangles in Ui palette
 * colours, and the text helpers return the x just past what they drew so callers can lay pieces
 * out along one line. The resolving helpers turn string ids, '#'-prefixed tag ids and
 * JeiClientState records into ItemStacks, Components and short strings. The requirement helpers
 * read the current JeiClientState definitions on every call.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class JeiDrawing {
    static final int WIDTH = 170;

    // 7x7 coin icon: '#' is the rim colour, '+' the fill colour.
    private static final String[] COIN = {
            "..###..", ".#+++#.", "#++#++#", "#+###+#", "#++#++#", ".#+++#.", "..###.."
    };

    private JeiDrawing() {
    }

    static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * Fills the whole area with the border colour first and then paints over all but the outer
     * pixel, which leaves a 1-pixel frame; doing it in the other order would cover the panel.
     */
    static void panel(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, Ui.BORDER_STRONG);
        g.fill(1, 1, width - 1, height - 1, Ui.PANEL);
    }

    /**
     * The x and y are the item's own top-left corner. A line-coloured 18x18 square starting one
     * pixel up and left is drawn under the 16x16 sunken interior.
     */
    static void slot(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, Ui.LINE);
        g.fill(x, y, x + 16, y + 16, Ui.SURFACE_SUNKEN);
    }

    /**
     * Paints one pixel per pattern character with its top-left at (x, y). Cells marked '.' are
     * skipped, so the background shows through them.
     */
    static void coin(GuiGraphicsExtractor g, int x, int y) {
        for (int row = 0; row < COIN.length; row++) {
            for (int column = 0; column < COIN[row].length(); column++) {
                char pixel = COIN[row].charAt(column);
                if (pixel == '#') {
                    g.fill(x + column, y + row, x + column + 1, y + row + 1, Ui.ACCENT);
                } else if (pixel == '+') {
                    g.fill(x + column, y + row, x + column + 1, y + row + 1, Ui.BRAND_MARK);
                }
            }
        }
    }

    /**
     * Draws unshadowed text and returns the x just past it. Text wider than maxWidth keeps the
     * widest prefix that fits in maxWidth minus the width of "...", and then the ellipsis is
     * appended. If maxWidth is narrower than the ellipsis, the budget clamps to 0 and only "..."
     * is drawn.
     */
    static int text(GuiGraphicsExtractor g, Component text, int x, int y,
                    int maxWidth, int color) {
        Font font = font();
        String value = text.getString();
        if (font.width(value) > maxWidth) {
            value = font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width("...")))
                    + "...";
        }
        g.text(font, value, x, y, color, false);
        return x + font.width(value);
    }

    /**
     * Draws a 1-pixel line at y+4 in the text colour to strike the text through. No truncation is
     * applied.
     */
    static int struck(GuiGraphicsExtractor g, String value, int x, int y, int color) {
        Font font = font();
        g.text(font, value, x, y, color, false);
        int width = font.width(value);
        g.fill(x, y + 4, x + width, y + 5, color);
        return x + width;
    }

    /**
     * Locale.ROOT keeps the grouping the same whatever the player's locale, so 1234567 becomes
     * "1,234,567".
     */
    static String number(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    static Item item(String id) {
        Identifier location = id == null ? null : Identifier.tryParse(id);
        return location == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(location);
    }

    /**
     * Returns EMPTY for unresolved ids rather than an air stack, and raises counts below 1 to 1.
     */
    static ItemStack stack(String id, int count) {
        Item item = item(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, Math.max(1, count));
    }

    /**
     * A '#'-prefixed resource is read as an item tag and gives one stack per tagged item; any
     * other resource gives a single stack. An invalid tag id, an empty tag or an unknown item
     * gives an empty list.
     */
    static List<ItemStack> payment(JeiClientState.Payment payment) {
        List<ItemStack> stacks = new ArrayList<>();
        String resource = payment.resource();
        if (resource.startsWith("#")) {
            Identifier tag = Identifier.tryParse(resource.substring(1));
            if (tag != null) {
                for (Holder<Item> holder : BuiltInRegistries.ITEM
                        .getTagOrEmpty(TagKey.create(Registries.ITEM, tag))) {
                    if (holder.value() != Items.AIR) {
                        stacks.add(new ItemStack(holder.value(), Math.max(1, payment.amount())));
                    }
                }
            }
        } else {
            ItemStack stack = stack(resource, payment.amount());
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    static boolean antcoins(JeiClientState.Payment payment) {
        return payment.type().equals("antcoins");
    }

    static Component currency(long amount) {
        return Component.literal(number(amount) + " " + AntOSPlayerText.currencyName());
    }

    /**
     * Tag ids are returned unchanged, and an id that does not resolve falls back to the raw id.
     */
    static String itemName(String id) {
        if (id.startsWith("#")) {
            return id;
        }
        Item item = item(id);
        return item == Items.AIR ? id : new ItemStack(item).getHoverName().getString();
    }

    /**
     * A non-blank pool item takes priority and fills "{item}" with that item's name. Otherwise, if
     * the name has a placeholder, a non-blank variant mode fills it with a generic phrase, and any
     * mode other than "all" or "random" uses the choose phrase.
     */
    static Component listingName(JeiClientState.Listing listing) {
        String text = Component.translatable(listing.name()).getString();
        if (!listing.poolItem().isBlank()) {
            return Component.literal(text.replace("{item}", itemName(listing.poolItem())));
        }
        if (!listing.variantMode().isBlank() && text.contains("{item}")) {
            String key = switch (listing.variantMode()) {
                case "all" -> "jei.antos.variant.all_name";
                case "random" -> "jei.antos.variant.random_name";
                default -> "jei.antos.variant.choose_name";
            };
            return Component.literal(text.replace("{item}", Component.translatable(key).getString()));
        }
        return Component.literal(text);
    }

    /**
     * The any/all heading appears only with two or more requirements in total; any mode other than
     * "any" uses the all heading. Tasks, disks and commands follow in that order, for example one
     * task and one disk give three lines. Unknown disk ids show the raw id, and command strings
     * are used directly as translation keys.
     */
    static List<Component> requirements(JeiClientState.Unlock unlock) {
        JeiClientState.Definitions definitions = JeiClientState.definitions();
        List<Component> lines = new ArrayList<>();
        int count = unlock.tasks().size() + unlock.disks().size() + unlock.commands().size();
        if (count > 1) {
            lines.add(Component.translatable(unlock.mode().equals("any")
                    ? "jei.antos.requirements.any"
                    : "jei.antos.requirements.all"));
        }
        for (String task : unlock.tasks()) {
            lines.add(Component.translatable("jei.antos.requirement.task",
                    taskTitle(definitions, task)));
        }
        for (String disk : unlock.disks()) {
            String title = definitions.diskTitles().get(disk);
            lines.add(Component.translatable("jei.antos.requirement.disk",
                    title == null ? Component.literal(disk) : Component.translatable(title)));
        }
        for (String command : unlock.commands()) {
            lines.add(Component.translatable("jei.antos.requirement.command",
                    Component.translatable(command)));
        }
        return lines;
    }

    /**
     * Uses the same precedence as requirements(): tasks, then disks, then commands. Returns an
     * empty component when there are none.
     */
    static Component firstRequirement(JeiClientState.Unlock unlock) {
        JeiClientState.Definitions definitions = JeiClientState.definitions();
        if (!unlock.tasks().isEmpty()) {
            return taskTitle(definitions, unlock.tasks().get(0));
        }
        if (!unlock.disks().isEmpty()) {
            String title = definitions.diskTitles().get(unlock.disks().get(0));
            return title == null ? Component.literal(unlock.disks().get(0))
                    : Component.translatable(title);
        }
        if (!unlock.commands().isEmpty()) {
            return Component.translatable(unlock.commands().get(0));
        }
        return Component.empty();
    }

    static Component taskTitle(JeiClientState.Definitions definitions, String task) {
        String title = definitions.taskTitles().get(task);
        return title == null ? Component.literal(task) : Component.translatable(title);
    }

    /**
     * Any reset value other than the two named ones, including an empty one, is labelled as a
     * total limit.
     */
    static Component limit(int limit, String reset) {
        String key = switch (reset) {
            case "minecraft_day" -> "jei.antos.limit.day";
            case "minecraft_week" -> "jei.antos.limit.week";
            default -> "jei.antos.limit.total";
        };
        return Component.translatable(key, number(limit));
    }

    /**
     * Floors to whole minutes with a minimum of 1 and shows the two largest units. For example,
     * 90,061,000 ms is 1501 minutes, shown as "1d 1h". Zero or negative input shows "1m".
     */
    static String duration(long millis) {
        long minutes = Math.max(1L, millis / 60_000L);
        long days = minutes / (60L * 24L);
        long hours = (minutes / 60L) % 24L;
        long rest = minutes % 60L;
        if (days > 0L) {
            return days + "d " + hours + "h";
        }
        if (hours > 0L) {
            return hours + "h " + rest + "m";
        }
        return rest + "m";
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    record Line(Component text, int color, List<Component> tooltip) {
    }
}
