/*
 * Optional link to a recipe viewer through a Handler registered with set(). Each wrapper reads the
 * volatile field once into a local, so a concurrent set() cannot change it mid-call. It turns a
 * missing handler, a null or empty stack, or a RuntimeException into null or false.
 */
package com.eltelio.antos.content.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.ItemStack;

public final class JeiBridge {
    public interface Handler {
        /**
         * Three-state result: null means no answer, as opposed to true or false.
         */
        Boolean usesFor(KeyEvent event);
        boolean has(ItemStack item, boolean usages);
        boolean show(ItemStack item, boolean usages);
        boolean recipesScreen(Screen screen);
        Screen parentOf(Screen screen);
    }

    /**
     * Null until set(); setting null turns every wrapper back to its neutral result.
     */
    private static volatile Handler handler;
    private JeiBridge() {}

    public static void set(Handler value) { handler = value; }
    public static boolean available() { return handler != null; }

    public static Boolean usesFor(KeyEvent event) {
        Handler current = handler;
        if (current == null) return null;
        try { return current.usesFor(event); } catch (RuntimeException ignored) { return null; }
    }

    public static boolean has(ItemStack item, boolean usages) {
        Handler current = handler;
        if (current == null || item == null || item.isEmpty()) return false;
        try { return current.has(item, usages); } catch (RuntimeException ignored) { return false; }
    }

    public static boolean show(ItemStack item, boolean usages) {
        Handler current = handler;
        if (current == null || item == null || item.isEmpty()) return false;
        try { return current.show(item, usages); } catch (RuntimeException ignored) { return false; }
    }

    public static boolean recipesScreen(Screen screen) {
        Handler current = handler;
        // Unlike the other wrappers, this call is not in a try, so a handler exception reaches the
        // caller, and the same check in parentOf below.
        return current != null && screen != null && current.recipesScreen(screen);
    }

    public static Screen parentOf(Screen screen) {
        Handler current = handler;
        // The handler is asked for a parent only for screens it reports as recipe screens.
        if (current == null || screen == null || !current.recipesScreen(screen)) return null;
        try { return current.parentOf(screen); } catch (RuntimeException ignored) { return null; }
    }
}
