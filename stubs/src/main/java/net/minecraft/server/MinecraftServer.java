/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An integrated server on one world folder with a single level. The runner builds it after the
 * mod's entrypoints ran (the constructor fires CommandRegistrationCallback), then calls start(),
 * tick() and stop().
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldPath;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess registryAccess = RegistryAccess.BUILTIN;
    private final RecipeManager recipeManager = new RecipeManager();
    private final ResourceManager resourceManager = new ResourceManager(PackType.SERVER_DATA);
    private ServerAdvancementManager advancements;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final PlayerDataStorage playerDataStorage;
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private NameAndId singleplayerOwner;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.playerDataStorage = new PlayerDataStorage(worldPath.resolve("playerdata"));
        this.playerList = new PlayerList(playerDataStorage);
        this.overworld = new ServerLevel(this);
        // The game's own /reload, for operators, ahead of the mods' commands.
        commands.register(Commands.literal("reload")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
                    reloadResources();
                    return 1;
                }));
        CommandRegistrationCallback.EVENT.invoker().register(commands, registryAccess, CommandRegistrationCallback.Environment.INTEGRATED);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /** The game folder, where files outside the world go. */
    public Path getServerDirectory() {
        return FabricLoader.getInstance().getGameDir();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public synchronized ServerAdvancementManager getAdvancements() {
        if (advancements == null) advancements = new ServerAdvancementManager(resourceManager);
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public void setSingleplayerOwner(NameAndId owner) {
        singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.id().equals(player.id());
    }

    /** Runs the task now on the server thread, else queues it for the next tick. A failing task is logged. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) run(task);
        else tasks.add(task);
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            LOGGER.error("Error executing task", exception);
        }
    }

    /** Loads the datapack through the registered reload listeners, then fires SERVER_STARTED. */
    public void start() {
        reloadResources();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Reads the datapack again through the registered reload listeners; the mods' ticks sync what changed. */
    public void reloadResources() {
        ResourceLoader.get(PackType.SERVER_DATA).reload(resourceManager);
    }

    /** One tick: queued tasks, the level's clocks, then END_SERVER_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) run(task);
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Player data, saved data and the level's clocks. */
    public void saveEverything() {
        playerList.saveAll();
        overworld.save();
    }

    /** Fires SERVER_STOPPING, disconnects every player, saves, then fires SERVER_STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : playerList.getPlayers()) player.connection.disconnect(Component.literal("Server closed"));
        saveEverything();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
