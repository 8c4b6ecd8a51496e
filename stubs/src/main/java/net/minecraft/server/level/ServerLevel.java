/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

/**
 * The server's one level, the overworld: blocks and entities in memory, saved data in
 * {@code <world>/data}, and the game and day clocks kept in {@code <world>/level.properties}.
 */
public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path clockFile;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder(29_999_984);
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private long gameTime;
    private long clockTime;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.DATA));
        this.clockFile = server.getWorldPath(LevelResource.ROOT).resolve("level.properties");
        if (Files.isRegularFile(clockFile)) {
            Properties clocks = new Properties();
            try (Reader reader = Files.newBufferedReader(clockFile)) {
                clocks.load(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            gameTime = Long.parseLong(clocks.getProperty("gameTime", "0"));
            clockTime = Long.parseLong(clocks.getProperty("clockTime", "0"));
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public ResourceKey<Level> dimension() {
        return Level.OVERWORLD;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Ticks of the day clock since the world was made; a day is 24000. */
    public long getOverworldClockTime() {
        return clockTime;
    }

    public void tick() {
        gameTime++;
        clockTime++;
        for (Entity entity : List.copyOf(entities.values())) if (entity.isAlive()) entity.tick();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** True when the block changed. */
    public boolean setBlockState(BlockPos pos, BlockState state) {
        if (state.isAir()) return blocks.remove(pos) != null;
        return !state.equals(blocks.put(pos, state));
    }

    public int getMinY() {
        return MIN_Y;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Every chunk inside the border counts as loaded: the stand-in keeps the whole level in memory. */
    public boolean hasChunkAt(BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean addFreshEntity(Entity entity) {
        return entities.putIfAbsent(entity.getUUID(), entity) == null;
    }

    /** The living entity or player with the id, or null; discarded entities leave the level here. */
    public Entity getEntity(UUID id) {
        entities.values().removeIf(entity -> !entity.isAlive());
        Entity entity = entities.get(id);
        return entity != null ? entity : server.getPlayerList().getPlayer(id);
    }

    /** Entities and players whose position lies in the box, other than except, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        entities.values().removeIf(entity -> !entity.isAlive());
        List<Entity> found = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities.values());
        all.addAll(server.getPlayerList().getPlayers());
        for (Entity entity : all) {
            if (entity != except && box.contains(entity.getX(), entity.getY(), entity.getZ()) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    /** Writes the saved data and the clocks. */
    public void save() {
        dataStorage.saveAndJoin();
        Properties clocks = new Properties();
        clocks.setProperty("gameTime", Long.toString(gameTime));
        clocks.setProperty("clockTime", Long.toString(clockTime));
        try {
            Files.createDirectories(clockFile.getParent());
            try (Writer writer = Files.newBufferedWriter(clockFile)) {
                clocks.store(writer, null);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
