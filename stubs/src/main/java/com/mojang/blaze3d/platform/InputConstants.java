/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.platform;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    /** Reads a saved key name: key.keyboard.N, key.mouse.N or key.keyboard.unknown. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            String prefix = type.prefix;
            // A name that is not a prefix plus a number, such as key.keyboard.a, gives UNKNOWN
            // here, whereas Minecraft recognises named keys like that.
            if (name != null && name.startsWith(prefix)) {
                try {
                    return new Key(type, Integer.parseInt(name.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                    return UNKNOWN;
                }
            }
        }
        return UNKNOWN;
    }

    public static Key getKey(KeyEvent event) {
        return new Key(Type.KEYBOARD, event.key());
    }

    public static boolean isKeyDown(int key) {
        // Held keys come only from setKeyDown, unlike Minecraft, which asks GLFW for the window's
        // key state.
        return HELD.contains(key);
    }

    /** Lets the host mark a key as held or released. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    public enum Type {
        KEYBOARD("key.keyboard."), MOUSE("key.mouse.");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The saved form that getKey(String) reads back. */
        public String getName() {
            return value < 0 ? type.prefix + "unknown" : type.prefix + value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
