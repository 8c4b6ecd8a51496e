/*
 * Checks ComputerRequestLimiter's per-player token buckets: separate balances per UUID, forget and
 * retain dropping players, borrowing down to minus the capacity, and refill that never exceeds the
 * capacity.
 */
package com.eltelio.antos.content.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ComputerRequestLimiterTest {
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @Test
    void bucketsArePerPlayerAndDoNotRefillWithoutTime() {
        // Capacity 3 with a refill of 0, so a bucket only comes back full by being dropped with
        // forget or retain.
        ComputerRequestLimiter limiter = new ComputerRequestLimiter(3, 0);
        assertTrue(limiter.tryAcquire(a, 2));
        assertFalse(limiter.tryAcquire(a, 2));
        assertTrue(limiter.tryAcquire(a, 1));
        // Taking 0 succeeds even from an empty bucket.
        assertTrue(limiter.tryAcquire(a, 0));
        assertTrue(limiter.tryAcquire(b, 3));
        limiter.forget(a);
        assertTrue(limiter.tryAcquire(a, 3));
        // retain keeps b's spent bucket and drops every other player, so a starts full again.
        limiter.retain(List.of(b));
        assertTrue(limiter.tryAcquire(a, 3));
        assertFalse(limiter.tryAcquire(b, 1));
    }

    @Test
    void debtStopsAtMinusCapacity() {
        ComputerRequestLimiter limiter = new ComputerRequestLimiter(3, 0);
        // Taking 5 from 3 leaves -2, and one more reaches -3, which is minus the capacity. The
        // next borrow is refused, and so is a plain tryAcquire.
        assertTrue(limiter.acquireWithDebt(a, 5));
        assertTrue(limiter.acquireWithDebt(a, 1));
        assertFalse(limiter.acquireWithDebt(a, 1));
        assertFalse(limiter.tryAcquire(a, 1));
    }

    @Test
    void refillIsCappedAtCapacity() throws InterruptedException {
        ComputerRequestLimiter limiter = new ComputerRequestLimiter(2, 1_000_000);
        assertTrue(limiter.tryAcquire(a, 2));
        Thread.sleep(5);
        // After 5 ms the large refill has surely restored the bucket, yet 3 is refused because a
        // bucket holds at most its capacity of 2.
        assertFalse(limiter.tryAcquire(a, 3));
        assertTrue(limiter.tryAcquire(a, 2));
    }
}
