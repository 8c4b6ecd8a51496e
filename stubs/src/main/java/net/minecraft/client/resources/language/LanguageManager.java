/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.resources.language;

/** The chosen game language; always en_us here. */
public final class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
