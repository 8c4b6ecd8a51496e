/*
 * Rate-limits requests per player UUID with token buckets that start full on first use and refill
 * from elapsed System.nanoTime time on each acquire, never above capacity. tryAcquire refuses when
 * tokens fall short, while acquireWithDebt refuses only once the balance reaches minus capacity.
 * forget and retain drop buckets of departed players. Every method that touches the plain HashMap
 * is synchronized or, like refill, called only from one.
 */
package com.eltelio.antos.content.network;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player token bucket that refills continuously up to its capacity.
 */
final class ComputerRequestLimiter {

    private final double capacity;
    private final double refillPerSecond;
    private final Map<UUID, Bucket> buckets = new HashMap<>();

    ComputerRequestLimiter(double capacity, double refillPerSecond) {
        this.capacity = capacity;
        this.refillPerSecond = refillPerSecond;
    }

    synchronized boolean tryAcquire(UUID player, int cost) {
        if (cost <= 0) {
            return true;
        }
        Bucket bucket = refill(player);
        if (bucket.tokens < cost) {
            return false;
        }
        bucket.tokens -= cost;
        return true;
    }

    /** Like tryAcquire, but lets the bucket go negative down to minus its capacity. */
    synchronized boolean acquireWithDebt(UUID player, int cost) {
        if (cost <= 0) {
            return true;
        }
        Bucket bucket = refill(player);
        // With capacity 128, a balance of -100 still lets a cost of 50 through, leaving -150.
        // Later calls are refused until refill lifts the balance above -128.
        if (bucket.tokens <= -capacity) {
            return false;
        }
        bucket.tokens -= cost;
        return true;
    }

    private Bucket refill(UUID player) {
        long now = System.nanoTime();
        Bucket bucket = buckets.computeIfAbsent(player, ignored -> new Bucket(capacity, now));
        // Math.max keeps a backwards clock reading from removing tokens. With a refill of 32 per
        // second, 0.25 s idle adds 8 tokens.
        double elapsed = Math.max(0L, now - bucket.updated) / 1_000_000_000.0D;
        bucket.tokens = Math.min(capacity, bucket.tokens + elapsed * refillPerSecond);
        bucket.updated = now;
        return bucket;
    }

    synchronized void forget(UUID player) {
        buckets.remove(player);
    }

    synchronized void retain(Collection<UUID> online) {
        buckets.keySet().retainAll(online);
    }

    private static final class Bucket {
        private double tokens;
        private long updated;

        private Bucket(double tokens, long updated) {
            this.tokens = tokens;
            this.updated = updated;
        }
    }
}
