/*
 * Reads terminal command definitions from datapack JSON and publishes them for lookup by ID or by
 * typed name. load lists the JSON files in sorted order and runs parse, which validates names,
 * arguments, output lines, requirements and rewards. It then rejects any definition whose name and
 * argument list clash with one that is already accepted. apply takes the returned map and replaces
 * both lookup maps at once. definition, definitions and named read only those two maps, so they
 * see nothing until apply has run.
 */
package com.eltelio.antos.content.computer.terminal;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.DiskFeatures;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Datapack definitions for declarative Terminal Commands. A definition combines output and
 * effects; it is not a scripting language.
 * <p>Malformed entries are skipped with a warning, command names and aliases are lowercased,
 * and definitions may not reuse built-in command names or an already defined name with the
 * same arguments.
 */
public final class TerminalCommandData {
	/**
	 * load removes this prefix and its trailing slash from each resource path to build the
	 * definition ID.
	 */
	public static final String DIRECTORY = "computer/terminal_command";
	/**
	 * A definition that uses any of these as its command or an alias is rejected whole.
	 */
	public static final Set<String> BUILT_IN = Set.of("help", "clear", "pwd", "ls", "cd", "mkdir",
			"touch", "cat", "write", "rm", "rmdir", "mv", "open", "decrypt");
	public static final Set<String> STYLES = Set.of("output", "highlight", "system", "error");

	/**
	 * Checked after trimming and lowercasing, so " Hack " is accepted as "hack".
	 */
	private static final Pattern NAME = Pattern.compile("[a-z0-9_.\\-]{1,32}");
	/**
	 * Counts only accepted definitions; files rejected by parse or by a clash do not use up the
	 * limit.
	 */
	private static final int MAX_DEFINITIONS = 512;
	private static final int MAX_ARGUMENTS = 8;
	private static final int MAX_LINES = 64;
	private static final int MAX_LINE_LENGTH = 512;

	/**
	 * Both maps are fully built and copied in apply before they are assigned, so readers only see
	 * complete maps.
	 */
	private static volatile Map<Identifier, Definition> definitions = Map.of();
	private static volatile Map<String, List<Definition>> byName = Map.of();

	private TerminalCommandData() {
	}

	public static Map<Identifier, Definition> load(ResourceManager manager,
			Map<Identifier, ComputerGuideData.RewardPool> pools) {
		Map<Identifier, Definition> loaded = new LinkedHashMap<>();
		Map<String, Identifier> signatures = new LinkedHashMap<>();
		List<Map.Entry<Identifier, Resource>> resources = manager.listResources(DIRECTORY,
				location -> location.getPath().endsWith(".json")).entrySet().stream()
				.sorted(Map.Entry.comparingByKey()).toList();
		for(var resource : resources) {
			String path = resource.getKey().getPath();
			// For example, antos:computer/terminal_command/lab/unlock.json becomes
			// antos:lab/unlock, because the prefix and its slash are cut off along with the five
			// characters of ".json".
			var id = Identifier.fromNamespaceAndPath(resource.getKey().getNamespace(),
					path.substring(DIRECTORY.length() + 1, path.length() - 5));
			if(loaded.size() >= MAX_DEFINITIONS) {
				AntOS.LOGGER.warn("AntOS terminal command limit reached ({}); additional definitions are skipped",
						MAX_DEFINITIONS);
				break;
			}
			try(var reader = resource.getValue().openAsReader()) {
				var definition = parse(id, JsonParser.parseReader(reader), pools);
				if(definition == null)
					continue;
				boolean clash = false;
				// Every name is checked before any signature is stored, so a rejected definition
				// leaves no trace that could block later files.
				for(String name : definition.names()) {
					Identifier previous = signatures.get(signature(name, definition.arguments()));
					if(previous != null) {
						AntOS.LOGGER.warn("Ignoring terminal command {} because '{}' with the same arguments is already defined by {}",
								id, name, previous);
						clash = true;
						break;
					}
				}
				if(clash)
					continue;
				for(String name : definition.names())
					signatures.put(signature(name, definition.arguments()), id);
				loaded.put(id, definition);
			} catch(Exception exception) {
				AntOS.LOGGER.error("Failed to load terminal command {}", resource.getKey(), exception);
			}
		}
		return Map.copyOf(loaded);
	}

