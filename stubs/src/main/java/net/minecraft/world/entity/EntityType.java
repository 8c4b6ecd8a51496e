/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

/** A kind of entity; register it in BuiltInRegistries.ENTITY_TYPE. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new);
    private final EntityFactory<T> factory;

    /** factory is null for entities that are not made by type, such as players. */
    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** A new entity of this type in the level (not yet added to it), or null when the type has no factory. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public T create(Level level, EntitySpawnReason reason) {
        return create(level);
    }

    /** A new entity of the type named by the data's "id", or empty when the id is unknown or the type has no factory. */
    public static Optional<Entity> create(TagValueInput input, Level level, EntitySpawnRequest request) {
        Identifier id = Identifier.tryParse(input.getStringOr("id", ""));
        return Optional.ofNullable(id).flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional).map(type -> type.create(level));
    }

    /** The type's name, from the translation key entity.<namespace>.<path> of its registry id. */
    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(path), new EntityType<>(factory));
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
