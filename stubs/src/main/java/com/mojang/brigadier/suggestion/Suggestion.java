/* Stand-in for Brigadier written for this project from its callers; not the real library. */
package com.mojang.brigadier.suggestion;

/** Replace input from start to the end with text. */
public record Suggestion(int start, String text) {
    public String getText() { return text; }

    public String apply(String input) {
        return input.substring(0, start) + text;
    }
}
