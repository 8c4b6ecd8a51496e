/*
 * Keeps a newest-first list of notifications capped at LIMIT and stores it as a JSON string
 * through Gson. decode rebuilds a history from that string, dropping incomplete or duplicate
 * entries, and encode writes it back. Entries are immutable, so marking one read replaces it in
 * the list with a copy.
 */
package com.eltelio.antos.config;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class NotificationHistory {
	public static final int LIMIT = 100;
	private static final Gson GSON = new Gson();
	private final List<Entry> entries = new ArrayList<>();

	public static NotificationHistory decode(String value) {
		NotificationHistory history = new NotificationHistory();
		// Null or blank input gives an empty history instead of an error.
		if (value == null || value.isBlank()) return history;
		try {
			Entry[] loaded = GSON.fromJson(value, Entry[].class);
			if (loaded == null) return history;
			for (Entry entry : loaded) {
				if (entry == null || entry.id() == null || entry.kind() == null || entry.title() == null || entry.message() == null) continue;
				// Duplicates are matched by id, and the first occurrence in the stored order is
				// kept.
				if (history.entries.stream().anyMatch(existing -> existing.id().equals(entry.id()))) continue;
				// Rebuilding the entry runs the compact constructor, so null source and icon
				// fields become empty strings.
				history.entries.add(new Entry(entry.id(), entry.kind(), entry.title(), entry.message(),
						entry.receivedAt(), entry.read(), entry.source(), entry.iconItem(), entry.iconEntity()));
				// Loading stops at LIMIT in stored order; since add keeps the newest first, the
				// oldest extras are the ones dropped.
				if (history.entries.size() == LIMIT) break;
			}
		} catch (RuntimeException ignored) {
			// Keep whatever was read before the malformed part.
		}
		return history;
	}

	public Entry add(String kind, String title, String message, long receivedAt) {
		return add(kind, title, message, receivedAt, "", "", "");
	}

	public Entry add(String kind, String title, String message, long receivedAt,
					 String source, String iconItem, String iconEntity) {
		Entry entry = new Entry(UUID.randomUUID().toString(), kind, title, message, receivedAt, false,
				source, iconItem, iconEntity);
		// The newest entry goes to index 0, so trimming from the end removes the oldest: a
		// 100-entry history grows to 101 and loses its last entry.
		entries.add(0, entry);
		while (entries.size() > LIMIT) entries.removeLast();
		return entry;
	}

	public List<Entry> entries() {
		return List.copyOf(entries);
	}

	public long unreadCount() {
		return entries.stream().filter(entry -> !entry.read()).count();
	}

	public String encode() {
		return GSON.toJson(entries);
	}

	public void markRead(String id) {
		// An id with no match leaves the list unchanged.
		entries.replaceAll(entry -> entry.id().equals(id) ? entry.asRead() : entry);
	}

	public void markAllRead() {
		entries.replaceAll(Entry::asRead);
	}

	public void clear() {
		entries.clear();
	}

	/** An immutable record of one stored notification. */
	public record Entry(String id, String kind, String title, String message, long receivedAt, boolean read,
						String source, String iconItem, String iconEntity) {
		public Entry {
			if (source == null) source = "";
			if (iconItem == null) iconItem = "";
			if (iconEntity == null) iconEntity = "";
		}

		Entry asRead() {
			return new Entry(id, kind, title, message, receivedAt, true, source, iconItem, iconEntity);
		}
	}
}
