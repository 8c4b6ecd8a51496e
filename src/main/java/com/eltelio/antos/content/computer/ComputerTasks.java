/*
 * The task engine on the server. An objective moves forward when a custom event of its type on its
 * target is reported (TaskObjectiveApi) while its task is open: available and not complete. A task
 * that moved completes once every required objective reached its goal; that fires
 * ComputerTaskCompletionEvents, and each objective marked notify tells the player when it is
 * reached. A complete task's rewards are claimed once per account. deliverRewards pays tasks,
 * disks, programs and terminal commands alike and returns what it actually gave: pools and choices
 * come back as the rewards they resolved to. snapshot is the task list ComputerTasksClientState
 * reads, and lookupTasks the item-to-task map Look-up uses when no Archive page covers an item.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.antazon.AntazonServerData;
import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailMessage;
import com.eltelio.antos.content.antmail.AntmailNotifier;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.ComputerGuideData.Objective;
import com.eltelio.antos.content.guide.ComputerGuideData.PoolEntry;
import com.eltelio.antos.content.guide.ComputerGuideData.Task;
import com.eltelio.antos.content.guide.ComputerGuideData.TaskReward;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ComputerTasks {
    /** Sender of mail rewards. */
    private static final AntmailAddress SENDER = AntmailAddress.ofUsername("antos");
    /** Nested pools deeper than this are not followed, as in JeiIndex. */
    private static final int MAX_POOL_DEPTH = 8;

    private ComputerTasks() {
    }

    /** Every task in requires is complete and, when requiresAny is given, at least one of those. */
    public static boolean available(Task task, ComputerTaskProgress progress) {
        return task.requires().stream().allMatch(progress::isComplete)
                && (task.requiresAny().isEmpty() || task.requiresAny().stream().anyMatch(progress::isComplete));
    }

    /** A hidden task shows once it is available or complete. */
    public static boolean visible(Task task, ComputerTaskProgress progress) {
        return !task.hidden() || progress.isComplete(task.id()) || available(task, progress);
    }

    public static boolean hasClaimableRewards(Task task) {
        return !task.rewards().isEmpty();
    }

    public static boolean isTaskComplete(ServerPlayer player, ComputerWorkspace workspace, Identifier task) {
        return effective(player, workspace).isComplete(task);
    }

    /**
     * Recorded in the workspace the player works in at the computer; nothing while signed out.
     * Objective counts are kept on that workspace's progress, while availability and completion
     * are read from the account's effective progress.
     */
    public static void recordCustomEvent(ServerPlayer player, ComputerBlockEntity computer, Identifier type, Identifier target, int amount) {
        ComputerWorkspace workspace = computer.workspace(player);
        if (workspace == null) return;
        ComputerTaskProgress progress = workspace.taskProgress();
        ComputerTaskProgress effective = effective(player, workspace);
        boolean changed = false;
        boolean goalReached = false;
        for (Task task : ComputerGuideData.tasks()) {
            if (effective.isComplete(task.id()) || !available(task, effective)) continue;
            boolean moved = false;
            for (int index = 0; index < task.objectives().size(); index++) {
                Objective objective = task.objectives().get(index);
                if (!objective.type().equals(type) || !objective.target().equals(target)
                        || progress.count(task.id(), index) >= objective.goal()) continue;
                moved = true;
                if (progress.advance(task.id(), index, amount, objective.goal()) >= objective.goal()) {
                    AntmailNotifier.notifyObjectiveCompleted(player, task, objective);
                    goalReached = true;
                }
            }
            // Only a task that just moved can complete, so one with no objectives waits for a grant.
            if (moved && reached(task, progress) && progress.complete(task.id())) {
                ComputerTaskCompletionEvents.fire(player, task.id());
            }
            changed |= moved;
        }
        if (changed) workspace.saveAccountWorkspace();
        // A reached objective leaves the Look-up task map, so the client gets it anew.
        if (goalReached) ComputerAccessHandler.sendArchive(player, workspace);
    }

    /**
     * Claims a complete task's rewards for the workspace's account, once. choices maps the index of
     * a choice or choice-mode pool reward to the option or entry the player picked. Returns the
     * delivered rewards, or null when the claim is refused.
     */
    public static List<TaskReward> claim(ServerPlayer player, ComputerWorkspace workspace, Identifier taskId, Map<Integer, Integer> choices) {
        Task task = ComputerGuideData.task(taskId);
        if (task == null || !hasClaimableRewards(task) || !effective(player, workspace).isComplete(taskId)) return null;
        if (!ComputerWorkspaceData.access(player.level().getServer()).claimTaskReward(workspace.workspaceOwner(), taskId)) return null;
        return deliverRewards(player, taskId, task.rewards(), choices);
    }

    /** Pins or unpins a known task; false when nothing changed. */
    public static boolean setPinned(ComputerWorkspace workspace, Identifier taskId, boolean pinned) {
        if (ComputerGuideData.task(taskId) == null || !workspace.taskProgress().setPinned(taskId, pinned)) return false;
        workspace.saveAccountWorkspace();
        return true;
    }

    /**
     * A choice without a valid pick gives its first option, and a choice-mode pool without one
     * rolls like a random pool. A reward that cannot be given (unknown item, effect or
     * advancement, mail without an account) is left out of the returned receipt.
     */
    public static List<TaskReward> deliverRewards(ServerPlayer player, Identifier source, List<TaskReward> rewards, Map<Integer, Integer> choices) {
        List<TaskReward> receipt = new ArrayList<>();
        for (int index = 0; index < rewards.size(); index++) {
            TaskReward reward = rewards.get(index);
            Integer choice = choices.get(index);
            try {
                switch (reward.type()) {
                    case "choice" -> receipt.addAll(deliverRewards(player, source, reward.options()
                            .get(choice != null && choice >= 0 && choice < reward.options().size() ? choice : 0).rewards(), Map.of()));
                    case "item_pool" -> {
                        for (int roll = 0; roll < reward.count(); roll++) {
                            TaskReward item = roll(reward.poolId(), reward.mode().equals("choice") ? choice : null, 0);
                            if (item != null && deliver(player, item)) receipt.add(item);
                        }
                    }
                    default -> {
                        if (deliver(player, reward)) receipt.add(reward);
                    }
                }
            } catch (RuntimeException exception) {
                AntOS.LOGGER.warn("Could not deliver a {} reward from {}", reward.type(), source, exception);
            }
        }
        return List.copyOf(receipt);
    }

    /** Open tasks by the items their unreached objectives target: item id -> task id. */
    public static JsonObject lookupTasks(ComputerTaskProgress progress) {
        JsonObject tasks = new JsonObject();
        for (Task task : ComputerGuideData.tasks()) {
            if (progress.isComplete(task.id()) || !available(task, progress)) continue;
            for (int index = 0; index < task.objectives().size(); index++) {
                Objective objective = task.objectives().get(index);
                String item = objective.target().toString();
                if (progress.count(task.id(), index) < objective.goal() && !tasks.has(item)) tasks.addProperty(item, task.id().toString());
            }
        }
        return tasks;
    }

    /** The task snapshot for the workspace, with the request token echoed back. */
    public static JsonObject snapshot(ServerPlayer player, ComputerWorkspace workspace, long token) {
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        ComputerTaskProgress progress = workspace.taskProgress();
        ComputerTaskProgress effective = effective(player, workspace);
        JsonArray rows = new JsonArray();
        for (Task task : ComputerGuideData.tasks()) {
            boolean complete = effective.isComplete(task.id());
            JsonArray objectives = new JsonArray();
            int done = 0, total = 0;
            for (int index = 0; index < task.objectives().size(); index++) {
                Objective objective = task.objectives().get(index);
                int count = complete ? objective.goal() : Math.min(objective.goal(), progress.count(task.id(), index));
                JsonObject row = new JsonObject();
                row.addProperty("description", objective.descriptionKey());
                row.addProperty("progress", count);
                row.addProperty("goal", objective.goal());
                row.addProperty("complete", count >= objective.goal());
                row.addProperty("optional", objective.optional());
                objectives.add(row);
                if (objective.optional()) continue;
                total++;
                if (count >= objective.goal()) done++;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", task.id().toString());
            row.addProperty("title", task.titleKey());
            row.addProperty("icon_item", task.iconItem());
            row.add("objectives", objectives);
            row.addProperty("done", done);
            row.addProperty("total", total);
            row.addProperty("complete", complete);
            row.addProperty("claimable", complete && hasClaimableRewards(task)
                    && !data.hasClaimedTaskReward(workspace.workspaceOwner(), task.id()));
            row.addProperty("visible", visible(task, effective));
            row.addProperty("available", available(task, effective));
            JsonArray requires = new JsonArray();
            task.requires().forEach(id -> requires.add(id.toString()));
            task.requiresAny().forEach(id -> requires.add(id.toString()));
            row.add("requires", requires);
            rows.add(row);
        }
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("token", token);
        JsonArray pinned = new JsonArray();
        progress.pinned().forEach(id -> pinned.add(id.toString()));
        snapshot.add("pinned", pinned);
        snapshot.add("tasks", rows);
        return snapshot;
    }

    private static ComputerTaskProgress effective(ServerPlayer player, ComputerWorkspace workspace) {
        return ComputerWorkspaceData.access(player.level().getServer()).effectiveProgress(workspace.workspaceOwner(), workspace.taskProgress());
    }

    /** Every objective that is not optional reached its goal. */
    private static boolean reached(Task task, ComputerTaskProgress progress) {
        for (int index = 0; index < task.objectives().size(); index++) {
            Objective objective = task.objectives().get(index);
            if (!objective.optional() && progress.count(task.id(), index) < objective.goal()) return false;
        }
        return true;
    }

    /** One item reward from the pool: the picked entry, or a roll by weight; null for an empty or unknown pool. */
    private static TaskReward roll(Identifier poolId, Integer choice, int depth) {
        ComputerGuideData.RewardPool pool = ComputerGuideData.taskRewardPool(poolId);
        if (pool == null || depth > MAX_POOL_DEPTH) return null;
        List<PoolEntry> entries = pool.entries().stream().filter(entry -> entry.weight() > 0).toList();
        if (entries.isEmpty()) return null;
        PoolEntry picked = null;
        if (choice != null && choice >= 0 && choice < entries.size()) picked = entries.get(choice);
        else {
            long ticket = ThreadLocalRandom.current().nextLong(entries.stream().mapToLong(PoolEntry::weight).sum());
            for (PoolEntry entry : entries) {
                if ((ticket -= entry.weight()) < 0) { picked = entry; break; }
            }
        }
        if (picked.poolId() != null) return roll(picked.poolId(), null, depth + 1);
        return new TaskReward("item", picked.itemId(), picked.count(), null, "", List.of(), 0, 0, null, "", "");
    }

    private static boolean deliver(ServerPlayer player, TaskReward reward) {
        MinecraftServer server = player.level().getServer();
        switch (reward.type()) {
            case "item" -> {
                Item item = BuiltInRegistries.ITEM.getOptional(reward.itemId()).orElse(null);
                if (item == null) return false;
                // Whole stacks go into the inventory; what does not fit drops at the player.
                for (int left = reward.count(); left > 0; ) {
                    ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
                    left -= stack.getCount();
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                }
            }
            case "antcoins" -> {
                AntazonServerData coins = AntazonServerData.access(server);
                UUID owner = walletOwner(player);
                long balance = coins.wallet(owner);
                coins.setWallet(owner, balance > Long.MAX_VALUE - reward.antcoins() ? Long.MAX_VALUE : balance + reward.antcoins());
            }
            case "experience" -> player.giveExperiencePoints(reward.experiencePoints());
            case "experience_levels" -> player.giveExperienceLevels(reward.count());
            case "advancement" -> {
                AdvancementHolder advancement = server.getAdvancements().get(reward.target());
                if (advancement == null) return false;
                for (String criterion : advancement.value().criteria().keySet()) player.getAdvancements().award(advancement, criterion);
            }
            case "effect" -> {
                var effect = BuiltInRegistries.MOB_EFFECT.get(reward.target());
                if (effect.isEmpty()) return false;
                player.addEffect(new MobEffectInstance(effect.get(), reward.count() * 20, 0));
            }
            case "mail" -> {
                ComputerWorkspaceData.AccountInfo account = account(player);
                if (account == null) return false;
                AntmailServerData.access(server).deliver(server, AntmailMessage.create(SENDER,
                        AntmailAddress.ofUsername(account.username()), reward.subject(), reward.body(),
                        server.overworld().getGameTime(), List.of()));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The signed-in account, else the player's Face ID account, else null. */
    private static ComputerWorkspaceData.AccountInfo account(ServerPlayer player) {
        ComputerWorkspaceData.AccountInfo session = AnternetAccountHandler.session(player);
        return session != null ? session : ComputerWorkspaceData.access(player.level().getServer()).faceIdAccount(player.getUUID());
    }

    /** Antcoins go to the account's wallet, or to the player's own without an account, as in JeiIndex. */
    private static UUID walletOwner(ServerPlayer player) {
        ComputerWorkspaceData.AccountInfo account = account(player);
        return account == null ? player.getUUID() : account.accountId();
    }
}
