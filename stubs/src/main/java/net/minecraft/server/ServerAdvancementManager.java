/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Advancements read from data/<ns>/advancement/*.json: the keys of each file's "criteria" object. */
public final class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(ResourceManager manager) {
        manager.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length());
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader reader = resource.openAsReader()) {
                // Unlike the game, which decodes each file fully and logs and skips one that
                // fails, this stub keeps only criterion names with raw JSON values, and a bad file
                // stops loading.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, Object> criteria = new LinkedHashMap<>();
                if (json.has("criteria")) json.getAsJsonObject("criteria").entrySet().forEach(e -> criteria.put(e.getKey(), e.getValue()));
                advancements.put(id, new AdvancementHolder(id, new Advancement(criteria)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
