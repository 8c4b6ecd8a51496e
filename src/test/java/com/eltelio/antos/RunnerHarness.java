/*
 * Runs the host runner (net.minecraft.client.main.Main) in this JVM on a few input lines and
 * returns what it printed. The world is kept at <dir>/world and shots are written under dir, so a
 * second call on the same dir finds the world the first one saved. The mod's entrypoints are
 * called once a JVM, by the first call.
 */
package com.eltelio.antos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

public final class RunnerHarness {
    private RunnerHarness() {
    }

    public static String run(Path dir, String... lines) {
        return run(dir, List.of(), lines);
    }

    /** options are the runner's own, e.g. "--op" or "--name", "Alex". */
    public static String run(Path dir, List<String> options, String... lines) {
        List<String> args = new ArrayList<>(List.of("--world", dir.resolve("world").toString()));
        args.addAll(options);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8)) {
            Main.run(args, new StringReader(String.join("\n", lines)), out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
