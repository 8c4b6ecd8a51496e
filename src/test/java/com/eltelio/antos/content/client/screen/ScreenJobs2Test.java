package com.eltelio.antos.content.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.client.AntOSPlayerText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Windows of the computer driven through the runner as a player would, at the runner's 960x540 GUI.
 * Desktop icons (centres): Antmail 321,266, Antazon 425,266, Archive 633,266, Tasks 321,344,
 * Games 529,344; the taskbar's X at 682,145 closes the computer. Texts are matched as the game's
 * language gives them, so they hold with or without the English names.
 */
class ScreenJobs2Test {
    @TempDir
    Path dir;

    @Test
    void chessInTheGamesWindowTakesTheFirstMove() {
        String out = run(signIn("sjchess", true), "click 529 344", "tick", "click 400 247", "tick", "click 400 236",
                "tick", "shot before", "click 363 338", "tick", "click 363 298", "shot after");
        assertTrue(shot(out, "before").contains(tr("computer.antos.chess.your_move")), out);
        // e2 to e4 played: the computer is on the move.
        assertTrue(shot(out, "after").contains(tr("computer.antos.chess.thinking")), out);
    }

    @Test
    void mailSentByOneAccountIsReadByTheOther() {
        List<String> lines = new ArrayList<>(signIn("sjbob", true));
        lines.addAll(List.of("click 682 145", "tick", "use antos:computer", "tick", "click 532 285", "tick"));
        lines.addAll(signIn("sjalice", true).subList(2, 12));
        lines.addAll(List.of("click 321 266", "tick 3", "click 360 192", "tick", "click 400 214", "type sjbob",
                "click 400 234", "type Lunch plans", "click 400 280", "type Meet at noon", "tick", "click 620 379", "tick 3",
                "shot sent", "click 682 145", "tick", "use antos:computer", "tick", "click 532 285", "tick"));
        lines.addAll(signIn("sjbob", false).subList(2, 12));
        lines.addAll(List.of("click 321 266", "tick 3", "shot inbox", "click 400 210", "tick 3", "shot read"));
        String out = run(lines);
        assertFalse(shot(out, "sent").contains("Meet at noon"), out);
        assertTrue(shot(out, "inbox").contains("sjalice") && shot(out, "inbox").contains("Lunch plans"), out);
        assertTrue(shot(out, "read").contains("Meet at noon"), out);
    }

    @Test
    void applesSoldInAntazonPayForAGlassBundle() {
        List<String> lines = new ArrayList<>(List.of("give minecraft:apple 16"));
        lines.addAll(signIn("sjshopper", true));
        // The tour's three steps, then Sell: +16 and -1 make 16 apples.
        lines.addAll(List.of("click 425 266", "tick 3", "click 620 390", "tick", "click 620 390", "tick", "click 620 390",
                "tick", "click 360 192", "tick", "click 440 212", "click 358 212", "click 620 235", "tick 3", "shot sold",
                "click 296 192", "tick", "click 400 236", "tick", "click 620 384", "tick 3", "shot bought"));
        String out = run(lines);
        String currency = AntOSPlayerText.currencyName();
        assertTrue(shot(out, "sold").contains(tr("computer.antos.antazon.wallet", 32, currency)), out);
        String bought = shot(out, "bought");
        assertTrue(bought.contains(tr("computer.antos.antazon.wallet", 12, currency)), out);
        assertTrue(bought.contains(tr("computer.antos.antazon.stock", 2)) && bought.contains(tr("antazon.antos.product.glass_bundle")), out);
    }

    @Test
    void archiveEntryOpensWithItsDisplay() {
        // The Introduction disk goes in with its floppy used on the computer; then, in the Archive,
        // the Look-up key held over the page's icon opens the page.
        List<String> lines = new ArrayList<>(List.of("give antos:floppy_disk[antos:floppy_disk=\"antos:introduction\"]", "slot 2"));
        lines.addAll(signIn("sjreader", true));
        lines.addAll(List.of("key Escape", "slot 1", "use antos:computer", "slot 2", "use antos:computer", "tick",
                "click 400 262", "type secret1", "click 430 285", "tick 5"));
        String out = run(lines, "click 633 266", "tick 3", "click 330 248", "tick", "shot folder",
                "move 274 250", "hold l 20", "tick", "shot entry", "click 495 259", "tick", "shot jei", "key Escape", "tick", "key R",
                "tick", "click 540 224", "tick 2", "shot product");
        String caption = tr("guide.antos.display.welcome.caption");
        assertTrue(shot(out, "folder").contains(tr("guide.antos.entry.welcome")), out);
        assertFalse(texts(shot(out, "folder")).contains(caption), out);
        String entry = shot(out, "entry");
        assertTrue(entry.contains(tr("guide.antos.entry.welcome.text")) && texts(entry).contains(caption), out);
        // A display slot whose item has no Archive page hands the lookup to JEI, whose recipes
        // screen draws the Antazon listing of that item.
        assertTrue(out.contains("screen opened: RecipesScreen"), out);
        assertTrue(shot(out, "jei").contains(tr("antazon.antos.product.glass_bundle")), out);
        // Back on the computer, R over the same slot shows it in JEI again, whose Open button brings
        // the computer back on the listing's product page.
        assertTrue(out.contains("> key R\nkey: handled\nscreen opened: RecipesScreen"), out);
        assertTrue(shot(out, "product").contains(tr("computer.antos.antazon.pay_with")), out);
    }

