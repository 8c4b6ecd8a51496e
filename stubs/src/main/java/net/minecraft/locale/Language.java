/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Translation table; one replaceable instance is current. */
public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadFromClasspath("en_us");
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** No bidirectional reordering: runs stay in logical order. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return text::forEachRun;
    }

    /** Merges every {@code assets/<namespace>/lang/<code>.json} on the classpath. */
    public static Language loadFromClasspath(String code) {
        Map<String, String> entries = new HashMap<>();
        String pattern = "assets/[^/]+/lang/" + code + "\\.json";
        try {
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().matches(pattern)) read(jar.getInputStream(entry), entries);
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    List<Path> files;
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        files = namespaces.map(ns -> ns.resolve("lang").resolve(code + ".json")).filter(Files::isRegularFile).sorted().toList();
                    }
                    for (Path file : files) read(Files.newInputStream(file), entries);
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Could not read language files", exception);
        }
        return new Language(entries);
    }

    private static void read(InputStream input, Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                // Non-primitive values are skipped here, whereas the game's loader throws on them.
                if (entry.getValue().isJsonPrimitive()) entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
