/*
 * Builds the JSON that describes shop listings, sell rules and task rewards for the recipe-viewer
 * integration, split into a shared definitions document and a small per-player state document.
 * key() fingerprints which features are on and which data snapshots are loaded. definitions()
 * turns the enabled data into JSON and keeps the same entries in ordered lists. state() walks
 * those lists and reports locks, deals and task status for one player by list index. The lists and
 * the JSON arrays must stay in the same order, or the indexes in the state point at the wrong
 * rows.
 */
package com.eltelio.antos.content.jei;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.antazon.AntazonData;
import com.eltelio.antos.content.antazon.AntazonDeals;
import com.eltelio.antos.content.antazon.AntazonSellData;
import com.eltelio.antos.content.antazon.AntazonServerData;
import com.eltelio.antos.content.antazon.AntazonService;
import com.eltelio.antos.content.antazon.AntazonUnlocks;
import com.eltelio.antos.content.computer.ComputerTaskProgress;
import com.eltelio.antos.content.computer.ComputerTasks;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.computer.DiskProfileState;
import com.eltelio.antos.content.computer.terminal.TerminalCommands;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class JeiIndex {
    /**
     * Game ticks per in-game day; state() divides overworld game time by this, so time 50_000
     * falls on day 2.
     */
    private static final long MINECRAFT_DAY = 24_000L;
    /**
     * Limits nested pool recursion in addPool, which stops once depth passes 8, so at most nine
     * pool levels are expanded.
     */
    private static final int MAX_POOL_DEPTH = 8;

    private JeiIndex() {
    }

    /**
     * Each disabled feature contributes 0 and false, so data changes behind a disabled feature
     * leave the key unchanged. Identity hash codes change when a different snapshot object is
     * returned, not when the same object is mutated in place.
     */
    public static Key key() {
        // A feature counts only when both its viewer setting and its app are enabled; prices and
        // sell both depend on the ANTAZON app.
        boolean prices = AntOSSettings.jeiAntazonPrices() && AntOSSettings.appEnabled("ANTAZON");
        boolean sell = AntOSSettings.jeiSellValues() && AntOSSettings.appEnabled("ANTAZON");
        boolean tasks = AntOSSettings.jeiTaskRewards() && AntOSSettings.appEnabled("TASKS");
        return new Key(
            prices ? AntazonData.version() : 0L,
            sell ? System.identityHashCode(AntazonSellData.snapshot()) : 0,
            tasks ? System.identityHashCode(ComputerGuideData.tasks()) : 0,
            tasks ? System.identityHashCode(ComputerGuideData.taskRewardPools()) : 0,
            prices,
            sell,
            tasks);
    }

    /**
     * Collects products, rules and tasks into lists in the same order as their JSON arrays. The
     * titles and disks maps are filled as a side effect of building rows, deduplicated and kept in
     * first-seen order, then written as lookup tables. The caller's version is stamped into the
     * JSON and echoed by state() so the two documents can be matched.
     */
    public static Definitions definitions(Key key, long version) {
        List<AntazonData.Product> products = new ArrayList<>();
        List<AntazonSellData.Rule> rules = new ArrayList<>();
        List<ComputerGuideData.Task> tasks = new ArrayList<>();
        Map<Identifier, String> titles = new LinkedHashMap<>();
        Map<Identifier, String> disks = new LinkedHashMap<>();
        JsonObject root = new JsonObject();
        root.addProperty("version", version);

        JsonArray listings = new JsonArray();
        // Disabled products are left out of both the list and the JSON, so index n in "listings"
        // is products.get(n).
        if (key.prices()) for (var product : AntazonData.products()) {
            if (!product.enabled()) continue;
            products.add(product);
            listings.add(listing(product, titles, disks));
        }
        root.add("listings", listings);
        JsonArray sell = new JsonArray();
        // Sell rules have no enabled filter here; every rule is included when sell values are on.
        if (key.sell()) for (var rule : AntazonSellData.rules()) {
            rules.add(rule);
            sell.add(sell(rule, titles, disks));
        }
        root.add("sell", sell);
        JsonArray taskRows = new JsonArray();
        if (key.tasks()) for (var task : ComputerGuideData.tasks()) {
            JsonObject row = task(task, titles);
            // task() returns null when a task has no item rewards; skipping it in both places
            // keeps the task list and "tasks" array aligned.
            if (row == null) continue;
            tasks.add(task);
            taskRows.add(row);
        }
        root.add("tasks", taskRows);
        JsonObject titleRows = new JsonObject();
        titles.forEach((id, title) -> titleRows.addProperty(id.toString(), title));
        root.add("titles", titleRows);
        JsonObject diskRows = new JsonObject();
        disks.forEach((id, title) -> diskRows.addProperty(id.toString(), title));
        root.add("disks", diskRows);
        // List.copyOf makes the lists unmodifiable, so state() sees the exact order frozen here.
        return new Definitions(version, List.copyOf(products), List.copyOf(rules), List.copyOf(tasks), root.toString());
    }

    /**
     * The account comes from the signed-in session first, else the face-ID account linked to the
     * player's UUID. Output sections appear only when the matching definitions list is non-empty,
     * and every entry refers to a position in that list.
     */
    public static String state(ServerPlayer player, Definitions definitions) {
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        ComputerWorkspaceData.AccountInfo session = AnternetAccountHandler.session(player);
        ComputerWorkspaceData.AccountInfo account = session != null ? session : data.faceIdAccount(player.getUUID());
        UUID accountId = account == null ? null : account.accountId();
        // With no account a fresh progress object is used, so no task counts as complete.
        ComputerTaskProgress progress = accountId == null ? new ComputerTaskProgress()
            : data.effectiveProgress(accountId, data.progress(account.workspaceId()));
        // diskState stays null when there is no account or it has no stored record, which makes
        // the disk and command predicates always false.
        DiskProfileState diskState = accountId == null || data.account(accountId) == null
            ? null : data.diskState(accountId);
        Predicate<Identifier> taskDone = progress::isComplete;
        Predicate<Identifier> diskDone = disk -> diskState != null && diskState.activated(disk);
        Predicate<Identifier> commandDone = command -> diskState != null && diskState.commandRun(command);
        // Time is taken from the overworld whatever dimension the player is in, so all players
        // share one day number.
        long gameTime = player.level().getServer().overworld().getGameTime();
        long day = gameTime / MINECRAFT_DAY;

        JsonObject root = new JsonObject();
        root.addProperty("version", definitions.version());
        root.addProperty("signed_in", session != null);
        root.addProperty("account", accountId != null);
        if (!definitions.products().isEmpty()) {
            Predicate<AntazonData.Product> unlocked = product -> AntazonUnlocks.test(
                product.unlockTasks(), product.unlockDisks(), product.unlockCommands(), product.unlockMode(),
                taskDone, diskDone, commandDone);
            // Without an account, deals and remaining counts are keyed by the player's own UUID
            // instead.
            UUID profile = accountId == null ? player.getUUID() : accountId;
            AntazonServerData antazon = AntazonServerData.access(player.level().getServer());
            Map<Identifier, AntazonDeals.Active> deals = AntazonDeals.deals(profile, unlocked, day);
            JsonArray locked = new JsonArray();
            JsonArray unavailable = new JsonArray();
            JsonArray dealRows = new JsonArray();
            for (int index = 0; index < definitions.products().size(); index++) {
                var product = definitions.products().get(index);
                // A product can be both locked and unavailable; the two arrays are independent
                // lists of indexes.
                if (!unlocked.test(product)) locked.add(index);
                if (!AntazonData.availableOn(product, day)) unavailable.add(index);
                var deal = deals.get(AntazonData.limitKey(product));
                if (deal == null) continue;
                int remaining = AntazonService.dealRemaining(antazon, profile, product, deal);
                // A deal with exactly zero uses left is dropped, so only usable deals reach the
                // viewer.
                if (remaining == 0) continue;
                JsonObject row = new JsonObject();
                row.addProperty("i", index);
                row.addProperty("label", deal.campaign().label());
                row.addProperty("discount", deal.discountPercent());
                row.addProperty("remaining", remaining);
                // The end time is computed from both game time and wall-clock time, so the
                // campaign may be measured in either.
                row.addProperty("ends_in_ms", deal.campaign().endsInMillis(gameTime, System.currentTimeMillis()));
                JsonArray prices = new JsonArray();
                // One discounted unit price per payment, in the same order as the "payments" array
                // of the listing row.
                for (var payment : product.payments()) prices.add(AntazonService.unitPrice(payment, deal));
                row.add("prices", prices);
                dealRows.add(row);
            }
            root.add("locked", locked);
            root.add("unavailable", unavailable);
            root.add("deals", dealRows);
        }
        if (!definitions.rules().isEmpty()) {
            JsonArray locked = new JsonArray();
            for (int index = 0; index < definitions.rules().size(); index++) {
                var rule = definitions.rules().get(index);
                // A rule's index goes into "sell_locked" when its unlock test fails with the same
                // task, disk and command predicates as products.
                if (!AntazonUnlocks.test(rule.unlockTasks(), rule.unlockDisks(), rule.unlockCommands(),
                    rule.unlockMode(), taskDone, diskDone, commandDone)) locked.add(index);
            }
            root.add("sell_locked", locked);
        }
        if (!definitions.tasks().isEmpty()) {
            JsonArray rows = new JsonArray();
            for (int index = 0; index < definitions.tasks().size(); index++) {
                var task = definitions.tasks().get(index);
                // Hidden tasks are omitted entirely, so the viewer must treat an absent index as
                // not shown.
                if (!ComputerTasks.visible(task, progress)) continue;
                boolean complete = progress.isComplete(task.id());
                // A task counts as claimed only if it is complete, there is an account, it has
                // claimable rewards and the claim is recorded.
                boolean claimed = complete && accountId != null && ComputerTasks.hasClaimableRewards(task)
                    && data.hasClaimedTaskReward(accountId, task.id());
                // Status 3 is claimed, 2 complete but not claimed, 1 available, 0 not yet
                // available.
                int status = claimed ? 3 : complete ? 2 : ComputerTasks.available(task, progress) ? 1 : 0;
                // Index and status are packed into one number: task 5 complete gives 5 * 4 + 2 =
                // 22, decoded as 22 / 4 = 5 and 22 % 4 = 2.
                rows.add(index * 4 + status);
            }
            root.add("tasks", rows);
        }
        return root.toString();
    }

    /**
     * Besides returning the row, adds titles for referenced tasks and disks to the shared maps
     * through unlock().
     */
    private static JsonObject listing(AntazonData.Product product, Map<Identifier, String> titles,
        Map<Identifier, String> disks) {
        JsonObject row = new JsonObject();
        row.addProperty("id", product.id().toString());
        row.addProperty("name", product.name());
        // Only pool-backed products carry "pool_item".
        if (product.poolEntry() != null) row.addProperty("pool_item", product.poolEntry().item().toString());
        JsonArray rewards = new JsonArray();
        for (var reward : product.rewards()) {
            JsonObject item = new JsonObject();
            item.addProperty("item", reward.item().toString());
            item.addProperty("count", reward.count());
            rewards.add(item);
        }
        row.add("rewards", rewards);
        if (product.variants() != null) {
            row.addProperty("variant_mode", product.variants().mode());
            JsonArray variants = new JsonArray();
            for (Identifier variant : product.variantItems()) variants.add(variant.toString());
            row.add("variants", variants);
        }
        JsonArray payments = new JsonArray();
        for (var payment : product.payments()) {
            JsonObject object = new JsonObject();
            object.addProperty("type", payment.type());
            object.addProperty("resource", payment.resource());
            object.addProperty("amount", payment.amount());
            payments.add(object);
        }
        row.add("payments", payments);
        row.addProperty("hidden", product.hiddenUntilUnlocked());
        // "rotating" is true only when the pool entry, the item pool and its rotation are all
        // present.
        row.addProperty("rotating", product.poolEntry() != null
            && product.itemPool() != null && product.itemPool().rotation() != null);
        var availability = product.availability();
        row.addProperty("stock", availability.serverStock());
        row.addProperty("limit", availability.playerLimit());
        row.addProperty("limit_reset", availability.playerLimitReset());
        row.add("unlock", unlock(product.unlockMode(), product.unlockTasks(), product.unlockDisks(),
            product.unlockCommands(), titles, disks));
        return row;
    }

    private static JsonObject sell(AntazonSellData.Rule rule, Map<Identifier, String> titles,
        Map<Identifier, String> disks) {
        JsonObject row = new JsonObject();
        row.addProperty("item", rule.item().toString());
        row.addProperty("value", rule.value());
        row.addProperty("limit", rule.limit());
        row.addProperty("limit_reset", rule.limitReset());
        row.addProperty("hidden", rule.hiddenUntilUnlocked());
        row.add("unlock", unlock(rule.unlockMode(), rule.unlockTasks(), rule.unlockDisks(),
            rule.unlockCommands(), titles, disks));
        return row;
    }

    /**
     * Task and disk ids are always listed, but a title is recorded only for ids that resolve, and
     * putIfAbsent keeps the first title seen. Commands are emitted as hint strings from
     * TerminalCommands rather than as ids.
     */
    private static JsonObject unlock(String mode, List<Identifier> tasks, List<Identifier> diskIds,
        List<Identifier> commands, Map<Identifier, String> titles, Map<Identifier, String> disks) {
        JsonObject row = new JsonObject();
        row.addProperty("mode", mode);
        JsonArray taskRows = new JsonArray();
        for (Identifier id : tasks) {
            taskRows.add(id.toString());
            var task = ComputerGuideData.task(id);
            if (task != null) titles.putIfAbsent(id, task.titleKey());
        }
        row.add("tasks", taskRows);
        JsonArray diskRows = new JsonArray();
        for (Identifier id : diskIds) {
            diskRows.add(id.toString());
            var disk = ComputerGuideData.disk(id);
            if (disk != null) disks.putIfAbsent(id, disk.titleKey());
        }
        row.add("disks", diskRows);
        JsonArray commandRows = new JsonArray();
        for (Identifier id : commands) commandRows.add(TerminalCommands.hint(id));
        row.add("commands", commandRows);
        return row;
    }

    /**
     * Currency and experience rewards are summed, but a task whose rewards yield no item rows
     * returns null and is excluded from the definitions even if it pays antcoins or experience.
     * Unknown reward types are ignored.
     */
    private static JsonObject task(ComputerGuideData.Task task, Map<Identifier, String> titles) {
        JsonArray items = new JsonArray();
        long antcoins = 0L;
        int experience = 0;
        int levels = 0;
        for (var reward : task.rewards()) {
            switch (reward.type()) {
                case "item" -> addItem(items, reward.itemId(), reward.count(), 1D, "");
                // Only a "choice" pool keeps full chance per entry; any other mode is treated as
                // "random" and spreads the chance by weight.
                case "item_pool" -> addPool(items, reward.poolId(), 1D,
                    reward.mode().equals("choice") ? "choice" : "random", 0);
                case "choice" -> {
                    for (var option : reward.options()) {
                        for (var choice : option.rewards()) {
                            if (choice.type().equals("item")) {
                                // Options are grouped as "option:" plus the title, and because
                                // that group is not "random", pool entries under an option keep
                                // their full chance.
                                addItem(items, choice.itemId(), choice.count(), 1D, "option:" + option.title());
                            } else if (choice.type().equals("item_pool")) {
                                addPool(items, choice.poolId(), 1D, "option:" + option.title(), 0);
                            }
                        }
                    }
                }
                case "antcoins" -> antcoins += reward.antcoins();
                case "experience" -> experience += reward.experiencePoints();
                case "experience_levels" -> levels += reward.count();
                default -> {
                }
            }
        }
        if (items.isEmpty()) return null;
        JsonObject row = new JsonObject();
        row.addProperty("id", task.id().toString());
        row.addProperty("title", task.titleKey());
        var category = category(task.category());
        // A missing or unknown category is sent as an empty string rather than omitted.
        row.addProperty("category", category == null ? "" : category.titleKey());
        row.add("items", items);
        if (antcoins > 0L) row.addProperty("antcoins", antcoins);
        if (experience > 0) row.addProperty("experience", experience);
        if (levels > 0) row.addProperty("levels", levels);
        JsonArray requires = new JsonArray();
        // Titles of prerequisite tasks go into the same shared titles map as unlock requirements.
        for (Identifier id : task.requires()) {
            requires.add(id.toString());
            var required = ComputerGuideData.task(id);
            if (required != null) titles.putIfAbsent(id, required.titleKey());
        }
        row.add("requires", requires);
        JsonArray requiresAny = new JsonArray();
        for (Identifier id : task.requiresAny()) {
            requiresAny.add(id.toString());
            var required = ComputerGuideData.task(id);
            if (required != null) titles.putIfAbsent(id, required.titleKey());
        }
        row.add("requires_any", requiresAny);
        return row;
    }

    /**
     * Linear search comparing each category's id string with the given id; null or blank ids
     * return null without searching.
     */
    private static ComputerGuideData.TaskCategory category(String id) {
        if (id == null || id.isBlank()) return null;
        for (var category : ComputerGuideData.taskCategories()) {
            if (category.id().toString().equals(id)) return category;
        }
        return null;
    }

    /**
     * Null items are skipped, counts below 1 are raised to 1, a chance of 1 is omitted, and an
     * empty group is omitted.
     */
    private static void addItem(JsonArray items, Identifier item, int count, double chance, String group) {
        if (item == null) return;
        JsonObject row = new JsonObject();
        row.addProperty("item", item.toString());
        row.addProperty("count", Math.max(1, count));
        if (chance < 1D) row.addProperty("chance", chance);
        if (!group.isEmpty()) row.addProperty("group", group);
        items.add(row);
    }

    /**
     * Returns without output for an unknown pool, excessive depth, or a pool whose positive
     * weights sum to zero, which also avoids dividing by zero. Weights of zero or less are
     * skipped. With group "random", chance 1 and weights 3 and 1, the entries get 0.75 and 0.25; a
     * nested pool reached with 0.25 and weights 1 and 1 gives 0.125 each.
     */
    private static void addPool(JsonArray items, Identifier poolId, double chance,
        String group, int depth) {
        var pool = ComputerGuideData.taskRewardPool(poolId);
        if (pool == null || depth > MAX_POOL_DEPTH) return;
        long total = 0L;
        for (var entry : pool.entries()) total += Math.max(0, entry.weight());
        if (total <= 0L) return;
        for (var entry : pool.entries()) {
            if (entry.weight() <= 0) continue;
            double share = group.equals("random") ? chance * entry.weight() / total : chance;
            if (entry.itemId() != null) {
                addItem(items, entry.itemId(), entry.count(), share, group);
            } else if (entry.poolId() != null && !Objects.equals(entry.poolId(), poolId)) {
                addPool(items, entry.poolId(), share, group, depth + 1);
            }
        }
    }

    /**
     * Record equality compares all seven fields, so a change to any setting or fingerprint gives
     * an unequal key.
     */
    public record Key(long catalog, int sellRules, int taskList, int pools,
        boolean prices, boolean sell, boolean tasks) {
    }

    /**
     * Holds the lists whose order the JSON arrays follow; state() relies on that order for every
     * index it reports.
     */
    public record Definitions(long version, List<AntazonData.Product> products,
        List<AntazonSellData.Rule> rules, List<ComputerGuideData.Task> tasks, String json) {
    }
}
