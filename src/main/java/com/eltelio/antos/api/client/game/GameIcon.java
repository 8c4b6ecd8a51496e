/*
 * Describes how a game icon is drawn, as one of six immutable variants: an item or entity by id, a
 * sized texture, a sprite texture, a custom painter, or a badge layered over a base. Static
 * factories build the variants. The single-argument item and entity factories set the tint flag to
 * false. Each record's compact constructor rejects null parts, so every constructed icon has all
 * its parts present.
 */
package com.eltelio.antos.api.client.game;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.client.ThemedGraphics;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public sealed interface GameIcon permits GameIcon.Item, GameIcon.Entity, GameIcon.Texture, GameIcon.Sprite, GameIcon.Custom, GameIcon.Layered {
    /**
     * Icon that ComputerGame.icon() returns unless a game overrides it: a sprite of the desktop
     * games texture.
     */
    GameIcon DEFAULT = sprite(Identifier.fromNamespaceAndPath(AntOS.MODID, "textures/gui/desktop/games.png"));

    static GameIcon item(Identifier itemId) {
        return new Item(itemId, false);
    }

    static GameIcon item(Identifier itemId, boolean greenTint) {
        return new Item(itemId, greenTint);
    }

    static GameIcon entity(Identifier entityId) {
        return new Entity(entityId, false);
    }

    static GameIcon entity(Identifier entityId, boolean greenTint) {
        return new Entity(entityId, greenTint);
    }

    static GameIcon texture(Identifier texture, int width, int height) {
        return new Texture(texture, width, height);
    }

    static GameIcon sprite(Identifier texture) {
        return new Sprite(texture);
    }

    static GameIcon custom(Painter painter) {
        return new Custom(painter);
    }

    static GameIcon layered(GameIcon base, GameIcon badge) {
        return new Layered(base, badge);
    }

    record Item(Identifier itemId, boolean greenTint) implements GameIcon {
        public Item {
            Objects.requireNonNull(itemId, "itemId");
        }
    }

    record Entity(Identifier entityId, boolean greenTint) implements GameIcon {
        public Entity {
            Objects.requireNonNull(entityId, "entityId");
        }
    }

    record Texture(Identifier texture, int width, int height) implements GameIcon {
        public Texture {
            Objects.requireNonNull(texture, "texture");
            // Zero or negative sizes are rejected, so texture(id, 16, 0) throws
            // IllegalArgumentException.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Texture size must be positive");
            }
        }
    }

    record Sprite(Identifier texture) implements GameIcon {
        public Sprite {
            Objects.requireNonNull(texture, "texture");
        }
    }

    record Custom(Painter painter) implements GameIcon {
        public Custom {
            Objects.requireNonNull(painter, "painter");
        }
    }

    /**
     * Layers can nest, since base and badge may each be any GameIcon, including another Layered.
     */
    record Layered(GameIcon base, GameIcon badge) implements GameIcon {
        public Layered {
            Objects.requireNonNull(base, "base");
            Objects.requireNonNull(badge, "badge");
        }
    }

    @FunctionalInterface
    interface Painter {
        /**
         * Receives the target rectangle and a tint flag from the caller, and draws entirely on its
         * own, because Custom carries no tint of its own.
         */
        void paint(ThemedGraphics graphics, int x, int y, int width, int height, boolean greenTint);
    }
}
