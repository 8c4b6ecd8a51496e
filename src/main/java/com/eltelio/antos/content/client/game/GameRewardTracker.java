/*
 * Turns reward replies into a short popup on a game screen. The constructor records the current
 * revision, tick compares against it to spot new replies, and render draws the message until a
 * 3.5-second deadline passes.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.network.ComputerNetworking;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

final class GameRewardTracker {
    private long seenRevision;
    private Component popup;
    private long popupUntil;

    GameRewardTracker() {
        GameRewardClientState.Update update = GameRewardClientState.get();
        // Because the tracker starts from the current revision, a reply that arrived before it
        // existed is never shown.
        this.seenRevision = update == null ? 0L : update.revision();
    }

    void claim(String mode) {
        ComputerNetworking.claimGameReward(mode);
    }

    void tick() {
        GameRewardClientState.Update update = GameRewardClientState.get();
        if (update == null || update.revision() == this.seenRevision) return;
        this.seenRevision = update.revision();
        if (update.error().equals("claimed")) {
            show(Component.translatable("computer.antos.games.reward_claimed"));
            return;
        }
        // Errors other than "claimed" are consumed without any message.
        if (!update.error().isBlank()) return;
        // Data is split at the first '|' and the text after it is the amount: "x|25" gives 25,
        // while a missing part, a bad number or a non-positive amount shows nothing.
        String[] parts = update.data().split("[|]", 2);
        long amount = 0L;
        try {
            amount = parts.length > 1 ? Long.parseLong(parts[1]) : 0L;
        } catch (NumberFormatException ignored) {
        }
        if (amount > 0L) {
            show(Component.translatable("computer.antos.games.reward",
                    amount, AntOSPlayerText.currencyName()));
        }
    }

    private void show(Component message) {
        this.popup = message;
        this.popupUntil = System.currentTimeMillis() + 3500L;
    }

    void render(ThemedGraphics graphics, Font font, int x, int y, int width, int height) {
        if (this.popup == null) return;
        // Expiry is checked only here, so an expired popup is cleared on the next render.
        if (System.currentTimeMillis() >= this.popupUntil) {
            this.popup = null;
            return;
        }
        // The width is the text plus 20 pixels of padding, capped so at least 4 pixels remain on
        // each side.
        int popupWidth = Math.min(width - 8, font.width(this.popup) + 20);
        int popupX = x + (width - popupWidth) / 2;
        int popupY = y + (height - 24) / 2;
        graphics.fill(popupX, popupY, popupX + popupWidth, popupY + 24,
                Ui.alpha(Ui.REWARD_POPUP, 238));
        graphics.renderOutline(popupX, popupY, popupWidth, 24, Ui.BORDER_STRONG);
        graphics.drawCenteredString(font, this.popup, x + width / 2, popupY + 8,
                Ui.TEXT_BRIGHT);
    }

    static Component dailyBonus(String mode) {
        long reward = AntOSSettings.gameAntcoinReward(mode);
        // Gives an empty component when no positive reward is configured or the ANTAZON app is
        // disabled.
        if (reward <= 0L || !AntOSSettings.appEnabled("ANTAZON")) return Component.empty();
        return Component.translatable("computer.antos.games.daily_bonus",
                reward, AntOSPlayerText.currencySymbol());
    }
}
