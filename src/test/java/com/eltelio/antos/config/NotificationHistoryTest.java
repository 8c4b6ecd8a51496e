/*
 * Unit tests for NotificationHistory that run without a game, covering three areas. They check how
 * a JSON array string is decoded into entries and that encode then decode gives back the same
 * entries. They check that the history keeps no more than LIMIT entries, newest first. They check
 * how read flags drive the unread count.
 */
package com.eltelio.antos.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class NotificationHistoryTest {
    @Test
    void decodeDropsIncompleteAndDuplicateEntries() {
        // The input holds a full entry "a", a second entry reusing id "a", an entry "b" without a
        // message, a null element, and an entry "c" with a source but no receivedAt or read. Only
        // "a" and "c" are expected to survive, so the first entry with a given id wins and
        // incomplete entries are dropped.
        NotificationHistory history = NotificationHistory.decode("""
                [{"id":"a","kind":"mail","title":"T","message":"M","receivedAt":5,"read":true},
                 {"id":"a","kind":"mail","title":"again","message":"M"},
                 {"id":"b","kind":"mail","title":"T"}, null,
                 {"id":"c","kind":"task","title":"T2","message":"M2","source":"s"}]""");
        assertEquals(2, history.entries().size());
        NotificationHistory.Entry first = history.entries().getFirst();
        // The three trailing fields default to empty strings because entry "a" gives none of them.
        assertEquals(new NotificationHistory.Entry("a", "mail", "T", "M", 5, true, "", "", ""), first);
        // Entry "c" has no read field, so it counts as unread and the count is one.
        assertEquals(1, history.unreadCount());
        assertEquals(history.entries(), NotificationHistory.decode(history.encode()).entries());
        // Null, blank, truncated and non-array inputs must all yield an empty history, not an
        // exception.
        for (String broken : new String[]{null, " ", "{", "[{\"id\":1", "42"})
            assertTrue(NotificationHistory.decode(broken).entries().isEmpty(), broken);
    }

    @Test
    void historyKeepsTheNewestHundred() {
        NotificationHistory history = new NotificationHistory();
        // The loop runs LIMIT + 1 times, so the oldest entry t0 is pushed out. Entries are kept
        // newest first, which puts t100 at the front and t1 at the back.
        for (int i = 0; i <= NotificationHistory.LIMIT; i++) history.add("mail", "t" + i, "m", i);
        assertEquals(NotificationHistory.LIMIT, history.entries().size());
        assertEquals("t100", history.entries().getFirst().title());
        assertEquals("t1", history.entries().getLast().title());
        // The array holds 150 entries with ids "0" to "149" in order. Decoding keeps the first
        // hundred of them, so the last kept id is "99".
        String many = IntStream.range(0, 150).mapToObj(i -> "{\"id\":\"" + i + "\",\"kind\":\"k\",\"title\":\"t\",\"message\":\"m\"}")
                .collect(Collectors.joining(",", "[", "]"));
        assertEquals("99", NotificationHistory.decode(many).entries().getLast().id());
    }

    @Test
    void markingRead() {
        NotificationHistory history = new NotificationHistory();
        NotificationHistory.Entry one = history.add("mail", "a", "m", 1);
        history.add("mail", "b", "m", 2);
        // An unknown id must change nothing.
        history.markRead("missing");
        assertEquals(2, history.unreadCount());
        history.markRead(one.id());
        // The first entry added is now last, since the list runs newest first.
        assertTrue(history.entries().getLast().read());
        assertEquals(1, history.unreadCount());
        history.markAllRead();
        assertEquals(0, history.unreadCount());
        history.clear();
        assertTrue(history.entries().isEmpty());
    }
}
