/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

/** Text made of runs, each a string in one fully resolved style, in logical order. */
public interface FormattedText {
    void forEachRun(BiConsumer<Style, String> action);

    default String getString() {
        StringBuilder text = new StringBuilder();
        forEachRun((style, run) -> text.append(run));
        return text.toString();
    }

    static FormattedText of(String text, Style style) {
        return action -> action.accept(style, text);
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        List<FormattedText> copy = List.copyOf(parts);
        return action -> copy.forEach(part -> part.forEachRun(action));
    }
}