    @Test
    void lookUpKeyInTheInventoryOpensThePageOrTaskAndComesBack() {
        // Slot 1 holds the crafting table (at 408,337 in the inventory screen), slot 2 the oak log.
        List<String> lines = new ArrayList<>(List.of("give minecraft:crafting_table", "give minecraft:oak_log"));
        lines.addAll(signIn("sjlooker", true));
        String unlock = "click 400 262\ntype secret1\nclick 430 285\ntick 5";
        lines.addAll(List.of("key Escape", "tick", "key e", "move 408 337", "tick", "shot nophone", "hold l 20",
                "give antos:antroid_phone", "tick", "shot hint", "hold l 20", unlock, "shot page", "click 682 145", "tick",
                "move 426 337", "hold l 20", unlock, "shot task"));
        String out = run(List.of(String.join("\n", lines).split("\n")));
        String hint = tr("computer.antos.lookup.hint", "L");
        // Without the phone in the inventory there is no hint and the held key opens nothing.
        assertTrue(shot(out, "nophone").contains(": Crafting Table") && !shot(out, "nophone").contains(hint), out);
        assertTrue(shot(out, "hint").contains(hint), out);
        assertFalse(out.substring(out.indexOf("> shot nophone"), out.indexOf("> give antos:antroid_phone")).contains("screen opened"), out);
        assertTrue(shot(out, "page").contains(tr("guide.antos.entry.welcome")), out);
        // Closing the computer goes back to the inventory screen the look-up came from.
        assertTrue(out.contains("> click 682 145\nclick: handled\nscreen opened: InventoryScreen"), out);
        assertTrue(shot(out, "task").contains(tr("guide.antos.task.first_steps.logs")), out);
    }

    @Test
    void pinnedTaskStaysOnTheTrackerOnceTheServerAnswers() {
        String out = run(signIn("sjpinner", true), "click 321 344", "tick 3", "click 636 190", "tick", "click 330 215",
                "tick", "click 548 214", "tick 3", "shot pinned", "click 682 145", "tick 60", "shot hud");
        assertTrue(shot(out, "pinned").contains(tr("computer.antos.tasks.unpin")), out);
        // The tracker asks the server again 40 ticks after the computer closes: the pin was kept.
        String hud = shot(out, "hud");
        assertTrue(hud.contains(tr("guide.antos.task.first_steps")) && hud.contains(tr("guide.antos.task.first_steps.logs")), out);
    }

    /** Opens the computer and signs in (Create or Log in); Enter passes the onboarding when it shows. */
    private static List<String> signIn(String name, boolean create) {
        return List.of("use antos:computer", "tick", "click 400 240", "type " + name, "click 400 262", "type secret1",
                create ? "click 532 285" : "click 430 285", "tick 5", "key Enter", "tick", "key Enter", "tick");
    }

    private String run(List<String> lines, String... more) {
        List<String> all = new ArrayList<>(lines);
        all.addAll(List.of(more));
        return RunnerHarness.run(dir, all.toArray(String[]::new));
    }

    /** What a shot printed, up to the next action. */
    private static String shot(String out, String name) {
        int start = out.indexOf("> shot " + name + "\n");
        assertTrue(start >= 0, out);
        int end = out.indexOf("\n> ", start + 1);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    /** The drawn texts of a shot joined by spaces, so wrapped lines read as one. */
    private static String texts(String shot) {
        return String.join(" ", shot.lines().filter(line -> line.matches("-?\\d+,-?\\d+: .*"))
                .map(line -> line.substring(line.indexOf(": ") + 2)).toList());
    }

    private static String tr(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }
}
