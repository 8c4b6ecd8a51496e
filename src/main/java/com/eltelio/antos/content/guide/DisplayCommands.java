/*
 * Registers the gamemaster-only /antos display commands and keeps live display previews in sync.
 * Preview sends a player the compiled document and diagnostics for one display id, then records
 * which id and CustomDisplays revision that player last received. Tick refreshes recipe data,
 * resends archives to signed-in players when the datapack revision changes, and re-sends any
 * preview whose stored revision is stale. It also drops subscribers who left or lost permission.
 * Validate and report print the same diagnostics as text or JSON. All static state resets when a
 * different server instance shows up or when serverStopped is called.
 */
package com.eltelio.antos.content.guide;

import com.eltelio.antos.content.computer.AccountWorkspace;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class DisplayCommands {
    /**
     * The display id a player is previewing and the CustomDisplays revision of the last payload
     * sent to them.
     */
    private record Subscription(String id, long revision) {}

    /**
     * Keyed by player UUID, so each player has at most one preview and a new preview replaces the
     * old one.
     */
    private static final Map<UUID, Subscription> previews = new HashMap<>();
    /**
     * Compared by identity in tick to detect that a different server instance is running.
     */
    private static MinecraftServer activeServer;
    /**
     * -1 means no revision seen yet, so the first tick treats any other datapack revision as a
     * change and resends archives.
     */
    private static long datapackRevision = -1;

    private DisplayCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArchiveLookupCommands.register(dispatcher);
        // The permission check sits on the "display" node, so every subcommand below it requires
        // gamemaster permission.
        dispatcher.register(Commands.literal("antos").then(Commands.literal("display")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("preview").then(Commands.argument("id", IdentifierArgument.id())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(CustomDisplays.sourceIds(), builder))
                        .executes(context -> {
                            // getPlayerOrException makes preview fail for non-player sources such
                            // as the console.
                            preview(context.getSource().getPlayerOrException(), IdentifierArgument.getId(context, "id").toString());
                            return 1;
                        })))
                .then(Commands.literal("capture").then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos()).then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> DisplayCapture.capture(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "from"), BlockPosArgument.getLoadedBlockPos(context, "to"), StringArgumentType.getString(context, "name")))))))
                .then(Commands.literal("validate").executes(context -> validate(context.getSource(), null, false))
                        .then(Commands.argument("id", IdentifierArgument.id())
                                .executes(context -> validate(context.getSource(), IdentifierArgument.getId(context, "id").toString(), false))))
                .then(Commands.literal("report").executes(context -> validate(context.getSource(), null, true))
                        .then(Commands.argument("id", IdentifierArgument.id())
                                .executes(context -> validate(context.getSource(), IdentifierArgument.getId(context, "id").toString(), true))))));
    }

    /**
     * Refreshes first so diagnostics match the current datapack, then gathers every diagnostic, or
     * only those for one id when given. Machine mode prints JSON capped at 128 entries, while text
     * mode prints a summary and up to 24 lines. The return value is always the full count,
     * ignoring truncation.
     */
    private static int validate(CommandSourceStack source, String id, boolean machine) {
        DisplayRecipes.refresh(source.getServer());
        var report = new JsonArray();
        CustomDisplays.diagnostics().forEach((key, values) -> {
            if (id == null || id.equals(key)) {
                for (DisplayFeatures.Diagnostic value : values) {
                    report.add(value.json());
                }
            }
        });
        if (machine) {
            JsonObject output = new JsonObject();
            JsonArray shown = new JsonArray();
            // With 200 diagnostics, 128 are shown, total is 200 and omitted is 72.
            for (int i = 0; i < Math.min(128, report.size()); i++) {
                shown.add(report.get(i));
            }
            output.add("diagnostics", shown);
            output.addProperty("total", report.size());
            output.addProperty("omitted", Math.max(0, report.size() - shown.size()));
            source.sendSuccess(() -> Component.literal(output.toString()), false);
        } else {
            source.sendSuccess(() -> Component.literal("Display validation: " + report.size() + " diagnostics, " + CustomDisplays.ids().size() + " compiled definitions"), false);
            for (int i = 0; i < Math.min(24, report.size()); i++) {
                // Expects each diagnostic's JSON to carry string fields severity, source, path and
                // message.
                JsonObject diagnostic = report.get(i).getAsJsonObject();
                source.sendSuccess(() -> Component.literal(diagnostic.get("severity").getAsString() + " " + diagnostic.get("source").getAsString() + " " + diagnostic.get("path").getAsString() + ": " + diagnostic.get("message").getAsString()), false);
            }
            if (report.size() > 24) {
                source.sendSuccess(() -> Component.literal("Additional diagnostics omitted; use /antos display report"), false);
            }
        }
        return report.size();
    }

    /**
     * Permission is checked again here because tick calls this for existing subscribers. An empty
     * id ends the player's preview, and an id that fails to parse is ignored without touching any
     * current subscription.
     */
    public static void preview(ServerPlayer player, String id) {
        if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            return;
        }
        if (id.isEmpty()) {
            previews.remove(player.getUUID());
            return;
        }
        if (Identifier.tryParse(id) == null) {
            return;
        }
        // Refreshing before reading keeps the document, diagnostics and revision from one
        // consistent compile.
        DisplayRecipes.refresh(player.level().getServer());
        JsonObject response = new JsonObject();
        response.addProperty("id", id);
        response.addProperty("revision", CustomDisplays.revision());
        JsonObject document = CustomDisplays.get(id);
        if (document != null) {
            response.add("document", document);
        }
        var report = new JsonArray();
        for (DisplayFeatures.Diagnostic diagnostic : CustomDisplays.diagnostics().getOrDefault(id, List.of())) {
            report.add(diagnostic.json());
        }
        // Guarantees the player always receives at least one message when no document exists; "$"
        // is the root path.
        if (document == null && report.isEmpty()) {
            report.add(new DisplayFeatures.Diagnostic("error", id, "$", "Display missing, template requires values, or definition failed compilation").json());
        }
        response.add("diagnostics", report);
        ComputerAccessHandler.sendDisplayPreview(player, response.toString());
        // Stores the revision seen after the refresh, so tick resends only after a later revision
        // change.
        previews.put(player.getUUID(), new Subscription(id, CustomDisplays.revision()));
    }

    public static void tick(MinecraftServer server) {
        if (activeServer != server) {
            activeServer = server;
            datapackRevision = -1;
            previews.clear();
        }
        // Compared before the stored value is overwritten, so a change triggers exactly one
        // archive resend.
        boolean reload = datapackRevision != ComputerGuideData.datapackRevision();
        datapackRevision = ComputerGuideData.datapackRevision();
        // Called every tick; it does no work unless the server or datapack revision changed.
        DisplayRecipes.refresh(server);
        if (reload) {
            // Only players with an active account session get their archive resent.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
                if (account != null) {
                    ComputerAccessHandler.sendArchive(player, new AccountWorkspace(player, account));
                }
            }
        }
        // Iterates over a copy because the loop removes entries and preview re-puts them.
        for (var entry : new ArrayList<>(previews.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                previews.remove(entry.getKey());
            } else if (entry.getValue().revision != CustomDisplays.revision()) {
                // preview re-puts the subscription with the new revision, so each revision change
                // causes one resend.
                preview(player, entry.getValue().id);
            }
        }
    }

    /**
     * Clears this class's state, then the recipe snapshot and compiled displays, so the next
     * server starts from nothing.
     */
    public static void serverStopped() {
        previews.clear();
        activeServer = null;
        datapackRevision = -1;
        DisplayRecipes.serverStopped();
        CustomDisplays.serverStopped();
    }
}
