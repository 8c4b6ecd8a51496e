/*
 * Holds the loaded disks, disk files and programs, keyed by id, for the whole process. apply swaps
 * in immutable copies of all three maps and increments revision, so readers can compare revisions
 * to notice a reload. Each getter reads one volatile field, so a reader calling two getters during
 * an apply may see maps from different loads.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.guide.ComputerGuideData;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class ComputerDiskData {
    private static volatile Map<Identifier, ComputerGuideData.Disk> disks = Map.of();
    private static volatile Map<Identifier, String> files = Map.of();
    private static volatile Map<Identifier, ComputerProgramData.Program> programs = Map.of();
    private static volatile long revision;

    private ComputerDiskData() {
    }

    public static void apply(Map<Identifier, ComputerGuideData.Disk> loadedDisks,
            Map<Identifier, String> loadedFiles,
            Map<Identifier, ComputerProgramData.Program> loadedPrograms) {
        disks = Map.copyOf(loadedDisks);
        files = Map.copyOf(loadedFiles);
        programs = Map.copyOf(loadedPrograms);
        revision++;
    }

    public static ComputerGuideData.Disk disk(Identifier id) {
        return disks.get(id);
    }

    public static Map<Identifier, ComputerGuideData.Disk> disks() {
        return disks;
    }

    public static Map<Identifier, String> files() {
        return files;
    }

    public static Map<Identifier, ComputerProgramData.Program> programs() {
        return programs;
    }

    public static long revision() {
        return revision;
    }
}
