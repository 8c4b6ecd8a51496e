/*
 * The desktop of a workspace: the wallpapers its disks and terminal commands unlocked, in the order
 * they came, and the one selected for the desktop, none until the player picks one. It is kept in
 * the account's workspace snapshot next to the files.
 */
package com.eltelio.antos.content.computer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

public final class ComputerDesktopState {
    private final Set<Identifier> wallpapers = new LinkedHashSet<>();
    private Identifier wallpaper;

    /** True only the first time. */
    public boolean unlockWallpaper(Identifier id) {
        return wallpapers.add(id);
    }

    /** Selects an unlocked wallpaper; false for one not unlocked. */
    public boolean selectWallpaper(Identifier id) {
        if (!wallpapers.contains(id)) return false;
        wallpaper = id;
        return true;
    }

    public List<Identifier> wallpapers() {
        return List.copyOf(wallpapers);
    }

    /** The selected wallpaper, or null. */
    public Identifier wallpaper() {
        return wallpaper;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag unlocked = new ListTag();
        wallpapers.forEach(id -> unlocked.add(StringTag.valueOf(id.toString())));
        tag.put("Wallpapers", unlocked);
        if (wallpaper != null) tag.putString("Wallpaper", wallpaper.toString());
        return tag;
    }

    /** Ids that do not parse are skipped. */
    public static ComputerDesktopState load(CompoundTag tag) {
        ComputerDesktopState state = new ComputerDesktopState();
        ListTag unlocked = tag.getListOrEmpty("Wallpapers");
        for (int index = 0; index < unlocked.size(); index++) {
            Identifier id = Identifier.tryParse(unlocked.getStringOr(index, ""));
            if (id != null) state.wallpapers.add(id);
        }
        Identifier selected = Identifier.tryParse(tag.getStringOr("Wallpaper", ""));
        if (selected != null && state.wallpapers.contains(selected)) state.wallpaper = selected;
        return state;
    }
}
