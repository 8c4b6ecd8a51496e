/*
 * Registers the /antos lookup command, which reports what the Look-up key would do for an item
 * given as an argument or held in the main hand. It resolves the player's account and builds the
 * accessible Archive entries and the recipe outputs, then asks ArchiveLookupIndex for a page
 * match. If no page matches, it checks the account's open lookup tasks from ComputerTasks, and as
 * a last step it counts locked pages that would cover the item. The command returns 1 when a page
 * or a task would open and 0 otherwise.
 */
package com.eltelio.antos.content.guide;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.computer.AccountWorkspace;
import com.eltelio.antos.content.computer.ComputerTasks;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/** Testing/admin view of the normal Look-up rules for one item. */
public final class ArchiveLookupCommands {
    private ArchiveLookupCommands() {
    }

    /**
     * Both forms share one lookup path. The bare literal uses the main-hand item's registry key.
     * The item argument suggests every registered item id but accepts any identifier that parses.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("antos")
                .then(Commands.literal("lookup")
                        .executes(context -> {
                            // getPlayerOrException fails for non-player sources, so both forms
                            // need a player even when the item is given explicitly.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // An empty main hand resolves to the air item's key, which then goes
                            // through the same checks.
                            return lookup(context.getSource(), player, BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
                        })
                        .then(Commands.argument("item", IdentifierArgument.id())
                                .suggests((context, builder) ->
                                        SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                                .executes(context -> lookup(context.getSource(), context.getSource().getPlayerOrException(),
                                        IdentifierArgument.getId(context, "item"))))));
    }

    /**
     * Each stage returns as soon as it finds an outcome, so a page match always wins over a task,
     * and the locked-page count runs only when neither applies.
     */
    private static int lookup(CommandSourceStack source, ServerPlayer player, Identifier item) {
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        // Prefer the connected sign-in, then fall back to the player's Face ID account.
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        // The connected session takes priority; the Face ID account is used only when no session
        // exists.
        if (account == null) account = data.faceIdAccount(player.getUUID());
        if (account == null) {
            source.sendFailure(Component.literal("Look-up for " + item + ": no signed-in or Face ID account, so the key does nothing yet."));
            return 0;
        }
        // The workspace supplies the disk ids and task progress that decide which Archive entries
        // are accessible.
        AccountWorkspace workspace = new AccountWorkspace(player, account);
        // The phone requirement only adds a notice here. Evaluation continues, so the report still
        // shows what the key would target.
        if (AntOSSettings.archiveLookupRequiresPhone() && !player.getInventory().hasAnyMatching(
                stack -> stack.is(AntOSObjects.ANTROID_PHONE.get()))) {
            source.sendSuccess(() -> Component.literal(
                    "No phone in inventory, so the hint is hidden (archiveLookupRequiresPhone is on)."), false);
        }
        // The accessible entries come from the mounted disk ids plus the entries unlocked through
        // task progress.
        var entries = ComputerGuideData.entriesFor(workspace.diskIds(),
                workspace.taskProgress().unlockedArchiveEntries());
        // Outputs are computed over all archive entries, not only the accessible ones.
        // ArchiveRecipeOutputs.of caches them, so repeated calls with an unchanged recipe manager
        // reuse one result.
        var recipeOutputs = ArchiveRecipeOutputs.of(player.level().getServer().getRecipeManager(),
                player.level().getServer().registryAccess(), SlotDisplayContext.fromLevel(player.level()),
                ComputerGuideData.archiveEntries());
        // The index is keyed by the item's string form, for example "minecraft:stone". It is built
        // from all entries for ownership and from the accessible entries for targets.
        ArchiveLookupIndex.Match match = ArchiveLookupIndex.build(ComputerGuideData.archiveEntries(), entries,
                recipeOutputs).get(item.toString());
        if (match != null) {
            source.sendSuccess(() -> Component.literal("Look-up for " + item
                    + " opens Archive page " + match.entry().id() + " (matched by " + match.field() + ")."), false);
            return 1;
        }
        // Tasks are read from the effective progress derived from the account id and the workspace
        // progress. The JSON maps item ids to task ids.
        JsonObject tasks = ComputerTasks.lookupTasks(data.effectiveProgress(account.accountId(),
                workspace.taskProgress()));
        if (tasks.has(item.toString())) {
            String taskId = tasks.get(item.toString()).getAsString();
            source.sendSuccess(() -> Component.literal("Look-up for " + item
                    + " opens task " + taskId + " (no unlocked page covers it)."), false);
            return 1;
        }
        // Count the pages that would cover the item if they were unlocked.
        long locked = ComputerGuideData.archiveEntries().stream().filter(entry ->
                ArchiveLookupIndex.build(ComputerGuideData.archiveEntries(), List.of(entry), recipeOutputs)
                        .get(item.toString()) instanceof ArchiveLookupIndex.Match hit
                        && hit.entry().id().equals(entry.id())).count();
        // Each entry in the count above was tested as the only accessible entry while the full
        // list still decided ownership. A cover or gallery item shared by two pages is therefore
        // never counted, and the index is rebuilt once per archive entry.
        source.sendSuccess(() -> Component.literal("Look-up for " + item + " does nothing: "
                + (locked > 0 ? locked + " locked page(s) cover it" : "no page covers it")
                + ", and no open task asks for it."), false);
        return 0;
    }
}
