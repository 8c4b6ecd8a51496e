/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named action bound to a keyboard key (SDL scancode; -1 unbound) that counts its presses. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode < 0 ? InputConstants.UNKNOWN : InputConstants.getKey("key.keyboard." + keyCode);
        ALL.add(this);
    }

    /** The runner's key press outside a screen: each mapping bound to this key counts one click. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (!mapping.isUnbound() && mapping.key.getValue() == keyCode) mapping.clickCount++;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /** Takes one counted press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The saved form of the bound key, which InputConstants.getKey(String) reads back. */
    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        if (isUnbound()) return Component.translatableWithFallback("key.keyboard.unknown", "Not bound");
        int code = key.getValue();
        if (code >= 4 && code <= 29) return Component.literal(String.valueOf((char) ('A' + code - 4)));
        if (code >= 30 && code <= 38) return Component.literal(String.valueOf((char) ('1' + code - 30)));
        if (code >= 58 && code <= 69) return Component.literal("F" + (code - 57));
        return Component.literal(switch (code) {
            case 39 -> "0";
            case 40 -> "Enter";
            case 41 -> "Escape";
            case 42 -> "Backspace";
            case 43 -> "Tab";
            case 44 -> "Space";
            case 79 -> "Right";
            case 80 -> "Left";
            case 81 -> "Down";
            case 82 -> "Up";
            default -> "Key " + code;
        });
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
    }
}
