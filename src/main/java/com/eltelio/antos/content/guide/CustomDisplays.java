/*
 * Turns JSON display definitions found under computer/display in server resources into checked,
 * size-limited documents, and holds the current set as one shared snapshot. load reads every file,
 * then resolves presets, templates and variants, then compiles scenes, groups and layouts, then
 * validates each result and records a diagnostic list per definition. apply publishes a
 * deep-copied snapshot and bumps revision, so readers can tell when the set changed. encode and
 * decode move a snapshot as one JSON object, and decode validates every entry again. recompile
 * repeats load with the resources and budget remembered from the last load call, so it does
 * nothing until load has run once, or after serverStopped.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Server-compiled JSON display definitions.
 */
public final class CustomDisplays {
    /**
     * Cap on elements counted across one document and its layouts, groups included; each variant
     * document gets its own count.
     */
    public static final int MAX_ELEMENTS = 512;
    public static final int MAX_BLOCKS = 4096;
    /**
     * Limit on the raw text of one definition file, in characters (262,144), checked while the
     * file is read.
     */
    public static final int MAX_DEFINITION_CHARS = 256 * 1024;
    /**
     * Limit on the serialized length of one resolved and compiled definition, checked first in
     * validate.
     */
    public static final int MAX_RESOLVED_CHARS = 4_000_000;
    /**
     * Ceiling on the whole encoded snapshot; load also uses it to cap the caller's budget.
     */
    public static final int MAX_TOTAL_CHARS = 24_000_000;
    public static final int MAX_DEFINITIONS = 2048;
    public static final int MAX_VARIANTS = 1024;

    /**
     * Validation failure that carries the source definition and a JSON-style path such as
     * "elements[2].elements[0]", so diagnostic() can report where the failure sits rather than
     * only a message.
     */
    public static final class Problem extends IllegalArgumentException {
        public final String source, path;
        Problem(String source, String path, String message) { super(message); this.source = source; this.path = path; }
    }

    /**
     * Replaced as a whole by apply and never changed in place; the volatile write lets other
     * threads see the new map.
     */
    private static volatile Map<Identifier, JsonObject> definitions = Map.of();
    /**
     * Increased by every apply, including apply calls from outside recompile, so a changed value
     * means a new snapshot was installed.
     */
    private static volatile long revision;
    /**
     * Keyed by the definition id string, and replaced as a whole at the end of each load, even
     * when its result is never applied.
     */
    private static volatile Map<String, List<DisplayFeatures.Diagnostic>> diagnostics = Map.of();
    /**
     * Remembered by load so recompile can run again without a caller supplying resources; null
     * means there is nothing to recompile.
     */
    private static net.minecraft.server.packs.resources.ResourceManager serverResources;
    private static int serverBudget;
    /**
     * recompile is synchronized, and Java monitors are reentrant, so this flag is what stops a
     * nested call on the same thread from starting a second load.
     */
    private static boolean recompiling;
    /**
     * Every element "type" accepted by validateElements; any other value, an empty or missing type
     * included, fails.
     */
    private static final Set<String> TYPES = Set.of("slot", "fluid", "text", "image", "rect", "circle", "polygon",
            "line", "arrow", "bar", "recipe", "scene", "item", "entity", "group", "materials", "requirements",
            "conditions", "recipe_list");

    private CustomDisplays() {}
    public static long revision() { return revision; }
    /**
     * Returns a copy so callers cannot observe a later apply changing the set they hold.
     */
    public static Set<Identifier> ids() { return Set.copyOf(definitions.keySet()); }
    public static Set<String> sourceIds() { return Set.copyOf(diagnostics.keySet()); }
    /**
     * Clearing the resources makes a later recompile return at once until load runs again.
     */
    public static void serverStopped() { serverResources = null; serverBudget = 0; }
    public static Map<String, List<DisplayFeatures.Diagnostic>> diagnostics() { return diagnostics; }
    /** True when a display is waiting only for later recipe registration. */
    public static boolean pending(Identifier id) {
        // Matches the info diagnostic that load writes when a recipe binding failed only because
        // recipes were not yet loaded; an id with no diagnostics counts as not pending.
        return diagnostics.getOrDefault(id.toString(), List.of()).stream()
                .anyMatch(value -> value.severity().equals("info") && value.path().equals("recipe_binding"));
    }