	public static void apply(Map<Identifier, Definition> loaded) {
		Map<String, List<Definition>> names = new LinkedHashMap<>();
		// Sorting by ID string puts each name's list in a fixed order; one name can map to several
		// definitions that take different arguments.
		loaded.values().stream().sorted(Comparator.comparing(definition -> definition.id().toString()))
				.forEach(definition -> {
			for(String name : definition.names())
				names.computeIfAbsent(name, ignored -> new ArrayList<>()).add(definition);
		});
		names.replaceAll((name, list) -> List.copyOf(list));
		definitions = Map.copyOf(loaded);
		byName = Map.copyOf(names);
	}

	public static Definition definition(Identifier id) {
		return id == null ? null : definitions.get(id);
	}

	public static Map<Identifier, Definition> definitions() {
		return definitions;
	}

	public static List<Definition> named(String name) {
		// The lookup is lowercased to match the stored names, which parse already lowercased.
		return name == null ? List.of() : byName.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
	}

	/**
	 * For example, "hack" with ["Door","OPEN"] gives "hack\0door\0open", so arguments that differ
	 * only in case clash even for case-sensitive commands.
	 */
	private static String signature(String name, List<String> arguments) {
		return name+'\0'+String.join("\0", arguments.stream().map(argument ->
				argument.toLowerCase(Locale.ROOT)).toList());
	}

	private static Definition parse(Identifier id, JsonElement element,
			Map<Identifier, ComputerGuideData.RewardPool> pools) {
		if(!element.isJsonObject()) {
			AntOS.LOGGER.warn("Ignoring terminal command {} because it is not a JSON object", id);
			return null;
		}
		var object = element.getAsJsonObject();
		// A missing command reads as "", which fails the pattern, so the field is required in
		// practice.
		String command = string(object, "command", "").trim().toLowerCase(Locale.ROOT);
		if(!NAME.matcher(command).matches()) {
			AntOS.LOGGER.warn("Ignoring terminal command {} because 'command' must be 1-32 lowercase letters, digits, '.', '_' or '-'", id);
			return null;
		}
		List<String> names = new ArrayList<>();
		names.add(command);
		// An invalid alias is dropped on its own, and duplicate aliases are collapsed.
		for(String alias : strings(object, "aliases")) {
			String name = alias.trim().toLowerCase(Locale.ROOT);
			if(!NAME.matcher(name).matches()) {
				AntOS.LOGGER.warn("Ignoring invalid alias '{}' on terminal command {}", alias, id);
				continue;
			}
			if(!names.contains(name))
				names.add(name);
		}
		// A built-in name in any alias rejects the whole definition, not just that alias.
		for(String name : names) {
			if(BUILT_IN.contains(name)) {
				AntOS.LOGGER.warn("Ignoring terminal command {} because '{}' is a built-in command", id, name);
				return null;
			}
		}
		List<String> arguments = strings(object, "arguments");
		// Allows at most 8 arguments, each 1 to 64 characters long.
		if(arguments.size() > MAX_ARGUMENTS || arguments.stream().anyMatch(argument ->
				argument.isEmpty() || argument.length() > 64)) {
			AntOS.LOGGER.warn("Ignoring terminal command {} because it has more than {} arguments or an empty or overlong argument", id, MAX_ARGUMENTS);
			return null;
		}

		boolean caseSensitive = bool(object, "case_sensitive", false);
		// Definitions are hidden unless the JSON sets hidden to false.
		boolean hidden = bool(object, "hidden", true);
		String usage = string(object, "usage", "");
		if(usage.isBlank())
			usage = String.join(" ", names.get(0), String.join(" ", arguments)).trim();
		String style = string(object, "style", "output").toLowerCase(Locale.ROOT);
		if(!STYLES.contains(style)) {
			AntOS.LOGGER.warn("Terminal command {} uses unknown style '{}'; using output", id, style);
			style = "output";
		}
		boolean typing = bool(object, "typing", false);
		// The typing speed is clamped to 5..400, so 1 becomes 5 and 1000 becomes 400.
		int speed = Math.max(5, Math.min(400, integer(object, "typing_speed", 40)));
		List<Line> output = lines(id, object.get("output"), style, typing, speed);
		List<Line> lockedOutput = lines(id, object.get("locked_output"), style, typing, speed);

		// parse returns NONE when requires is absent and null when it is invalid, and null rejects
		// the command.
		Requirements requires = Requirements.parse(id, object.get("requires"));
		if(requires == null)
			return null;
		String wallpaper = string(object, "wallpaper", "");
		// An invalid wallpaper ID is only logged; the command is kept with no wallpaper.
		Identifier wallpaperId = wallpaper.isBlank() ? null : Identifier.tryParse(wallpaper);
		if(!wallpaper.isBlank() && wallpaperId == null)
			AntOS.LOGGER.warn("Terminal command {} has an invalid wallpaper ID {}", id, wallpaper);
		var features = DiskFeatures.parse(object);
		if(object.has("encryption") || object.has("consumable"))
			AntOS.LOGGER.warn("Terminal command {} ignores 'encryption' and 'consumable'; those are disk-only fields", id);

		// Item-pool rewards that point at a pool missing from the given map are dropped, while the
		// rest of the definition stays.
		List<ComputerGuideData.TaskReward> rewards = ComputerGuideData.parseRewards(id, object.get("rewards"), false)
				.stream().filter(reward -> {
					if(reward.type().equals("item_pool")
							&& !pools.containsKey(reward.poolId())) {
						AntOS.LOGGER.warn("Terminal command {} refers to missing or invalid reward pool {}",
								id, reward.poolId());
						return false;
					}
					return true;
				}).toList();
		String open = string(object, "open", "");
		// Accepts a command that has at least one visible or real result; requirements alone
		// count, because they can make lockedOutput or a hint matter.
		if(output.isEmpty() && lockedOutput.isEmpty() && rewards.isEmpty() && !requires.any()
				&& open.isBlank() && ids(object, "entries").isEmpty() && ids(object, "tasks").isEmpty()
				&& features.files().isEmpty() && features.programs().isEmpty() && features.subscriptions().isEmpty()
				&& wallpaperId == null && !bool(object, "clear", false)) {
			AntOS.LOGGER.warn("Ignoring terminal command {} because it has no output and does nothing", id);
			return null;
		}
		// once defaults to true and clear to false.
		return new Definition(id, List.copyOf(names), List.copyOf(arguments), caseSensitive, hidden,
				usage, string(object, "description", ""), string(object, "hint", ""), requires, output,
				lockedOutput, bool(object, "once", true), bool(object, "clear", false),
				ids(object, "entries"), ids(object, "tasks"), wallpaperId, features.files(),
				features.programs(), features.subscriptions(), rewards, open);
	}

