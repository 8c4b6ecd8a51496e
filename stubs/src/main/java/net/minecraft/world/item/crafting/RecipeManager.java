/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's recipes, read at construction from {@code data/<namespace>/recipe/<path>.json} on the
 * classpath through the serializer its "type" names. A file that does not parse is logged and left out.
 */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private static final String FOLDER = "recipe";
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    /**
     * Reads the recipes once, here, from the classpath. Minecraft's recipe manager is a reload
     * listener that reads the datapacks again on every resource reload, so this stub never sees
     * recipes changed later.
     */
    public RecipeManager() {
        Map<Identifier, Resource> files = new ResourceManager(PackType.SERVER_DATA).listResources(FOLDER, id -> id.getPath().endsWith(".json"));
        files.forEach((file, resource) -> {
            String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - ".json".length());
            ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath(file.getNamespace(), path));
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(json.get("type").getAsString()));
                if (serializer == null) throw new IllegalArgumentException("unknown recipe type " + json.get("type"));
                Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, (JsonElement) json).getOrThrow();
                recipes.put(key, new RecipeHolder<>(key, recipe));
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Skipping recipe {}: {}", key.identifier(), exception.getMessage());
            }
        });
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(recipes.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }
}
