/* Stand-in for Fabric Loader written for this project from its callers; not the real library. */
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Game folder (default {@code run}, set by the runner) and the mods present on the classpath. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** Mod ids of the stand-in libraries, each present when its marker class is on the classpath. */
    private static final Map<String, String> LIBRARIES = Map.of(
            "minecraft", "net.minecraft.server.MinecraftServer",
            "fabricloader", "net.fabricmc.loader.api.FabricLoader",
            "fabric-api", "net.fabricmc.fabric.api.event.Event",
            "jei", "mezz.jei.api.IModPlugin",
            "geckolib", "com.geckolib.model.GeoModel");
    private volatile Path gameDir = Path.of("run");
    private Set<String> mods;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods().contains(id);
    }

    private synchronized Set<String> mods() {
        if (mods != null) return mods;
        Set<String> found = new HashSet<>();
        ClassLoader loader = FabricLoader.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    found.add(JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        LIBRARIES.forEach((id, marker) -> {
            try {
                Class.forName(marker, false, loader);
                found.add(id);
            } catch (ClassNotFoundException absent) {
                // that stand-in is not on the classpath
            }
        });
        return mods = Set.copyOf(found);
    }
}