	private static List<Line> lines(Identifier id, JsonElement element, String style,
			boolean typing, int speed) {
		// A missing or null field gives no lines, and a single string or object counts as one
		// line.
		if(element == null || element.isJsonNull())
			return List.of();
		List<JsonElement> rows = new ArrayList<>();
		if(element.isJsonArray())
			element.getAsJsonArray().forEach(rows::add);
		else
			rows.add(element);
		List<Line> lines = new ArrayList<>();
		for(var row : rows) {
			if(lines.size() >= MAX_LINES) {
				AntOS.LOGGER.warn("Terminal command {} has more than {} output lines; the rest are skipped", id, MAX_LINES);
				break;
			}
			try {
				Line line;
				// A plain string takes the command's style, and its speed becomes 0 when typing is
				// off.
				if(row.isJsonPrimitive())
					line = new Line(row.getAsString(), style, typing ? speed : 0, 0);
				else {
					var object = row.getAsJsonObject();
					String lineStyle = string(object, "style", style).toLowerCase(Locale.ROOT);
					if(!STYLES.contains(lineStyle)) {
						AntOS.LOGGER.warn("Terminal command {} uses unknown style '{}'; using {}", id, lineStyle, style);
						lineStyle = style;
					}
					// A line can override style, typing and speed; its delay is clamped to
					// 0..10000.
					int lineSpeed = Math.max(5, Math.min(400, integer(object, "typing_speed", speed)));
					line = new Line(string(object, "text", ""), lineStyle,
							bool(object, "typing", typing) ? lineSpeed : 0,
							Math.max(0, Math.min(10000, integer(object, "delay", 0))));
				}
				// Too-long text is cut to its first 512 characters rather than being dropped.
				if(line.text().length() > MAX_LINE_LENGTH) {
					AntOS.LOGGER.warn("Terminal command {} has an output line longer than {} characters; it is shortened",
							id, MAX_LINE_LENGTH);
					line = new Line(line.text().substring(0, MAX_LINE_LENGTH), line.style(),
							line.speed(), line.delay());
				}
				lines.add(line);
			} catch(RuntimeException exception) {
				AntOS.LOGGER.warn("Ignoring malformed output line on terminal command {}", id);
			}
		}
		return List.copyOf(lines);
	}

