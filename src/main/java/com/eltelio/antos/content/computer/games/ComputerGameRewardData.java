/*
 * Records, per player profile and game mode, the day a daily reward was last claimed, kept in the
 * overworld's saved data. claim goes through access, which fetches or creates the shared instance
 * and, on the first call that sees a new overworld day, drops every claim stored for another day.
 * claim then refuses a repeat of the same key and day; otherwise it stores the day and marks the
 * data dirty so save writes it as a Claims list of Key/Day rows, which load reads back.
 */
package com.eltelio.antos.content.computer.games;

import com.eltelio.antos.content.AntOSSavedDataType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-level storage for one-claim-per-day rewards in computer games. */
public final class ComputerGameRewardData extends SavedData {
	private static final String ID = "antos_game_rewards";
	/**
	 * Ties the ID to the constructor, load and save; both persistence paths pass null for the
	 * registries.
	 */
	private static final SavedDataType<ComputerGameRewardData> FACTORY = AntOSSavedDataType.create(ID, ComputerGameRewardData::new, tag -> load(tag, null), (data, tag) -> data.save(tag, null));

	/**
	 * Keys are "profile|mode" strings, for example "<uuid>|snake", and values are day numbers.
	 */
	private final Map<String, Long> claimDays = new HashMap<>();
	/**
	 * Starts at Long.MIN_VALUE so the first access after load or creation always prunes.
	 */
	private long prunedDay = Long.MIN_VALUE;

	public static boolean claim(MinecraftServer server, UUID profile, String mode, long day) {
		if(profile == null || mode == null || mode.isBlank())
			return false;
		var data = access(server);
		String key = profile+"|"+mode;
		// Claiming day 2 twice for the same key returns false the second time; a missing key reads
		// as Long.MIN_VALUE and so never matches.
		if(data.claimDays.getOrDefault(key, Long.MIN_VALUE) == day)
			return false;
		data.claimDays.put(key, day);
		data.setDirty();
		return true;
	}

	private static ComputerGameRewardData access(MinecraftServer server) {
		var data = server.overworld().getDataStorage().computeIfAbsent(FACTORY);
		// The day is the clock time divided by 24000, so a clock time of 50000 gives day 2.
		long day = server.overworld().getOverworldClockTime()/24000L;
		if(data.prunedDay != day) {
			data.prunedDay = day;
			// Claims from any other day are dropped once the day changes.
			if(data.claimDays.values().removeIf(claimed -> claimed != day))
				data.setDirty();
		}
		return data;
	}

	private static ComputerGameRewardData load(CompoundTag tag, HolderLookup.Provider registries) {
		var data = new ComputerGameRewardData();
		for(var raw : tag.getListOrEmpty("Claims")) {
			var row = (CompoundTag) raw;
			// A row without Key is stored under "" and a row without Day as day 0.
			data.claimDays.put(row.getStringOr("Key", ""), row.getLongOr("Day", 0));
		}
		return data;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		var rows = new ListTag();
		claimDays.forEach((key, day) -> {
			var row = new CompoundTag();
			row.putString("Key", key);
			row.putLong("Day", day);
			rows.add(row);
		});
		tag.put("Claims", rows);
		return tag;
	}
}
