/*
 * The sell rules from the datapack (antazon/sell): what Antazon pays in Antcoins for one plain item
 * of a kind, how many of it a player may sell in each period (0 for no limit), and the unlock that
 * may keep the rule locked or hidden. The first rule for an item wins. A reload that changes nothing
 * keeps the old list, so the list's identity tells JeiIndex whether the rules changed.
 */
package com.eltelio.antos.content.antazon;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AntazonSellData {
    private static volatile List<Rule> rules = List.of();

    private AntazonSellData() {
    }

    static synchronized void reload(ResourceManager manager) {
        Map<Identifier, Rule> loaded = new LinkedHashMap<>();
        ComputerGuideData.load(manager, "antazon/sell", AntazonSellData::rule).values()
                .forEach(rule -> loaded.putIfAbsent(rule.item(), rule));
        List<Rule> next = List.copyOf(loaded.values());
        if (!next.equals(rules)) rules = next;
    }

    /** The current rule list as one object; a new object only when the rules changed. */
    public static List<Rule> snapshot() {
        return rules;
    }

    public static List<Rule> rules() {
        return rules;
    }

    static Rule rule(Identifier item) {
        for (Rule rule : rules) {
            if (rule.item().equals(item)) return rule;
        }
        return null;
    }

    private static Rule rule(Identifier id, JsonObject json) {
        AntazonData.Unlock unlock = AntazonData.unlock(json);
        return new Rule(AntazonData.item(json, "item"), AntazonData.positive(AntazonData.integer(json, "value", 0)),
                Math.max(0, AntazonData.integer(json, "limit", 0)), AntazonData.reset(json, "limit_reset"),
                json.has("hidden_until_unlocked") && json.get("hidden_until_unlocked").getAsBoolean(),
                unlock.tasks(), unlock.disks(), unlock.commands(), unlock.mode());
    }

    public record Rule(Identifier item, long value, int limit, String limitReset, boolean hiddenUntilUnlocked,
            List<Identifier> unlockTasks, List<Identifier> unlockDisks, List<Identifier> unlockCommands, String unlockMode) {
    }
}
