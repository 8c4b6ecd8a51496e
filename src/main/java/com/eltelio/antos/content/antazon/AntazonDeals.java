/*
 * Deal campaigns from the datapack (antazon/deal). A campaign takes `discount` percent off the
 * products it names by id, or off every product when it names none; with `picks` above 0 it instead
 * draws that many of them afresh each Minecraft day for each profile. Only unlocked products get a
 * deal. A campaign runs between optional Minecraft days (start_day, end_day, inclusive) and optional
 * wall-clock instants (starts_at, ends_at, ISO-8601), and `uses` caps how many discounted units one
 * profile may buy while it runs (0 for no cap; AntazonService counts them).
 */
package com.eltelio.antos.content.antazon;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AntazonDeals {
    private static final long TICKS_PER_DAY = 24_000L;
    private static final long MILLIS_PER_TICK = 50L;

    private static volatile List<Campaign> campaigns = List.of();

    private AntazonDeals() {
    }

    static synchronized void reload(ResourceManager manager) {
        campaigns = List.copyOf(ComputerGuideData.load(manager, "antazon/deal", AntazonDeals::campaign).values());
    }

    /** The running deals of a profile, keyed by limit key; where campaigns overlap, the larger discount wins. */
    public static Map<Identifier, Active> deals(UUID profile, Predicate<AntazonData.Product> unlocked, long day) {
        long now = System.currentTimeMillis();
        Map<Identifier, Active> deals = new HashMap<>();
        for (Campaign campaign : campaigns) {
            if (day < campaign.startDay() || day > campaign.endDay() || now < campaign.startsAt() || now >= campaign.endsAt()) continue;
            List<Identifier> keys = new ArrayList<>();
            for (AntazonData.Product product : AntazonData.products()) {
                Identifier key = AntazonData.limitKey(product);
                if (product.enabled() && !keys.contains(key)
                        && (campaign.products().isEmpty() || campaign.products().contains(key)) && unlocked.test(product)) {
                    keys.add(key);
                }
            }
            if (campaign.picks() > 0) {
                Collections.shuffle(keys, new Random(Objects.hash(profile, campaign.id(), day)));
                keys = keys.subList(0, Math.min(campaign.picks(), keys.size()));
            }
            Active active = new Active(campaign, campaign.discount());
            for (Identifier key : keys) {
                deals.merge(key, active, (old, next) -> next.discountPercent() > old.discountPercent() ? next : old);
            }
        }
        return deals;
    }

    private static Campaign campaign(Identifier id, JsonObject json) {
        int discount = AntazonData.integer(json, "discount", 0);
        if (discount < 1 || discount > 100) throw new IllegalArgumentException("discount must be 1 to 100");
        List<Identifier> products = new ArrayList<>();
        if (json.has("products")) for (JsonElement element : json.getAsJsonArray("products")) products.add(Identifier.parse(element.getAsString()));
        return new Campaign(id, AntazonData.string(json, "label", ""), discount, List.copyOf(products),
                Math.max(0, AntazonData.integer(json, "picks", 0)), Math.max(0, AntazonData.integer(json, "uses", 0)),
                json.has("start_day") ? json.get("start_day").getAsLong() : Long.MIN_VALUE,
                json.has("end_day") ? json.get("end_day").getAsLong() : Long.MAX_VALUE,
                json.has("starts_at") ? Instant.parse(json.get("starts_at").getAsString()).toEpochMilli() : Long.MIN_VALUE,
                json.has("ends_at") ? Instant.parse(json.get("ends_at").getAsString()).toEpochMilli() : Long.MAX_VALUE);
    }

    public record Campaign(Identifier id, String label, int discount, List<Identifier> products, int picks, int uses,
            long startDay, long endDay, long startsAt, long endsAt) {
        /**
         * Time left until the nearest end: the end of its last day, its end instant, or for drawn
         * deals the end of today. 0 when the campaign has no end.
         */
        public long endsInMillis(long gameTime, long nowMs) {
            long left = Long.MAX_VALUE;
            if (endDay != Long.MAX_VALUE) left = ((endDay + 1) * TICKS_PER_DAY - gameTime) * MILLIS_PER_TICK;
            if (picks > 0) left = Math.min(left, (TICKS_PER_DAY - gameTime % TICKS_PER_DAY) * MILLIS_PER_TICK);
            if (endsAt != Long.MAX_VALUE) left = Math.min(left, endsAt - nowMs);
            return left == Long.MAX_VALUE ? 0L : Math.max(1L, left);
        }
    }

    public record Active(Campaign campaign, int discountPercent) {
    }
}
