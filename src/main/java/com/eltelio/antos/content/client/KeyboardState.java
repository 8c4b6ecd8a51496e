/*
 * Reports whether a key is held by calling InputConstants.isKeyDown through reflection, accepting
 * either a one-argument or a two-argument form.
 */
package com.eltelio.antos.content.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

public final class KeyboardState {
    public static final int NUMPAD_SUBTRACT = 333;

    private KeyboardState() {}

    public static boolean isDown(int keyCode) {
        // The first isKeyDown with one or two parameters wins; other overloads are skipped.
        for (Method method : InputConstants.class.getMethods()) {
            if (!method.getName().equals("isKeyDown")) continue;
            try {
                if (method.getParameterCount() == 1) {
                    return (boolean) method.invoke(null, keyCode);
                }
                if (method.getParameterCount() == 2) {
                    // The two-argument form is passed the current client window before the key
                    // code.
                    return (boolean) method.invoke(null, Minecraft.getInstance().getWindow(), keyCode);
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to query keyboard state", exception);
            }
        }
        // Reached only when no usable overload exists.
        throw new IllegalStateException("No keyboard state query is available");
    }
}
