/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.effect;

import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A status effect; its name is the translation key effect.<namespace>.<path>. */
public class MobEffect {
    public Component getDisplayName() {
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        if (id == null) return Component.literal("?");
        String words = id.getPath().replace('_', ' ');
        return Component.translatableWithFallback("effect." + id.getNamespace() + "." + id.getPath(),
                words.substring(0, 1).toUpperCase(Locale.ROOT) + words.substring(1));
    }
}