	/**
	 * Any primitive is returned as text, so 5 or true become "5" or "true".
	 */
	static String string(JsonObject object, String key, String fallback) {
		var value = object.get(key);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
	}

	/**
	 * Only a real JSON boolean counts; the string "true" falls back.
	 */
	static boolean bool(JsonObject object, String key, boolean fallback) {
		var value = object.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
				? value.getAsBoolean() : fallback;
	}

	/**
	 * Only JSON numbers are read; a quoted number falls back.
	 */
	static int integer(JsonObject object, String key, int fallback) {
		var value = object.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
				? value.getAsInt() : fallback;
	}

	/**
	 * Nested arrays and objects in the list are skipped without a warning.
	 */
	static List<String> strings(JsonObject object, String key) {
		var value = object.get(key);
		if(value == null || !value.isJsonArray())
			return List.of();
		List<String> result = new ArrayList<>();
		for(var row : value.getAsJsonArray())
			if(row.isJsonPrimitive())
				result.add(row.getAsString());
		return List.copyOf(result);
	}

	static List<Identifier> ids(JsonObject object, String key) {
		List<Identifier> result = new ArrayList<>();
		for(String value : strings(object, key)) {
			var id = Identifier.tryParse(value);
			if(id == null) {
				AntOS.LOGGER.warn("Ignoring invalid ID '{}' in terminal command field {}", value, key);
				continue;
			}
			// Duplicates are dropped and at most 64 IDs are kept.
			if(!result.contains(id) && result.size() < 64)
				result.add(id);
		}
		return List.copyOf(result);
	}

	public record Line(String text, String style, int speed, int delay) {
	}

	public record Requirements(List<Identifier> disks, List<Identifier> tasks, List<Identifier> commands,
			String mode, String directory) {
		static final Requirements NONE = new Requirements(List.of(), List.of(), List.of(), "all", "");

		/**
		 * mode is not counted, because the default "all" with no listed items requires nothing.
		 */
		boolean any() {
			return !disks.isEmpty() || !tasks.isEmpty() || !commands.isEmpty() || !directory.isBlank();
		}

		static Requirements parse(Identifier id, JsonElement element) {
			if(element == null || element.isJsonNull())
				return NONE;
			if(!element.isJsonObject()) {
				AntOS.LOGGER.warn("Ignoring terminal command {} because 'requires' must be an object", id);
				return null;
			}
			var object = element.getAsJsonObject();
			String mode = string(object, "mode", "all").toLowerCase(Locale.ROOT);
			if(!mode.equals("all") && !mode.equals("any")) {
				AntOS.LOGGER.warn("Ignoring terminal command {} because requires.mode must be all or any", id);
				return null;
			}
			String directory = string(object, "directory", "").trim();
			// Adds a leading slash, so "home/docs" becomes "/home/docs".
			if(!directory.isEmpty() && !directory.startsWith("/"))
				directory = '/'+directory;
			return new Requirements(ids(object, "disks"), ids(object, "tasks"), ids(object, "commands"),
					mode, directory);
		}
	}

	/** Fully parsed, immutable behavior for one command and its aliases. */
	public record Definition(Identifier id, List<String> names, List<String> arguments, boolean caseSensitive,
			boolean hidden, String usage, String description, String hint, Requirements requires,
			List<Line> output, List<Line> lockedOutput, boolean once, boolean clear,
			List<Identifier> entries, List<Identifier> tasks, Identifier wallpaper,
			List<DiskFeatures.File> files, List<Identifier> programs, List<Identifier> subscriptions,
			List<ComputerGuideData.TaskReward> rewards, String open) {
		public String command() {
			// parse always puts the main command name first, before the aliases.
			return names.get(0);
		}

		public boolean hasEffects() {
			// Output, lockedOutput, open and clear are not counted as effects here.
			return !entries.isEmpty() || !tasks.isEmpty() || wallpaper != null || !files.isEmpty()
					|| !programs.isEmpty() || !subscriptions.isEmpty() || !rewards.isEmpty();
		}

		public boolean matches(List<String> given) {
			// The argument count must match exactly; without case_sensitive, "DOOR" matches a
			// defined "door".
			if(given.size() != arguments.size())
				return false;
			for(int index = 0; index < given.size(); index++)
				if(caseSensitive ? !given.get(index).equals(arguments.get(index))
						: !given.get(index).equalsIgnoreCase(arguments.get(index)))
					return false;
			return true;
		}
	}
}
