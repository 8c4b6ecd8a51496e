/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util;

import java.util.function.BiConsumer;
import net.minecraft.network.chat.Style;

/** A line ready to draw: styled runs in visual order. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = action -> {};

    void forEachRun(BiConsumer<Style, String> action);

    default String getString() {
        StringBuilder text = new StringBuilder();
        forEachRun((style, run) -> text.append(run));
        return text.toString();
    }

    static FormattedCharSequence forward(String text, Style style) {
        return action -> action.accept(style, text);
    }

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return action -> {
            first.forEachRun(action);
            second.forEachRun(action);
        };
    }
}
