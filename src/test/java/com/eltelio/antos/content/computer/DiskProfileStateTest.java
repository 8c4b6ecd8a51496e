/*
 * Exercises the per-profile disk record: activated disks and their categories, subscriptions,
 * discovered files, story endings, best quiz scores, commands run and granted programs. Each
 * mutator returns true only when it changed something, and save and load must carry every part
 * through a CompoundTag unchanged.
 */
package com.eltelio.antos.content.computer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class DiskProfileStateTest {
    private static final Identifier DISK = Identifier.parse("a:d"), OTHER = Identifier.parse("a:dd"), CAT = Identifier.parse("a:cat"),
            STORY = Identifier.parse("a:story");

    @Test
    void mutatorsReportChangesOnce() {
        DiskProfileState state = new DiskProfileState();
        assertTrue(state.activate(DISK, CAT));
        // A second activation of the same disk is refused and keeps its first category.
        assertFalse(state.activate(DISK, Identifier.parse("a:other")));
        // Seeded disks count as activated but join no category, so CAT still counts one.
        state.seed(List.of(OTHER));
        assertEquals(1, state.categoryCount(CAT));
        assertTrue(state.activated(OTHER));
        assertTrue(state.subscribe(CAT) && !state.subscribe(CAT));
        state.recordFile("a:d|x", "x.txt");
        state.recordFile("a:d|y", "x.txt");
        state.recordFile("a:dd|z", "z.txt");
        // Files are keyed by disk id, a bar and an entry; two entries naming x.txt list it once,
        // and the other disk's file stays out of this list.
        assertEquals(List.of("x.txt"), state.files(DISK));
        assertTrue(state.recordEnding(STORY, "good") && !state.recordEnding(STORY, "good"));
        state.recordEnding(STORY, "bad");
        state.recordEnding(Identifier.parse("a:story2"), "good");
        // A blank ending name counts the story's distinct endings, good and bad, but not those of
        // story2.
        assertEquals(2, state.endingCount(STORY, " "));
        assertEquals(1, state.endingCount(STORY, "bad"));
        assertEquals(0, state.endingCount(STORY, "other"));
        assertTrue(state.claimQuiz(STORY, 3));
        // A quiz claim succeeds only for a score above the best claimed so far: 3, then not 3 or
        // 2, then 4.
        assertFalse(state.claimQuiz(STORY, 3) || state.claimQuiz(STORY, 2));
        assertTrue(state.claimQuiz(STORY, 4));
        assertTrue(state.recordCommand(CAT) && !state.recordCommand(CAT) && state.commandRun(CAT));
        assertTrue(state.grantProgram(STORY) && !state.grantProgram(STORY) && state.programGranted(STORY));
    }

    @Test
    void saveAndLoadKeepEverything() {
        DiskProfileState state = new DiskProfileState();
        state.activate(OTHER, CAT);
        state.activate(DISK, CAT);
        state.subscribe(STORY);
        state.recordFile("a:d|x", "x.txt");
        state.recordEnding(STORY, "good");
        state.recordCommand(CAT);
        state.grantProgram(STORY);
        state.claimQuiz(STORY, 7);
        CompoundTag tag = state.save();
        assertEquals(tag, DiskProfileState.load(tag).save());
        // The added entry is not a valid id, so load skips it and keeps the other disks in saved
        // order.
        tag.getListOrEmpty("Activated").add(StringTag.valueOf("Bad Id"));
        DiskProfileState loaded = DiskProfileState.load(tag);
        assertEquals(List.of(OTHER, DISK), loaded.activatedDisks());
        assertEquals(2, loaded.categoryCount(CAT));
        assertEquals(Set.of(STORY), loaded.subscriptions());
        assertEquals(List.of("x.txt"), loaded.files(DISK));
        assertEquals(1, loaded.endingCount(STORY, "good"));
        assertTrue(loaded.commandRun(CAT) && loaded.programGranted(STORY));
        // The claimed score of 7 survives the reload, so the same score is refused again.
        assertFalse(loaded.claimQuiz(STORY, 7));
        assertTrue(DiskProfileState.load(new CompoundTag()).activatedDisks().isEmpty());
    }
}
