/*
 * Names of AntPaint files. A base name is 1 to 48 letters, digits, spaces, '_', '-' or '.',
 * starts with a letter, digit, '_' or '-', does not end in a space or '.', and holds no "..".
 * normalize takes a base or a name ending in ".antpaint" (any case) and gives base + ".antpaint".
 */
package com.eltelio.antos.content.computer.paint;

import java.util.Locale;
import java.util.regex.Pattern;

public final class AntPaintFilename {
    private static final String EXTENSION = ".antpaint";
    private static final Pattern BASE = Pattern.compile("[\\p{L}\\p{N}_-][\\p{L}\\p{N} _.-]{0,47}");

    private AntPaintFilename() {
    }

    public static boolean isValid(String base) {
        return base != null && BASE.matcher(base).matches() && !base.contains("..")
                && !base.endsWith(" ") && !base.endsWith(".");
    }

    public static String normalize(String name) {
        String base = name != null && name.toLowerCase(Locale.ROOT).endsWith(EXTENSION)
                ? name.substring(0, name.length() - EXTENSION.length()) : name;
        if (!isValid(base)) {
            throw new IllegalArgumentException("Invalid painting name: " + name);
        }
        return base + EXTENSION;
    }
}
