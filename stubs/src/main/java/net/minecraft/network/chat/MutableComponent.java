/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Either literal text or a translation key (resolved on every read through Language.getInstance()). */
public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args.clone();
    }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return withStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public void forEachRun(BiConsumer<Style, String> action) {
        runs(Style.EMPTY, action);
    }

    private void runs(Style parent, BiConsumer<Style, String> action) {
        Style own = style.inherit(parent);
        if (text != null) {
            if (!text.isEmpty()) action.accept(own, text);
        } else {
            String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
            List<Object> parts = parts(format);
            if (parts == null) action.accept(own, format);
            else for (Object part : parts) {
                if (part instanceof String plain) action.accept(own, plain);
                else if (args[(Integer) part] instanceof MutableComponent arg) arg.runs(own, action);
                else if (args[(Integer) part] instanceof Component arg) arg.forEachRun((s, r) -> action.accept(s.inherit(own), r));
                else action.accept(own, String.valueOf(args[(Integer) part]));
            }
        }
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent mutable) mutable.runs(own, action);
            else sibling.forEachRun((runStyle, run) -> action.accept(runStyle.inherit(own), run));
        }
    }

    /** Splits format into text (String) and argument indexes (Integer) for %s, %N$s and %%; null when malformed. */
    private List<Object> parts(String format) {
        List<Object> parts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%') {
                plain.append(c);
                continue;
            }
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) end++;
            int index;
            if (end == i + 1 && end < format.length() && format.charAt(end) == '%') {
                plain.append('%');
                i = end;
                continue;
            } else if (end == i + 1 && end < format.length() && format.charAt(end) == 's') {
                index = next++;
                i = end;
            } else if (end > i + 1 && end + 1 < format.length() && format.charAt(end) == '$' && format.charAt(end + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, end)) - 1;
                i = end + 1;
            } else {
                return null;
            }
            if (index < 0 || index >= args.length) return null;
            if (!plain.isEmpty()) parts.add(plain.toString());
            plain.setLength(0);
            parts.add(index);
        }
        if (!plain.isEmpty()) parts.add(plain.toString());
        return parts;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent that && Objects.equals(text, that.text)
                && Objects.equals(key, that.key) && Objects.equals(fallback, that.fallback)
                && Arrays.equals(args, that.args) && style.equals(that.style) && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, fallback, Arrays.hashCode(args), style, siblings); }

    /**
     * In this stub this gives only the plain text of all runs, whereas Minecraft's
     * MutableComponent.toString gives a debug form built from its contents, adding the style and
     * siblings when they are set.
     */
    @Override
    public String toString() { return getString(); }
}
