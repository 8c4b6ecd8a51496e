/*
 * Defines a game that can be played on the computer screen, with its ids, a title, an icon and a
 * factory for sessions. Each play runs in a Session created by create(). The Session gets ticks,
 * render calls and key, mouse and character input. Each input method returns whether it handled
 * the event and returns false by default.
 */
package com.eltelio.antos.api.client.game;

import com.eltelio.antos.content.client.ThemedGraphics;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;

public interface ComputerGame {
    Identifier id();

    Identifier diskId();

    default boolean includedByDefault() {
        return false;
    }

    String title();

    default GameIcon icon() {
        return GameIcon.DEFAULT;
    }

    Session create();

    interface Session {
        default void tick() {
        }

        void render(ThemedGraphics graphics, Font font, int screenLeft, int screenTop, int screenWidth, int screenHeight);

        /**
         * Falls back to the overload without mouse position, so a session that ignores the mouse
         * only has to implement that one.
         */
        default void render(ThemedGraphics graphics, Font font, int screenLeft, int screenTop, int screenWidth, int screenHeight, int mouseX, int mouseY) {
            render(graphics, font, screenLeft, screenTop, screenWidth, screenHeight);
        }

        default boolean keyPressed(int keyCode) {
            return false;
        }

        default boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }

        default boolean charTyped(char codePoint) {
            return false;
        }

        default void close() {
        }
    }
}
