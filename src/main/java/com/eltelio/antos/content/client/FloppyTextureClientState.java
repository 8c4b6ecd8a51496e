/*
 * Keeps the floppy categories the server sends in a FloppyTextureSyncPayload: one
 * "<disk id>=<category>" pair a line. modelCategory gives the category of the disk a floppy stack
 * carries, which the floppy item model selects its variant by; "" when the stack carries no disk
 * or the disk has no category.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.network.FloppyTextureSyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class FloppyTextureClientState {
    /** Replaced whole on each update, so model lookups on any thread see one complete mapping. */
    private static volatile Map<String, String> categories = Map.of();

    private FloppyTextureClientState() {
    }

    public static void update(FloppyTextureSyncPayload payload) {
        Map<String, String> parsed = new HashMap<>();
        for (String line : payload.mappings().split("\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) parsed.put(line.substring(0, separator).strip(), line.substring(separator + 1).strip());
        }
        categories = Map.copyOf(parsed);
    }

    public static String modelCategory(ItemStack stack) {
        Identifier disk = stack.get(AntOSObjects.FLOPPY_DISK_COMPONENT.get());
        return disk == null ? "" : categories.getOrDefault(disk.toString(), "");
    }
}
