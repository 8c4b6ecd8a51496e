/*
 * Plays the computer interface's sound cues, each an "antos:ui.<name>" event with its own priority
 * and base volume. action wraps a UI action. While depth is above zero, play only records the
 * highest-priority cue requested, and the outermost action plays that one cue when it finishes.
 * Direct playback runs only while a ComputerScreen is open and interface sounds are on, and it is
 * throttled against the last cue played. preview and tick step through a fixed cue list, one cue
 * every 12 ticks. All state is static and unsynchronised.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.screen.ComputerScreen;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The interface's sound layer: cue priorities, action coalescing, and
 * setting-aware playback.
 */
public final class AntOSUiSounds {
    public enum Cue {
        CLICK(0, 0.28F),
        OPEN(1, 0.22F),
        CLOSE(1, 0.22F),
        MINIMIZE(1, 0.25F),
        MAXIMIZE(1, 0.25F),
        COMMAND(1, 0.35F),
        LOGIN(2, 0.50F),
        SAVE(2, 0.45F),
        DISK(2, 0.40F),
        ORDER(2, 0.45F),
        SALE(2, 0.45F),
        ERROR(3, 0.40F),
        BREAKOUT_PADDLE(0, 0.30F),
        BREAKOUT_HIT(0, 0.28F),
        BREAKOUT_BRICK(1, 0.35F),
        BREAKOUT_POWERUP(2, 0.42F),
        BREAKOUT_MISS(3, 0.35F);

        final int priority;
        final float volume;
        final SoundEvent sound;

        Cue(int priority, float volume) {
            this.priority = priority;
            this.volume = volume;
            // For example, BREAKOUT_POWERUP maps to "antos:ui.breakout_powerup".
            this.sound = SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("antos",
                            "ui." + name().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * The preview order leaves out the Breakout cues.
     */
    private static final Cue[] PREVIEW = {
        Cue.CLICK,
        Cue.OPEN,
        Cue.CLOSE,
        Cue.MINIMIZE,
        Cue.MAXIMIZE,
        Cue.LOGIN,
        Cue.SAVE,
        Cue.COMMAND,
        Cue.DISK,
        Cue.ORDER,
        Cue.SALE,
        Cue.ERROR
    };

    /**
     * Number of action calls currently running. Above zero, play queues cues instead of playing
     * them.
     */
    private static int depth;

    private static Cue pending;

    /**
     * System.nanoTime of the last cue actually played.
     */
    private static long lastPlayed;

    private static Cue lastCue;

    private static int previewTicks;

    private static int previewIndex;

    private AntOSUiSounds() {
    }

    /**
     * Plays a click and lets an action's own typed cue override it. Nested
     * actions are coalesced to the highest-priority sound.
     */
    public static void action(Runnable action) {
        depth++;
        try {
            // Because depth is already above zero, CLICK only becomes pending. Any cue the action
            // plays has priority 0 or more, so it replaces the click.
            play(Cue.CLICK);
            action.run();
        } finally {
            // Running in finally flushes the pending cue even if the action throws. pending is
            // cleared before play so that call goes straight to playback.
            if (--depth == 0 && pending != null) {
                Cue cue = pending;
                pending = null;
                play(cue);
            }
        }
    }

    public static void play(Cue cue) {
        if (depth > 0) {
            // Using >= means a later cue of equal priority replaces an earlier one.
            if (pending == null || cue.priority >= pending.priority) {
                pending = cue;
            }
            return;
        }
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        Minecraft minecraft = Minecraft.getInstance();
        // Cues requested away from the computer screen are dropped, not deferred.
        if (!(minecraft.gui.screen() instanceof ComputerScreen)
                || !preferences.interfaceSounds
                || preferences.interfaceVolume <= 0) {
            return;
        }
        long now = System.nanoTime();
        // Within 60 ms of any cue, only a strictly higher priority plays. For example, CLICK (0)
        // then ERROR (3) 30 ms later plays both, but OPEN then CLOSE (both 1) drops CLOSE.
        if (now - lastPlayed < 60_000_000L
                && lastCue != null
                && cue.priority <= lastCue.priority) {
            return;
        }
        // A repeat of the same cue stays blocked for 120 ms, twice the general window.
        if (cue == lastCue && now - lastPlayed < 120_000_000L) {
            return;
        }
        // Only real playback updates these, so dropped cues do not extend the windows.
        lastPlayed = now;
        lastCue = cue;
        // interfaceVolume is treated as a percentage. At 50, SAVE plays at 0.45 × 50 / 100 =
        // 0.225.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(cue.sound,
                1.0F, cue.volume * preferences.interfaceVolume / 100.0F));
    }

    public static void preview() {
        previewIndex = 0;
        // Setting the count to 1 makes the first cue play on the next tick.
        previewTicks = 1;
    }

    public static void tick() {
        // Preview cues still pass through play's screen, setting and throttle checks. After the
        // last cue the count stays at 0 and the preview ends.
        if (previewTicks > 0 && --previewTicks <= 0) {
            play(PREVIEW[previewIndex++]);
            if (previewIndex < PREVIEW.length) {
                previewTicks = 12;
            }
        }
    }

    public static void stopPreview() {
        // Leaves previewIndex as it is. preview resets it before the next run.
        previewTicks = 0;
    }
}