    /** Reloads definitions from the last server resources and applies them when they changed. */
    public static synchronized void recompile() {
        // Skips when there are no remembered resources or when this thread is already inside a
        // recompile.
        if (serverResources == null || recompiling) return;
        recompiling = true;
        try {
            Map<Identifier, JsonObject> replacement = load(serverResources, serverBudget);
            // Gson compares JSON trees by value, so an unchanged reload leaves definitions and
            // revision untouched.
            if (!replacement.equals(definitions)) apply(replacement);
        } finally { recompiling = false; }
    }
    /**
     * A string that does not parse as an identifier yields null, the same as an unknown id.
     */
    public static JsonObject get(String id) {
        var location = Identifier.tryParse(id);
        var value = location == null ? null : definitions.get(location);
        // Hands out a deep copy so a caller that edits the result cannot change the shared
        // snapshot.
        return value == null ? null : value.deepCopy();
    }
    public static void apply(Map<Identifier, JsonObject> replacement) {
        // Copies every value so later changes to the caller's map or objects cannot reach the
        // published snapshot.
        var copy = new LinkedHashMap<Identifier, JsonObject>();
        replacement.forEach((k, v) -> copy.put(k, v.deepCopy()));
        definitions = Collections.unmodifiableMap(copy);
        revision++;
    }
    public static JsonObject encode() { return encode(definitions); }
    /**
     * Sorts by identifier so the same set always encodes to the same key order, whatever map order
     * it came in.
     */
    public static JsonObject encode(Map<Identifier, JsonObject> source) {
        var result = new JsonObject();
        source.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> result.add(entry.getKey().toString(), entry.getValue().deepCopy()));
        return result;
    }
    /**
     * A null input means an empty snapshot; anything else must be a JSON object within
     * MAX_TOTAL_CHARS, measured on its serialized text.
     */
    public static Map<Identifier, JsonObject> decode(JsonElement encoded) {
        if (encoded == null) return Map.of();
        if (!encoded.isJsonObject() || encoded.toString().length() > MAX_TOTAL_CHARS)
        { throw new IllegalArgumentException("Display snapshot exceeds its limit"); }
        var result = new LinkedHashMap<Identifier, JsonObject>();
        for (var entry : encoded.getAsJsonObject().entrySet()) {
            // Checked before each insert, so the entry that would make MAX_DEFINITIONS plus one is
            // rejected and the whole decode fails.
            if (result.size() >= MAX_DEFINITIONS)
            { throw new IllegalArgumentException("Too many displays"); }
            // An entry that is not an object makes Gson throw, and so does a key that is not a
            // valid identifier on the next line; either way nothing is returned.
            var object = entry.getValue().getAsJsonObject().deepCopy();
            validate(object); result.put(Identifier.parse(entry.getKey()), object); }
        return Map.copyOf(result);
    }

    public static Map<Identifier, JsonObject> load(net.minecraft.server.packs.resources.ResourceManager resources) { return load(resources, MAX_TOTAL_CHARS); }
    /**
     * Works in two passes: first every file is read and parsed into raw, then each raw entry is
     * resolved, compiled, validated and charged against the budget, so templates can refer to
     * files read later in the sorted order.
     */
    public static Map<Identifier, JsonObject> load(net.minecraft.server.packs.resources.ResourceManager resources, int budget) {
        // Recorded before any reading, so recompile reuses these even when this load fails part
        // way.
        serverResources = resources; serverBudget = budget;
        var report = new java.util.LinkedHashMap<String, List<DisplayFeatures.Diagnostic>>();
        var raw = new LinkedHashMap<Identifier, JsonObject>();
        // Files are taken in identifier order, which fixes both the order of raw and which files
        // come first under the MAX_DEFINITIONS limit.
        resources.listResources("computer/display", id -> id.getPath().endsWith(".json")).entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    Identifier resourceId = entry.getKey();
                    // Strips the folder prefix and the ".json" suffix: resource
                    // "antos:computer/display/altar/intro.json" becomes display id
                    // "antos:altar/intro".
                    Identifier id = Identifier.fromNamespaceAndPath(resourceId.getNamespace(),
                            resourceId.getPath().substring("computer/display/".length(), resourceId.getPath().length() - 5));
                    try (var reader = entry.getValue().openAsReader()) {
                        var source = new StringBuilder(); var buffer = new char[4096]; int read;
                        while ((read = reader.read(buffer)) != -1) {
                            source.append(buffer, 0, read);
                            // Checked after each 4096-character chunk, so an oversized file stops
                            // being read soon after passing the limit instead of being read in
                            // full.
                            require(source.length() <= MAX_DEFINITION_CHARS, "definition exceeds size limit");
                        }
                        // Only files that reach this point count toward the limit; a file that
                        // failed earlier is reported and takes no slot.
                        require(raw.size() < MAX_DEFINITIONS, "too many display definitions");
                        raw.put(id, JsonParser.parseString(source.toString()).getAsJsonObject());
                    } catch (Exception exception) {
                        report.put(id.toString(), List.of(diagnostic(id.toString(), exception)));
                        com.eltelio.antos.AntOS.LOGGER.error("Invalid AntOS display {}: {}", id, exception.getMessage());
                    }
                });
        var result = new LinkedHashMap<Identifier, JsonObject>();
        // Starts at 2 for the braces of the encoded object; each entry then adds its JSON text,
        // its id and 4 characters for the key's quotes, the colon and a comma.
        int total = 2;
        for (var id : raw.keySet()) {
            try {
                // A fresh path set per top-level id, so cycle detection covers only the chain of
                // templates under this definition.
                var object = resolve(id, raw, new LinkedHashSet<>());
                // A top-level definition that still declares variables is a template; it becomes a
                // display of its own only when every variable has a default.
                if (object.has("variables")) {
                    var arguments = new JsonObject(); boolean complete = true;
                    for (var variable : object.getAsJsonObject("variables").entrySet()) {
                        var details = variable.getValue().getAsJsonObject();
                        // A missing default marks the template incomplete but the loop keeps
                        // going, so the remaining defaults are still type-checked.
                        if (!details.has("default")) { complete = false; continue; }
                        require(matches(string(details, "type", "string"), details.get("default")),
                                "incorrect default type for " + variable.getKey());
                        arguments.add(variable.getKey(), details.get("default"));
                    }
                    // Incomplete templates get an info diagnostic and are left out of the result,
                    // yet they stay in raw, so instances can still resolve them.
                    if (!complete) { report.put(id.toString(), List.of(new DisplayFeatures.Diagnostic("info",
                        id.toString(), "variables", "Template requires instance values and is not directly embeddable"))); continue; }
                    object.remove("variables");
                    // Defaults are substituted exactly as an instance with no values would do it.
                    object = substitute(object, arguments, 0).getAsJsonObject();
                }
                // Compile runs first because it turns structure and pattern sources into blocks
                // and expands repeats, and validate then checks the finished form.
                compile(object, resources); validate(object);
                report.put(id.toString(), DisplayFeatures.lint(id.toString(), object));
                int length = object.toString().length() + id.toString().length() + 4;
                // The budget is capped at MAX_TOTAL_CHARS: with budget 1,000,000, total 2 and a
                // 300-character object under a 12-character id, length is 316 and total becomes
                // 318; a definition that would pass the cap is dropped with an error.
                require(total + length <= Math.min(budget, MAX_TOTAL_CHARS), "total display data exceeds network budget");
                total += length; result.put(id, object);
            } catch (Exception exception) {
                // A binding that failed only because recipes are not yet loaded becomes an info
                // diagnostic with path "recipe_binding" and is not logged; pending() looks for
                // exactly this entry.
                boolean waiting = !DisplayRecipes.ready()
                        && String.valueOf(exception.getMessage()).contains("not yet loaded");
                report.put(id.toString(), List.of(waiting ? new DisplayFeatures.Diagnostic("info", id.toString(),
                        "recipe_binding", "Waiting for recipes to load") : diagnostic(id.toString(), exception)));
                if (!waiting) com.eltelio.antos.AntOS.LOGGER.error("Invalid AntOS display {}: {}", id, exception.getMessage());
            }
        }
        // Diagnostics are published here, but the definitions are not; the caller decides whether
        // to apply the returned map.
        diagnostics = Map.copyOf(report); return Map.copyOf(result);
    }

    private static DisplayFeatures.Diagnostic diagnostic(String id, Exception exception) {
        // A Problem keeps its own path, and its source unless that is blank, in which case the
        // definition id stands in as the source.
        if (exception instanceof Problem problem) return new DisplayFeatures.Diagnostic("error",
                problem.source.isBlank() ? id : problem.source, problem.path, problem.getMessage());
        // Any other exception is reported at the root path "$", falling back to toString when it
        // has no message.
        return new DisplayFeatures.Diagnostic("error", id, "$",
                exception.getMessage() == null ? exception.toString() : exception.getMessage());
    }

    public static void compile(JsonObject object, net.minecraft.server.packs.resources.ResourceManager resources) throws Exception {
        compile(object, resources, 0);
    }

    private static void compile(JsonObject object, net.minecraft.server.packs.resources.ResourceManager resources,
            int depth) throws Exception {
        // Counts nesting through layouts and variant documents; 16 levels is the hard stop.
        require(depth < 16, "display compilation nesting limit");
        // The order matters: repeats are expanded before scenes and groups are normalized, and
        // layouts are resolved before the recursion reaches them.
        DisplayFeatures.expandRepeats(object);
        normalizeScenes(object, resources);
        DisplayFeatures.resolveLayouts(object);
        // Each layout and each variant document goes through the same steps at one more level of
        // depth.
        if (object.has("layouts")) for (var layout : object.getAsJsonArray("layouts"))
            compile(layout.getAsJsonObject(), resources, depth + 1);
        if (object.has("variants")) for (var variant : object.getAsJsonArray("variants"))
            compile(variant.getAsJsonObject().getAsJsonObject("document"), resources, depth + 1);
        // Normalization runs last, on the object whose children are already compiled.
        DisplayFeatures.normalize(object);
    }

    public static JsonObject resolve(Identifier id, Map<Identifier, JsonObject> source, Set<Identifier> path) {
        // path holds the templates currently being expanded; a repeated id makes add return false,
        // so A using B using A fails here, and a chain may hold at most 16 ids.
        require(path.size() < 16 && path.add(id), "template cycle or nesting limit at " + id);
        var raw = source.get(id);
        require(raw != null, "missing template " + id);
        // Works on a deep copy so expansion never changes the raw source, which other definitions
        // may still use.
        var object = resolveBody(id, raw.deepCopy(), source, path);
        // Removing the id after success lets two siblings use the same template without being
        // taken for a cycle.
        path.remove(id);
        return object;
    }

    /**
     * Keys that stay on a variant selector; any other key of an inline variant is moved into its
     * document.
     */
    private static final Set<String> VARIANT_FIELDS = Set.of("id", "title", "group", "icon",
            "hidden", "requires_entry", "display", "document");

    private static JsonObject resolveBody(Identifier id, JsonObject object,
            Map<Identifier, JsonObject> source, Set<Identifier> path) {
        // A missing version counts as 1, and any other number fails.
        require(number(object, "version", 1) == 1, "unsupported version at " + id);
        // With Java precedence this reads: no preset, or else neither template nor elements.
        require(!object.has("preset") || !object.has("template") && !object.has("elements"),
                "preset displays cannot also declare template or elements");
        require(!object.has("recipe_binding") || object.has("preset") || object.has("template"),
                "recipe_binding requires a preset or template");
        // Recipe binding values are fetched once and then merged into either a preset's or a
        // template's values.
        var bound = object.has("recipe_binding")
            ? DisplayRecipes.values(object.getAsJsonObject("recipe_binding")) : new JsonObject();
        if (object.has("preset")) {
            var values = object.has("values") ? object.getAsJsonObject("values").deepCopy() : new JsonObject();
            for (var entry : bound.entrySet()) {
                // A bound value may not also be given explicitly; the clash is an error, not an
                // override.
                require(!values.has(entry.getKey()), "recipe_binding: conflicting value " + entry.getKey());
                values.add(entry.getKey(), entry.getValue());
            }
            var expanded = DisplayFeatures.preset(string(object, "preset", ""), values);
            // These top-level keys from the instance are copied onto the expanded preset and
            // override whatever the preset produced for them.
            for (var key : List.of("title", "minimum_scale", "maximum_scale",
                    "variants", "layouts", "style")) if (object.has(key)) expanded.add(key, object.get(key));
            object = expanded;
        }
        if (object.has("template")) {
            // A template instance may carry only these keys, so styling or elements cannot be
            // mixed into it.
            require(object.keySet().stream().allMatch(key -> Set.of("$schema", "template", "values",
                            "version", "recipe_binding").contains(key)),
                    "template instances accept only template, values, version, and recipe_binding");
            var template = resolve(Identifier.parse(string(object, "template", "")), source, path);
            var definition = template.has("variables") ? template.getAsJsonObject("variables") : new JsonObject();
            var values = object.has("values") ? object.getAsJsonObject("values").deepCopy() : new JsonObject();
            // A clash with explicit values fails even for names the template does not declare, but
            // only declared names are taken from the binding.
            for (var entry : bound.entrySet()) {
                require(!values.has(entry.getKey()), "recipe_binding: conflicting value " + entry.getKey());
                if (definition.has(entry.getKey())) values.add(entry.getKey(), entry.getValue());
            }
            // Explicit values must all be declared variables; bound values were already filtered
            // on the lines above.
            for (var key : values.keySet()) require(definition.has(key), "unknown variable " + key);
            var entries = new JsonObject();
            // Every declared variable needs a value, explicit or default, of its declared type;
            // "type" defaults to "string".
            for (var entry : definition.entrySet()) {
                var details = entry.getValue().getAsJsonObject();
                var value = values.has(entry.getKey()) ? values.get(entry.getKey()) : details.get("default");
                // The error names the template as its source and "variables.<name>" as its path,
                // so it is reported on the template rather than the instance.
                if (value == null || !matches(string(details, "type", "string"), value))
                { throw new Problem(string(object, "template", id.toString()), "variables." + entry.getKey(),
                    "Missing or incorrectly typed variable for instance " + id); }
                entries.add(entry.getKey(), value);
            }
            // The template's variables block is dropped before substitution, so "$name" strings
            // inside it are never replaced.
            template.remove("variables"); object = substitute(template, entries, 0).getAsJsonObject();
        }
        // Guarantees an elements array, which normalizeScenes and validate both need.
        if (!object.has("elements")) object.add("elements", new JsonArray());
        if (object.has("variants")) {
            var variants = object.getAsJsonArray("variants");
            // A variants list must hold between 1 and 1024 selectors.
            require(variants.size() > 0 && variants.size() <= MAX_VARIANTS, "variants: expected 1 to 1024 alternatives");
            Set<String> ids = new HashSet<>();
            for (var element : variants) {
                var variant = element.getAsJsonObject();
                // The id goes into the set before the blank check, but a blank id fails either
                // way, and so does any id already seen in this list.
                require(ids.add(string(variant, "id", "")) && !string(variant, "id", "").isBlank(),
                    "variants: missing or duplicate identity");
                JsonObject document;
                // A display reference is resolved as a full definition through resolve, so it
                // shares the cycle check of the current chain.
                if (variant.has("display"))
                { document = resolve(Identifier.parse(variant.get("display").getAsString()), source, path); }
                else {
                    var inline = new JsonObject();
                    // Every key that is not a selector field is copied into a fresh document for
                    // the inline variant.
                    for (var entry : variant.entrySet()) if (!VARIANT_FIELDS.contains(entry.getKey()))
                        inline.add(entry.getKey(), entry.getValue().deepCopy());
                    // The title goes along only when there is no template, because a template
                    // instance rejects any other key.
                    if (!inline.has("template") && variant.has("title")) inline.add("title", variant.get("title").deepCopy());
                    require(inline.has("template") || inline.has("preset") || inline.has("elements"),
                        "variants: needs display, template, preset or elements");
                    // Resolved under the parent's id without going through resolve, so inline
                    // variants add no path entry and report under the parent.
                    document = resolveBody(id, inline, source, path);
                    // Iterates over a copy of the keys so removal does not disturb the iteration;
                    // the selector ends up with its VARIANT_FIELDS plus the document.
                    for (var key : new ArrayList<>(variant.keySet()))
                        if (!VARIANT_FIELDS.contains(key)) variant.remove(key);
                }
                // Variant documents may not hold variants of their own; nesting must be flattened
                // into one list.
                require(!document.has("variants"), "variants: flatten nested variant selectors into one list");
                variant.add("document", document);
            }
        }
        return object;
    }

    /**
     * Any type name outside these five never matches, so a variable declared with one can never be
     * satisfied.
     */
    private static boolean matches(String expected, JsonElement value) {
        return switch (expected) {
            case "string" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
            case "number" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
            case "boolean" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
            case "array" -> value.isJsonArray();
            case "object" -> value.isJsonObject();
            default -> false;
        };
    }
    /** Replaces exact "$name" string values only. */
    private static JsonElement substitute(JsonElement value, JsonObject values, int depth) {
        // Depth counts nesting of arrays and objects, and 32 levels is the stop; with {"color":
        // 5}, "$color" becomes 5, "$missing" and "hex $color" stay as they are, and a substituted
        // value is returned as is, not scanned again.
        require(depth < 32, "variable nesting exceeds limit");
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            var text = value.getAsString();
            if (text.startsWith("$") && values.has(text.substring(1))) return values.get(text.substring(1)).deepCopy();
        }
        if (value.isJsonArray()) {
            var array = new JsonArray();
            for (var element : value.getAsJsonArray()) array.add(substitute(element, values, depth + 1));
            return array;
        }
        if (value.isJsonObject()) {
            var object = new JsonObject();
            for (var entry : value.getAsJsonObject().entrySet())
                object.add(entry.getKey(), substitute(entry.getValue(), values, depth + 1));
            return object;
        }
        // Numbers, booleans, unmatched strings and JSON null are copied unchanged.
        return value.deepCopy();
    }

    /**
     * The size check runs on the whole serialized object first; the counter array is then shared
     * by the document and its layouts.
     */
    public static void validate(JsonObject object) { require(object.toString().length() <= MAX_RESOLVED_CHARS, "definition exceeds size limit"); validate(object, 0, new int[]{0}); }
    /**
     * The array holds the running element count so nested calls can add to one total without
     * returning it.
     */
    private static void validate(JsonObject object, int depth, int[] count) {
        require(depth < 16, "display reference depth limit");
        require(number(object, "version", 1) == 1, "unsupported version");
        // An absent key falls back to a value already inside its range, so only given values can
        // fail: width defaults to 320 and must be 32 to 2048.
        bounded(object, "width", 320, 32, 2048);
        bounded(object, "height", 180, 24, 2048);
        bounded(object, "minimum_scale", .6, .25, 1.5);
        bounded(object, "maximum_scale", 1, .25, 4);
        require(object.has("elements") && object.get("elements").isJsonArray(), "elements must be an array");
        validateElements(object.getAsJsonArray("elements"), 0, count, "elements");
        if (object.has("layouts")) {
            require(object.getAsJsonArray("layouts").size() <= 8, "layouts exceeds limit");
            // Layouts share the parent's element counter, so a document plus its up to 8 layouts
            // stays within 512 elements.
            for (var layout : object.getAsJsonArray("layouts")) validate(layout.getAsJsonObject(), depth + 1, count);
        }
        if (object.has("variants")) {
            require(object.getAsJsonArray("variants").size() <= MAX_VARIANTS, "variants exceeds limit");
            for (var variant : object.getAsJsonArray("variants"))
                validate(variant.getAsJsonObject().getAsJsonObject("document"), depth + 1, new int[]{0});
        }
    }

    private static void validateElements(JsonArray elements, int depth, int[] count, String context) {
        // Only group recursion raises this depth, so groups may nest 11 levels below the top
        // element list.
        require(depth < 12, "elements: group nesting limit");
        for (int i = 0; i < elements.size(); i++) {
            var location = context + "[" + i + "]";
            // Any runtime failure in one element is rewrapped as a Problem at that element's
            // location, such as "elements[1].elements[3]".
            try {
                // The count grows before the check, so the 513th element in a counted tree fails
                // even if earlier ones were fine.
                require(++count[0] <= MAX_ELEMENTS && elements.get(i).isJsonObject(), "elements: invalid element or too many elements");
                var element = elements.get(i).getAsJsonObject(); var type = string(element, "type", "");
                // The message numbers the element by the running count across the document, while
                // the wrapping Problem records its location path.
                require(TYPES.contains(type), "elements[" + (count[0] - 1) + "].type: unknown type " + type);
                // Position and rotation default to 0 and must stay within plus or minus 4096.
                for (var key : List.of("x", "y", "x2", "y2", "rotation")) bounded(element, key, 0, -4096, 4096);
                for (var key : List.of("width", "height", "size", "radius")) bounded(element, key, 16, 1, 2048);
                bounded(element, "count", 1, 1, 1_000_000);
                // Together with the bound above, count must be a whole number from 1 to 1,000,000.
                require(number(element, "count", 1) == Math.floor(number(element, "count", 1)),
                        "count must be an integer");
                // Groups recurse with the same counter, so their children count toward the
                // document's 512.
                if (type.equals("group")) validateElements(element.getAsJsonArray("elements"), depth + 1, count, location + ".elements");
                if (type.equals("polygon")) {
                    // Each polygon point must be a two-number array within plus or minus 4096.
                    var points = element.getAsJsonArray("points"); require(points != null && points.size() >= 3 && points.size() <= 64, "polygon.points requires 3 to 64 points");
                    for (var value : points) position(value, 2, 4096);
                }
                if (type.equals("scene")) validateScene(element);
                // A scene passes these tighter bounds as well as the generic ones above: width at
                // least 96 and height at least 70.
                if (type.equals("scene")) {
                    bounded(element, "width", 180, 96, 2048);
                    bounded(element, "height", 140, 70, 2048);
                    bounded(element, "yaw", 45, -3600, 3600);
                    bounded(element, "pitch", 25, -80, 80);
                    bounded(element, "scale", 1, .3, 4);
                    bounded(element, "step_time", 2.5, .5, 30);
                    if (element.has("autoplay")) require(element.get("autoplay").isJsonPrimitive() && element.get("autoplay").getAsJsonPrimitive().isBoolean(), "scene.autoplay must be true or false");
                    if (element.has("hero")) require(element.get("hero").isJsonPrimitive() && element.get("hero").getAsJsonPrimitive().isBoolean(), "scene.hero must be true or false");
                    bounded(element, "ratio", .62, .3, 1.5);
                    bounded(element, "max_screen", .6, .2, .95);
                }
                if (type.equals("bar")) { bounded(element, "value", 0, 0, 1); bounded(element, "animate", 0, 0, 600); }
                // A missing entries array is rejected inside validateConditions.
                if (type.equals("conditions")) validateConditions(element.getAsJsonArray("entries"));
                if (type.equals("recipe_list")) {
                    var rows = element.getAsJsonArray("rows");
                    // A recipe_list must have rows, at most 1024, each with up to 16 inputs and 9
                    // outputs.
                    require(rows != null && rows.size() <= 1024, "recipe_list.rows requires at most 1024 rows");
                    for (var value : rows) {
                        var row = value.getAsJsonObject();
                        if (row.has("inputs")) require(row.getAsJsonArray("inputs").size() <= 16, "recipe_list.inputs exceeds 16");
                        if (row.has("outputs")) require(row.getAsJsonArray("outputs").size() <= 9, "recipe_list.outputs exceeds 9");
                        for (var id : List.of("entity", "archive", "task"))
                            if (row.has(id)) require(Identifier.tryParse(string(row, id, "")) != null, "recipe_list." + id + " invalid identifier");
                    }
                }
                if (type.equals("fluid")) {
                    bounded(element, "capacity", 1000, 1, 1_000_000_000);
                    // The amount's upper bound is the capacity, whose default is 1000: capacity
                    // 500 with amount 800 fails.
                    double capacity = number(element, "capacity", 1000);
                    bounded(element, "amount", Math.min(1000, capacity), 0, capacity);
                }
                if (element.has("choices")) { require(element.getAsJsonArray("choices").size() <= 128, "slot.choices exceeds limit");
                    // Each choice must be a string that parses as an identifier, with at most 128
                    // choices.
                    for (var choice : element.getAsJsonArray("choices")) require(Identifier.tryParse(choice.getAsString()) != null, "slot.choices: invalid item identifier"); }
                for (var key : List.of("u", "v")) bounded(element, key, 0, 0, 8192);
                for (var key : List.of("source_width", "source_height", "texture_width", "texture_height"))
                    bounded(element, key, 256, 1, 8192);
                // Any of these keys, when present, must hold a string that parses as an
                // identifier.
                for (var key : List.of("item", "entity", "fluid", "texture", "recipe", "tag", "archive", "task"))
                    if (element.has(key)) require(Identifier.tryParse(string(element, key, "")) != null, "invalid " + key + " identifier");
            } catch (Problem exception) { throw exception; }
            catch (RuntimeException exception) { throw new Problem("", location,
                exception.getMessage() == null ? "Invalid element" : exception.getMessage()); }
        }
    }

    /**
     * Runs twice per scene, once while compiling in normalizeScenes and again in validateElements;
     * every position check here uses three coordinates within plus or minus 64.
     */
    private static void validateScene(JsonObject element) {
        if (element.has("origin")) position(element.get("origin"), 3, 64);
        var blocks = element.has("blocks") ? element.getAsJsonArray("blocks") : new JsonArray();
        require(blocks.size() <= MAX_BLOCKS, "scene.blocks exceeds limit");
        for (var value : blocks) {
            var block = value.getAsJsonObject(); position(block.get("pos"), 3, 64);
            require(block.has("state") && block.get("state").getAsString().length() <= 512, "scene.blocks.state missing or too long");
            // Only the block name before any "[" has to be an identifier:
            // "minecraft:furnace[facing=north]" is checked as "minecraft:furnace".
            require(Identifier.tryParse(block.get("state").getAsString().split("\\[", 2)[0]) != null, "scene.blocks.state has invalid block identifier");
            if (block.has("material")) validateMaterialRule(block.getAsJsonObject("material"));
            if (block.has("ghost")) require(block.get("ghost").isJsonPrimitive() && block.get("ghost").getAsJsonPrimitive().isBoolean(), "scene.blocks.ghost must be true or false");
            // nbt must be a JSON primitive whose text is at most 4096 characters.
            if (block.has("nbt")) require(block.get("nbt").isJsonPrimitive() && block.get("nbt").getAsString().length() <= 4096, "scene.blocks.nbt must be a string up to 4096 characters");
        }
        if (element.has("material_rules")) {
            require(element.getAsJsonArray("material_rules").size() <= MAX_BLOCKS, "scene.material_rules exceeds limit");
            for (var value : element.getAsJsonArray("material_rules")) {
                var rule = value.getAsJsonObject();
                require(Identifier.tryParse(string(rule, "state", "").split("\\[", 2)[0]) != null, "material_rules.state has invalid block identifier");
                validateMaterialRule(rule);
            }
        }
        // Items and entities follow the same rules: at most 64, a position, a valid id, valid
        // equipment ids and a scale from 0.05 to 8.
        for (var collection : List.of("items", "entities")) if (element.has(collection)) {
            require(element.getAsJsonArray(collection).size() <= 64, "scene." + collection + " exceeds limit");
            for (var value : element.getAsJsonArray(collection)) { var entity = value.getAsJsonObject();
                position(entity.get("pos"), 3, 64); require(Identifier.tryParse(string(entity, "id", "")) != null, "scene." + collection + ".id invalid");
                for (var item : List.of("held", "offhand", "helmet", "chestplate", "leggings", "boots"))
                    if (entity.has(item)) require(Identifier.tryParse(string(entity, item, "")) != null,
                        "scene." + collection + "." + item + " invalid identifier");
                bounded(entity, "scale", 1, .05, 8);
                if (entity.has("nbt")) require(string(entity, "nbt", "").length() <= 4096, "scene." + collection + ".nbt too long"); } }
        // At most 32 moves, each with a valid item, from and to positions, a duration of 0.2 to 30
        // and an arc of plus or minus 16.
        if (element.has("moves")) {
            require(element.getAsJsonArray("moves").size() <= 32, "scene.moves exceeds limit");
            for (var value : element.getAsJsonArray("moves")) { var move = value.getAsJsonObject();
                require(Identifier.tryParse(string(move, "item", "")) != null, "scene.moves.item invalid");
                position(move.get("from"), 3, 64); position(move.get("to"), 3, 64);
                bounded(move, "duration", 1.5, .2, 30); bounded(move, "arc", 0, -16, 16); } }
        if (element.has("effects")) {
            require(element.getAsJsonArray("effects").size() <= 64, "scene.effects exceeds limit");
            for (var value : element.getAsJsonArray("effects")) { var effect = value.getAsJsonObject();
                require(EFFECTS.contains(string(effect, "kind", "")), "scene.effects.kind unsupported: " + string(effect, "kind", ""));
                // Beams need from and to positions, and every other effect kind needs a single
                // pos.
                if (string(effect, "kind", "").equals("beam")) { position(effect.get("from"), 3, 64); position(effect.get("to"), 3, 64);
                } else position(effect.get("pos"), 3, 64);
                bounded(effect, "count", 6, 1, 32); bounded(effect, "size", 1, .1, 8); } }
        if (element.has("paths")) {
            require(element.getAsJsonArray("paths").size() <= 32, "scene.paths exceeds limit");
            for (var value : element.getAsJsonArray("paths")) { var path = value.getAsJsonObject();
                // Each path needs 2 to 64 points, and a missing kind counts as "cable".
                var points = path.getAsJsonArray("points"); require(points != null && points.size() >= 2 && points.size() <= 64, "scene.paths.points requires 2 to 64 points");
                for (var point : points) position(point, 3, 64);
                require(Set.of("cable", "pipe", "redstone", "fluid", "item", "data", "beam").contains(string(path, "kind", "cable")), "scene.paths.kind unsupported"); }
        }
    }

    public static final Set<String> CONDITIONS = Set.of("day", "night", "full_moon", "new_moon",
            "rain", "thunder", "clear", "open_sky", "underground", "altar_power", "in_liquid", "light",
            "dark", "dimension", "biome", "time", "fire", "redstone", "power", "custom");
    public static final Set<String> EFFECTS = Set.of("beam", "fire", "soul_fire", "glow", "particles", "smoke", "spark");

    /**
     * A missing kind counts as "custom", so it passes the set check but then needs text.
     */
    static void validateConditions(JsonArray entries) {
        require(entries != null && entries.size() <= 16, "conditions.entries requires at most 16 entries");
        for (var value : entries) { var row = value.getAsJsonObject();
            require(CONDITIONS.contains(string(row, "kind", "custom")), "conditions.kind unsupported: " + string(row, "kind", ""));
            require(row.has("kind") || row.has("text"), "conditions entry needs kind or text");
            if (row.has("item")) require(Identifier.tryParse(string(row, "item", "")) != null, "conditions.item invalid identifier"); }
    }

    private static void validateMaterialRule(JsonObject rule) {
        // Rule counts may be zero, unlike element counts, and must be whole numbers up to
        // 1,000,000.
        bounded(rule, "count", 1, 0, 1_000_000);
        require(number(rule, "count", 1) == Math.floor(number(rule, "count", 1)), "material count must be an integer");
        if (rule.has("item")) require(Identifier.tryParse(string(rule, "item", "")) != null, "material.item has invalid identifier");
        if (rule.has("key")) require(!string(rule, "key", "").isBlank(), "material.key cannot be empty");
    }

    /**
     * Requires an array of exactly size numbers, each finite and within limit; a non-number makes
     * Gson throw, which validateElements turns into a Problem.
     */
    private static void position(JsonElement value, int size, double limit) {
        require(value != null && value.isJsonArray() && value.getAsJsonArray().size() == size, "invalid position");
        for (var coordinate : value.getAsJsonArray()) require(Double.isFinite(coordinate.getAsDouble()) && Math.abs(coordinate.getAsDouble()) <= limit, "position exceeds bounds");
    }
    /**
     * Walks the elements tree depth-first, laying out each group before descending into it, and
     * turns structure or pattern sources into explicit blocks before validating each scene.
     */
    private static void normalizeScenes(JsonObject object, net.minecraft.server.packs.resources.ResourceManager resources) throws Exception {
        for (var value : object.getAsJsonArray("elements")) {
            var element = value.getAsJsonObject();
            if (string(element, "type", "").equals("group")) { layoutGroup(element); normalizeScenes(element, resources); }
            if (!string(element, "type", "").equals("scene")) continue;
            // At most one of blocks, pattern or structure may be given per scene.
            int sources = (element.has("blocks") ? 1 : 0) + (element.has("pattern") ? 1 : 0) + (element.has("structure") ? 1 : 0);
            require(sources <= 1, "scene: choose blocks, pattern, or structure");
            if (element.has("structure")) {
                var id = Identifier.parse(element.get("structure").getAsString());
                // Structure ids map into the same namespace under structure/ with a .nbt suffix:
                // "antos:altar" reads "antos:structure/altar.nbt".
                var location = Identifier.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
                var resource = resources.getResource(location).orElseThrow(() -> new IllegalArgumentException("missing structure " + id));
                try (var input = resource.open()) { element.add("blocks",
                    structureBlocks(net.minecraft.nbt.NbtIo.readCompressed(input, net.minecraft.nbt.NbtAccounter.create(4 * 1024 * 1024L)))); }
                element.remove("structure");
            }
            // After expansion the pattern and its mapping are removed, so only blocks remain.
            if (element.has("pattern")) { element.add("blocks", patternBlocks(element.getAsJsonArray("pattern"), element.getAsJsonObject("mapping"))); element.remove("pattern"); element.remove("mapping"); }
            validateScene(element);
        }
    }
    /**
     * Layers run along y, rows in a layer along z, characters in a row along x; with pattern
     * [["ab", " c"]] the result is a at (0,0,0), b at (1,0,0) and c at (1,0,1), since space and
     * underscore leave a cell empty.
     */
    public static JsonArray patternBlocks(JsonArray layers, JsonObject mapping) {
        require(layers.size() > 0 && layers.size() <= 64 && mapping != null, "scene.pattern: invalid layers or missing mapping");
        JsonArray blocks = new JsonArray(); int width = -1, depth = -1;
        for (int y = 0; y < layers.size(); y++) { var rows = layers.get(y).getAsJsonArray();
            // The first layer's row count and the first row's length fix the dimensions that every
            // later layer and row must match, each from 1 to 64.
            if (width < 0) width = rows.size();
            require(rows.size() == width && width > 0 && width <= 64, "scene.pattern: unequal layer depths");
            for (int z = 0; z < rows.size(); z++) { var row = rows.get(z).getAsString();
                if (depth < 0) depth = row.length();
                require(row.length() == depth && depth > 0 && depth <= 64, "scene.pattern: unequal row widths");
                for (int x = 0; x < row.length(); x++) { var symbol = row.substring(x, x + 1);
                    if (symbol.equals(" ") || symbol.equals("_")) continue;
                    require(mapping.has(symbol), "scene.mapping: missing symbol " + symbol);
                    blocks.add(block(x, y, z, mapping.get(symbol).getAsString()));
                    // Checked after each add, so expansion stops as soon as the block count passes
                    // 4096.
                    require(blocks.size() <= MAX_BLOCKS, "scene.pattern exceeds block limit"); } }
        } return blocks;
    }
    /**
     * column and row layouts only check gap and keep their layout key; manual, grid and radial
     * write final x and y into each child and drop the layout key.
     */
    public static void layoutGroup(JsonObject group) {
        String layout = string(group, "layout", "manual");
        require(Set.of("manual", "grid", "radial", "column", "row").contains(layout), "group.layout must be manual, grid, radial, column, or row");
        if (layout.equals("column") || layout.equals("row")) {
            bounded(group, "gap", 4, 0, 256);
            var elements = group.getAsJsonArray("elements"); require(elements != null && elements.size() <= MAX_ELEMENTS, "group.elements missing or exceeds limit");
        } else {
            var elements = group.getAsJsonArray("elements"); require(elements != null && elements.size() <= MAX_ELEMENTS, "group.elements missing or exceeds limit");
            bounded(group, "columns", 3, 1, 64);
            require(number(group, "columns", 3) == Math.floor(number(group, "columns", 3)), "group.columns must be an integer");
            bounded(group, "cell_width", 22, 1, 2048);
            bounded(group, "cell_height", 22, 1, 2048);
            bounded(group, "radius", 40, 1, 2048);
            bounded(group, "start_angle", -90, -3600, 3600);
            int columns = (int) number(group, "columns", 3);
            for (int i = 0; i < elements.size(); i++) {
                var child = elements.get(i).getAsJsonObject();
                double x = number(child, "x", 0), y = number(child, "y", 0);
                // Grid places child i at column i % columns and row i / columns: with 3 columns
                // and 22-pixel cells, child 4 moves by 22 in both x and y.
                if (layout.equals("grid")) { x += (i % columns) * number(group, "cell_width", 22); y += (i / columns) * number(group, "cell_height", 22); }
                else if (layout.equals("radial")) {
                    // Children are spread evenly around the circle: with 4 children and start -90,
                    // child 1 sits at 0 degrees.
                    double angle = Math.toRadians(number(group, "start_angle", -90) + 360.0 * i / Math.max(1, elements.size()));
                    // The child is centred on its circle point using size, else width or height,
                    // else 18: at 0 degrees with radius 40 and no size, x grows by 40 - 9 = 31 and
                    // y by -9.
                    x += Math.cos(angle) * number(group, "radius", 40) - number(child, "size", number(child, "width", 18)) / 2;
                    y += Math.sin(angle) * number(group, "radius", 40) - number(child, "size", number(child, "height", 18)) / 2; }
                child.addProperty("x", x); child.addProperty("y", y);
            }
            group.remove("layout");
        }
    }

    public static JsonArray structureBlocks(net.minecraft.nbt.CompoundTag tag) {
        var palette = tag.getListOrEmpty("palette");
        // Falls back to the first entry of "palettes" when there is no single palette.
        if (palette.isEmpty() && tag.contains("palettes")) palette = tag.getListOrEmpty("palettes").getListOrEmpty(0);
        require(!palette.isEmpty() && palette.size() <= MAX_BLOCKS, "structure palette missing or too large");
        // The block limit is checked on the raw count, air entries included, before any are
        // skipped.
        var source = tag.getListOrEmpty("blocks"); require(source.size() <= MAX_BLOCKS, "structure exceeds block limit");
        var blocks = new JsonArray();
        for (int i = 0; i < source.size(); i++) {
            var entry = source.getCompoundOrEmpty(i); int index = entry.getIntOr("state", -1);
            require(index >= 0 && index < palette.size(), "structure palette index out of range");
            var state = palette.getCompoundOrEmpty(index); var name = state.getStringOr("Name", "");
            // Air, cave air, void air and structure void entries add no block.
            if (Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:structure_void").contains(name)) continue;
            var properties = state.getCompoundOrEmpty("Properties"); var values = new java.util.StringJoiner(",");
            // Properties are sorted by key so the state string is stable: a chest with
            // waterlogged=false and facing=north becomes
            // "minecraft:chest[facing=north,waterlogged=false]".
            properties.keySet().stream().sorted().forEach(key -> values.add(key + "=" + properties.getStringOr(key, "")));
            if (!properties.isEmpty()) name += "[" + values + "]";
            var pos = entry.getListOrEmpty("pos"); require(pos.size() == 3, "invalid structure block position");
            blocks.add(block(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0), name));
        }
        return blocks;
    }
    private static JsonObject block(int x, int y, int z, String state) {
        var result = new JsonObject(); var pos = new JsonArray(); pos.add(x); pos.add(y); pos.add(z);
        result.add("pos", pos); result.addProperty("state", state); return result;
    }

    public static List<String> content(JsonElement value) {
        if (value == null) return List.of(); require(value.isJsonArray() && value.getAsJsonArray().size() <= 128,
            "content must be an array of at most 128 blocks");
        var lines = new ArrayList<String>();
        for (var element : value.getAsJsonArray()) {
            if (element.isJsonPrimitive()) { lines.add(element.getAsString()); continue; }
            var object = element.getAsJsonObject();
            if (object.has("display")) { var id = object.get("display").getAsString();
                require(Identifier.tryParse(id) != null, "content.display: invalid identifier");
                if (object.has("beside") && object.get("beside").getAsBoolean()) lines.add("@beside");
                lines.add("@display:" + id); }
            else if (object.has("recipe")) lines.add("@recipe:" + object.get("recipe").getAsString());
            else if (object.has("text")) lines.add(object.get("text").getAsString());
            else throw new IllegalArgumentException("content: expected text, display, or recipe");
        } return List.copyOf(lines);
    }

    /**
     * An absent key gives the fallback; a present value is converted by Gson, which throws when it
     * cannot produce a string.
     */
    public static String string(JsonObject object, String key, String fallback) { return object.has(key) ? object.get(key).getAsString() : fallback; }
    public static double number(JsonObject object, String key, double fallback) { return object.has(key) ? object.get(key).getAsDouble() : fallback; }
    /**
     * NaN and infinite values fail; "width": 10 on a document gives "width must be between 32.0
     * and 2048.0", since Java prints the double bounds with a decimal point.
     */
    private static void bounded(JsonObject object, String key, double fallback, double minimum, double maximum) {
        double value = number(object, key, fallback);
        require(Double.isFinite(value) && value >= minimum && value <= maximum, key + " must be between " + minimum + " and " + maximum);
    }
    /**
     * Every rule failure is an IllegalArgumentException, which validateElements rewraps with a
     * location and load reports as a diagnostic.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
}
