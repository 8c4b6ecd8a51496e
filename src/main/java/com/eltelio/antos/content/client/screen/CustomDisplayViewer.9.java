/*
 * Draws guide display documents described as JSON and keeps the state that lets them respond to
 * the mouse. It caches data per scene object (SceneInfo), per display key (View), and for
 * translated text, item stacks and entities. While drawing, it records clickable rectangles (Hit)
 * clipped to the current clip bounds, so a later click can run the stored action. Its drawing
 * helpers build fills, outlines, lines, arrows and circles on ThemedGraphics, and any quad is
 * submitted as its own GUI render element clipped to the scissor. Ingredient lookups search the
 * accessible guide entries and then either open a single match in the archive, offer a chooser
 * when there are several, or hand the id to JEI.
 */
package com.eltelio.antos.content.client.screen;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.guide.DisplayFeatures;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Renderer for the guide's custom display documents.
 */
final class CustomDisplayViewer {
  /**
   * Owning screen, used for the session mouse position, archive navigation, opening pages and
   * trimming text to a width.
   */
  private final ComputerScreen screen;
  /**
   * Per-key display state; view() discards the whole map once it holds more than 4096 entries, so
   * state for rarely seen keys is rebuilt from document defaults.
   */
  private final Map<String, View> views = new LinkedHashMap<>();
  /**
   * Item stacks cached by id string; ids that are not registered items are cached as
   * ItemStack.EMPTY.
   */
  private final Map<String, ItemStack> stacks = new HashMap<>();
  /**
   * Translations cached by key; text() clears the map once it holds more than 2048 entries.
   */
  private final Map<String, String> texts = new HashMap<>();
  /**
   * Only labels without format arguments are cached here, because a label with arguments depends
   * on those arguments.
   */
  private final Map<String, String> labels = new HashMap<>();
  private final Map<String, Entity> entities = new HashMap<>();
  private final Map<String, Optional<BlockEntity>> blockEntities = new HashMap<>();
  /**
   * Clickable rectangles gathered while drawing, already cut down to the clip bounds by hit().
   */
  private final List<Hit> hits = new ArrayList<>();
  /**
   * Entries offered when an ingredient matches more than one entry; while it is non-empty,
   * interactive() is false unless overlay is set.
   */
  private List<Choice> chooser = List.of();
  /**
   * While non-null, interactive() is false unless overlay is set.
   */
  private String expanded;
  private int focusIndex = -1;
  /**
   * When true, interactive() returns true no matter whether anything is expanded, a chooser is
   * open or a picker is active.
   */
  private boolean overlay;
  private int chooserOffset;
  /**
   * Clip rectangle; both hovered() and hit() ignore anything outside it.
   */
  private int clipLeft;
  private int clipRight;
  private int clipTop;
  private int clipBottom;
  /**
   * Document whose "style" object styleFlag() and style() read.
   */
  private JsonObject activeDocument = new JsonObject();
  /**
   * Keyed by object identity, so two JSON objects with equal contents still get separate infos;
   * info() clears it beyond 512 entries.
   */
  private final IdentityHashMap<JsonObject, SceneInfo> sceneInfo = new IdentityHashMap<>();

  // ----- guide authoring mode -----
  private boolean authorMode;
  /**
   * While non-null, interactive() is false unless overlay is set.
   */
  private String pickerKey;
  private final Map<BlockState, BlockModelRenderState> blockModels = new HashMap<>();
  private final Map<BlockState, List<BlockStateModelPart>> blockParts = new HashMap<>();
  /**
   * Built on first use from available() and then reused while it stays non-null.
   */
  private Set<String> accessibleIdsThisFrame;

  /**
   * available() runs on every call, but its result only fills the set the first time, while the
   * field is null.
   */
  private Set<String> accessibleIds() {
    List<ComputerGuideData.Entry> entries = available();
    if (accessibleIdsThisFrame == null) {
      accessibleIdsThisFrame = new HashSet<>();
      for (ComputerGuideData.Entry entry : entries) {
        accessibleIdsThisFrame.add(entry.id().toString());
      }
    }
    return accessibleIdsThisFrame;
  }

  /**
   * Drop everything that pins Minecraft objects (block models, block parts,
   * block entities and entities).
   */
  void close() {
    blockModels.clear();
    blockParts.clear();
    blockEntities.clear();
    entities.clear();
  }

  // ---------------------------------------------------------------------------
  // INGREDIENT LOOKUP (open the matching archive entry or a chooser)
  // ---------------------------------------------------------------------------

  private void ingredient(String id) {
    // In author mode, clicking an ingredient does nothing.
    if (authorMode) {
      return;
    }
    List<ComputerGuideData.Entry> accessible = available();
    List<Choice> matches = new ArrayList<>();
    // Exact matches are entries whose item or cover item equals the id; they carry no display
    // target.
    for (ComputerGuideData.Entry entry : accessible) {
      if (!id.equals(entry.itemId()) && !id.equals(entry.coverItemId())) {
        continue;
      }
      matches.add(new Choice(entry, null));
    }
    // Related display results come after the exact matches and carry a target to reveal.
    for (DisplayArchiveIndex.Result result : DisplayArchiveIndex.related(id, accessible)) {
      matches.add(new Choice(result.entry(), result));
    }
    // One match opens it directly, two or more open the chooser, and none hands the id to JEI.
    if (matches.size() == 1) {
      openChoice(matches.get(0));
    } else if (matches.size() > 1) {
      // A new chooser starts scrolled to the top with nothing focused.
      chooser = List.copyOf(matches);
      chooserOffset = 0;
      focusIndex = -1;
    } else {
      screen.openInJei(id, false);
    }
  }

  private void openChoice(Choice choice) {
    // Accessibility is checked again at open time; an entry that is no longer available just
    // closes the chooser.
    if (available().stream().noneMatch(entry -> entry.id().equals(choice.entry.id()))) {
      chooser = List.of();
      return;
    }
    openEntry(choice.entry);
    // The display is revealed only after openEntry has selected the entry in the archive.
    if (choice.target != null) {
      screen.session.archive.revealDisplay(choice.target.display(), choice.target.variant());
    }
  }

  private void openEntry(ComputerGuideData.Entry entry) {
    // Clears any expanded view and chooser before moving to the archive page.
    expanded = null;
    chooser = List.of();
    screen.session.archive.select(entry);
    screen.open("ARCHIVE");
  }

  void closeOverlay() {
    expanded = null;
    chooser = List.of();
  }

  // ---------------------------------------------------------------------------
  // VIEW STATE & INTERACTIONS
  // ---------------------------------------------------------------------------

  private View view(String key, JsonObject e) {
    // Bounded cache: once past 4096 entries everything is dropped instead of evicting single
    // entries.
    if (views.size() > 4096) {
      views.clear();
    }
    // A new view starts at yaw 45, pitch 25 and scale 1 unless the element supplies its own
    // values.
    return views.computeIfAbsent(key, ignored -> new View(
      (float) CustomDisplays.number(e, "yaw", 45),
      (float) CustomDisplays.number(e, "pitch", 25),
      (float) CustomDisplays.number(e, "scale", 1)));
  }

  private SceneInfo info(JsonObject scene) {
    if (sceneInfo.size() > 512) {
      sceneInfo.clear();
    }
    return sceneInfo.computeIfAbsent(scene, SceneInfo::new);
  }

  /**
   * Data derived once per scene JSON object: blocks in document order, lookups by id and index,
   * bounds, layers, and per-step caches for states and selections.
   */
  private static final class SceneInfo {
    final JsonObject scene;
    final JsonArray blocks;
    final List<SceneBlock> list = new ArrayList<>();
    final Map<String, SceneBlock> byId = new HashMap<>();
    final Map<Integer, String[]> states = new HashMap<>();
    final Map<Integer, int[]> entityIndices = new HashMap<>();
    final Map<Integer, boolean[]> entity = new HashMap<>();
    final Map<String, Integer> indexOf = new HashMap<>();
    final int[] highlighted;
    final String signature;
    final String steps;
    final SortedSet<Integer> layers = new TreeSet<>();
    final Map<Integer, Set<String>> cumulative = new HashMap<>();
    final Map<Integer, Set<String>> additions = new HashMap<>();
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;

    SceneInfo(JsonObject scene) {
      this.scene = scene;
      // A scene without "blocks" behaves as empty, giving a signature of "[]".
      this.blocks = scene.has("blocks") ? scene.getAsJsonArray("blocks") : new JsonArray();
      // Text form of the blocks array, so any change to any block's JSON changes this value.
      this.signature = blocks.toString();
      this.steps = scene.has("steps") ? scene.get("steps").toString() : "";
      for (JsonElement value : blocks) {
        JsonObject block = value.getAsJsonObject();
        JsonArray pos = block.getAsJsonArray("pos");
        double bx = pos.get(0).getAsDouble();
        double by = pos.get(1).getAsDouble();
        double bz = pos.get(2).getAsDouble();
        // The id falls back to DisplayFeatures.positionId(pos); the layer is floor(y), so y=2.7
        // gives 2 and y=-0.5 gives -1.
        SceneBlock entry = new SceneBlock(block.has("id") ? block.get("id").getAsString() : DisplayFeatures.positionId(pos),
          bx, by, bz, (int) Math.floor(by),
          block.has("ghost") && block.get("ghost").getAsBoolean(),
          block.has("highlight") && block.get("highlight").getAsBoolean(), block);
        // The size is read before add, so the stored value is this block's index in list; with
        // duplicate ids the later block wins in byId and indexOf while list keeps both.
        indexOf.put(entry.id(), list.size());
        list.add(entry);
        byId.put(entry.id(), entry);
      }
      // Indices into list of the blocks marked highlight, in document order.
      highlighted = IntStream.range(0, list.size()).filter(i -> list.get(i).highlight()).toArray();

      // Items and entities widen the bounds and layers just as blocks do.
      List<JsonElement> positions = new ArrayList<>(blocks.asList());
      for (String kind : List.of("items", "entities")) {
        if (scene.has(kind)) {
          positions.addAll(scene.getAsJsonArray(kind).asList());
        }
      }
      for (JsonElement value : positions) {
        JsonArray p = value.getAsJsonObject().getAsJsonArray("pos");
        double x = p.get(0).getAsDouble();
        double y = p.get(1).getAsDouble();
        double z = p.get(2).getAsDouble();
        // Each position counts as a unit cube, so a block at x=2 spans x from 2 to 3.
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x + 1);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y + 1);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z + 1);
        layers.add((int) Math.floor(y));
      }
      // With no positions at all, the bounds become a unit cube at the origin instead of staying
      // infinite.
      if (positions.isEmpty()) {
        minX = minY = minZ = 0;
        maxX = maxY = maxZ = 1;
      }
    }

    /**
     * Block states for one step, computed once per step and aligned with list indices.
     */
    String[] statesAt(int step) {
      return states.computeIfAbsent(step, ignored -> {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = DisplayFeatures.stateAt(scene, step, list.get(i).json());
        }
        return result;
      });
    }

    /**
     * Added-only and cumulative selections are cached in separate maps, each keyed by step.
     */
    Set<String> selection(int step, boolean added) {
      return (added ? additions : cumulative).computeIfAbsent(step,
        ignored -> DisplayFeatures.selectedBlocks(scene, step, added));
    }
  }

  private record MaterialKey(SceneInfo scene, String scope, int step, int layer, String mode) {}

  private record SceneBlock(String id, double x, double y, double z, int layer, boolean ghost,
    boolean highlight, JsonObject json) {}

  /**
   * && binds tighter than ||, so overlay alone is enough; otherwise there must be no expanded
   * view, no chooser and no picker, and mouse X must be above -9999.
   */
  private boolean interactive() {
    return overlay || expanded == null && chooser.isEmpty() && pickerKey == null
      && screen.session.mouseX > -9999;
  }

  /**
   * The mouse must be inside both the clip rectangle and the given rectangle, whose values are
   * truncated to int.
   */
  private boolean hovered(float x, float y, float w, float h) {
    return interactive() && screen.session.mouseX >= clipLeft && screen.session.mouseX < clipRight
      && screen.session.mouseY >= clipTop && screen.session.mouseY < clipBottom
      && ComputerScreen.inside((int) x, (int) y, (int) w, (int) h,
        screen.session.mouseX, screen.session.mouseY);
  }

  /**
   * The rectangle is cut to the clip bounds, so x=10, w=30 with clipRight=25 stores width 15; a
   * rectangle cut away entirely adds no hit.
   */
  private void hit(float x, float y, float w, float h, Runnable action) {
    float left = Math.max(x, clipLeft);
    float top = Math.max(y, clipTop);
    float right = Math.min(x + w, clipRight);
    float bottom = Math.min(y + h, clipBottom);
    if (interactive() && right > left && bottom > top) {
      hits.add(new Hit(left, top, right - left, bottom - top, action));
    }
  }

  /**
   * Draws in local coordinates but tests hover and hits in screen coordinates; x=10, scale=2,
   * ox=100 gives a hit at 120 with width w*2.
   */
  private void smallButton(ThemedGraphics g, String label, int x, int y, int w, float ox, float oy,
      float scale, Runnable action) {
    g.fill(x, y, x + w, y + 11, hovered(ox + x * scale, oy + y * scale, w * scale, 11 * scale)
      ? Ui.HOVER : Ui.PANEL);
    outline(g, x, y, w, 11, Ui.LINE);
    g.drawString(font(), screen.trimToWidth(label, w - 2), x + 2, y + 2, Ui.TEXT, false);
    hit(ox + x * scale, oy + y * scale, w * scale, 11 * scale, action);
  }

  private void button(ThemedGraphics g, int x, int y, int w, String label, Runnable action) {
    smallButton(g, label, x, y, w, 0, 0, 1, action);
  }

  /**
   * A selected pill always uses the hover fill and accent outline; its label is centred within w-4
   * pixels.
   */
  private void pill(ThemedGraphics g, int x, int y, int w, String label, boolean selected, Runnable action) {
    boolean over = hovered(x, y, w, 11);
    g.fill(x, y, x + w, y + 11, selected ? Ui.HOVER : (over ? Ui.SURFACE : Ui.PANEL));
    outline(g, x, y, w, 11, selected ? Ui.ACCENT : Ui.LINE);
    String trimmed = screen.trimToWidth(label, w - 4);
    g.drawString(font(), trimmed, x + (w - font().width(trimmed)) / 2, y + 2,
      selected ? Ui.TEXT_STRONG : Ui.TEXT_MUTED, false);
    hit(x, y, w, 11, action);
  }

  private void panel(ThemedGraphics g, int x, int y, int w, int h) {
    g.fill(x, y, x + w, y + h, Ui.BACKGROUND);
    outline(g, x, y, w, h, Ui.BORDER_STRONG);
  }

  /**
   * Four one-pixel fills; the corner pixels are drawn twice.
   */
  private static void outline(ThemedGraphics g, int x, int y, int w, int h, int color) {
    g.fill(x, y, x + w, y + 1, color);
    g.fill(x, y + h - 1, x + w, y + h, color);
    g.fill(x, y, x + 1, y + h, color);
    g.fill(x + w - 1, y, x + w, y + h, color);
  }

  /**
   * Horizontal and vertical lines are fills that include both endpoints; diagonal lines become
   * one-pixel-wide segments between pixel centres.
   */
  private static void line(ThemedGraphics g, int x, int y, int x2, int y2, int color) {
    if (x == x2 || y == y2) {
      g.fill(Math.min(x, x2), Math.min(y, y2), Math.max(x, x2) + 1, Math.max(y, y2) + 1, color);
      return;
    }
    segment(g, x + .5f, y + .5f, x2 + .5f, y2 + .5f, 1, color);
  }

  /**
   * The head length is min(7, 0.6·length) and its half-width is 0.55·head, so a 10-pixel arrow
   * gets a 6-pixel head 3.3 pixels to each side. Arrows shorter than 1 pixel are skipped.
   */
  private static void arrow(ThemedGraphics g, int x, int y, int x2, int y2, int color) {
    float sx = x + .5f, sy = y + .5f, ex = x2 + .5f, ey = y2 + .5f;
    float dx = ex - sx, dy = ey - sy, length = (float) Math.hypot(dx, dy);
    if (length < 1) {
      return;
    }
    float ux = dx / length, uy = dy / length, head = Math.min(7, length * .6f), half = head * .55f;
    float bx = ex - ux * head, by = ey - uy * head;
    // The shaft runs half a pixel past the head's base so the two shapes overlap without a gap.
    segment(g, sx, sy, bx + ux * .5f, by + uy * .5f, 1.5f, color);
    triangle(g, ex, ey, bx - uy * half, by + ux * half, bx + uy * half, by - ux * half, color);
  }

  private static void segment(ThemedGraphics g, float x1, float y1, float x2, float y2, float width, int color) {
    float dx = x2 - x1, dy = y2 - y1, length = (float) Math.hypot(dx, dy);
    if (length < .001f) {
      return;
    }
    // Unit normal scaled to half the width, so the quad straddles the centre line evenly.
    float nx = -dy / length * width / 2, ny = dx / length * width / 2;
    quad2d(g, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, color);
  }

  private static void triangle(ThemedGraphics g, float ax, float ay, float bx, float by, float cx, float cy, int color) {
    // A triangle is sent as a quad whose last corner repeats the third.
    quad2d(g, ax, ay, bx, by, cx, cy, cx, cy, color);
  }

  private static void quad2d(ThemedGraphics g, float ax, float ay, float bx, float by, float cx, float cy,
      float dx, float dy, int color) {
    // The current pose is copied so the submitted element keeps this transform even if the pose
    // changes later.
    Matrix3x2f matrix = new Matrix3x2f(g.pose().matrix());
    float[] points = {ax, ay, bx, by, cx, cy, dx, dy};
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (int i = 0; i < points.length; i += 2) {
      Vector2f point = matrix.transformPosition(points[i], points[i + 1], new Vector2f());
      minX = Math.min(minX, point.x);
      minY = Math.min(minY, point.y);
      maxX = Math.max(maxX, point.x);
      maxY = Math.max(maxY, point.y);
    }
    ScreenRectangle scissor = g.scissor();
    // Screen-space bounding box of the transformed corners, widened outward by floor and ceil to
    // at least one pixel each way.
    ScreenRectangle area = new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY),
      Math.max(1, (int) Math.ceil(maxX - minX)), Math.max(1, (int) Math.ceil(maxY - minY)));
    // With a scissor the bounds are its intersection with the box; a null intersection means
    // nothing is visible, and the quad is skipped.
    ScreenRectangle bounds = scissor == null ? area : scissor.intersection(area);
    if (bounds == null) {
      return;
    }
    g.flush();
    g.submitElement(new Quad2d(matrix, points, g.tint(color), scissor, bounds));
  }

  private record Quad2d(Matrix3x2f pose, float[] points, int color,
    ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {
    @Override public void buildVertices(VertexConsumer consumer) {
      for (int i = 0; i < points.length; i += 2) {
        consumer.addVertexWith2DPose(pose, points[i], points[i + 1]).setColor(color);
      }
      // Each quad is emitted a second time in reverse order, giving the opposite winding, so one
      // copy faces forward whatever order the corners came in.
      for (int i = points.length - 2; i >= 0; i -= 2) {
        consumer.addVertexWith2DPose(pose, points[i], points[i + 1]).setColor(color);
      }
    }

    @Override public RenderPipeline pipeline() {
      return RenderPipelines.GUI;
    }

    @Override public TextureSetup textureSetup() {
      return TextureSetup.noTexture();
    }
  }

  /**
   * A filled circle is drawn as one row per dy, with dx = floor(sqrt(r²−dy²)); r=3, dy=1 gives
   * dx=2. An outline is 120 line pieces of π/60 each.
   */
  private static void circle(ThemedGraphics g, int x, int y, int radius, int color, boolean fill) {
    if (fill) {
      for (int dy = -radius; dy <= radius; dy++) {
        int dx = (int) Math.sqrt(radius * radius - dy * dy);
        g.fill(x - dx, y + dy, x + dx + 1, y + dy + 1, color);
      }
    } else {
      for (int i = 0; i < 120; i++) {
        line(g, x + (int) (radius * Math.cos(i * Math.PI / 60)), y + (int) (radius * Math.sin(i * Math.PI / 60)),
          x + (int) (radius * Math.cos((i + 1) * Math.PI / 60)), y + (int) (radius * Math.sin((i + 1) * Math.PI / 60)),
          color);
      }
    }
  }

  /**
   * Truncates the document number toward zero.
   */
  private static int n(JsonObject e, String field, int fallback) {
    return (int) CustomDisplays.number(e, field, fallback);
  }

  private boolean styleFlag(String key) {
    if (!activeDocument.has("style")) {
      return false;
    }
    JsonObject style = activeDocument.getAsJsonObject("style");
    // Only a primitive value counts as a flag; objects and arrays read as false.
    return style.has(key) && style.get(key).isJsonPrimitive() && style.get(key).getAsBoolean();
  }

  private int style(String key, int fallback) {
    return activeDocument.has("style") ? color(activeDocument.getAsJsonObject("style"), key, fallback) : fallback;
  }

  /**
   * "#rrggbb" is read as hex with alpha forced opaque, so "#ff0000" becomes 0xffff0000. Other
   * values go through the named colours, then the fallback.
   */
  private static int color(JsonObject e, String key, int fallback) {
    String value = CustomDisplays.string(e, key, "");
    if (value.startsWith("#")) {
      try {
        return (int) (Long.parseLong(value.substring(1), 16) | 0xff000000L);
      } catch (NumberFormatException ignored) {
        // Malformed colors fall through to the named colors and the fallback.
      }
    }
    return switch (value) {
      case "text" -> Ui.TEXT;
      case "muted" -> Ui.TEXT_MUTED;
      case "line" -> Ui.LINE;
      case "background" -> Ui.BACKGROUND;
      case "error" -> Ui.ERROR;
      default -> fallback;
    };
  }

  private static Font font() {
    return Minecraft.getInstance().font;
  }

  /**
   * A "literal:" prefix is stripped and the rest shown as is ("literal:Hi" gives "Hi"); anything
   * else is a translation key whose result is cached.
   */
  private String text(String text) {
    if (text.startsWith("literal:")) {
      return text.substring(8);
    }
    if (texts.size() > 2048) {
      texts.clear();
    }
    return texts.computeIfAbsent(text, key -> Component.translatable(key).getString());
  }

  private String label(String key, Object... args) {
    if (args.length > 0) {
      return Component.translatable("computer.antos.display." + key, args).getString();
    }
    return labels.computeIfAbsent(key,
      ignored -> Component.translatable("computer.antos.display." + key).getString());
  }

  private ItemStack stack(String id) {
    return stacks.computeIfAbsent(id, ignored -> BuiltInRegistries.ITEM
      .getOptional(Identifier.tryParse(id)).map(ItemStack::new).orElse(ItemStack.EMPTY));
  }

  /**
   * Changing state for one display. The initial fields keep the document defaults that reset()
   * restores.
   */
  private static final class View {
    float initialYaw;
    float initialPitch;
    float initialZoom;
    float yaw;
    float pitch;
    float zoom;
    int layer = Integer.MIN_VALUE;
    int choice;
    int step = -1;
    int camera;
    int materialOffset;
    String mode = "all";
    String variant = "";
    String signature = "";
    String stepsSignature = "";
    String stepId = "";
    String query = "";
    String filterQuery;
    List<Integer> filtered;
    int shownStep = -1;
    long stepChangedAt;
    boolean playing;
    boolean cameraDriven;
    boolean started;
    /**
     * NaN here means there is no camera target; cancelCamera() and reset() both set it back.
     */
    float targetYaw = Float.NaN;
    float targetPitch;
    float targetZoom;
    String selectedBlock = "";
    long selectionRevision;
    long revealedSelection;
    Set<String> highlighted = Set.of();
    Set<String> activeBlocks = Set.of();
    double dragDistance;

    /**
     * reset() copies the initial values into the current camera fields.
     */
    View(float yaw, float pitch, float zoom) {
      this.initialYaw = yaw;
      this.initialPitch = pitch;
      this.initialZoom = zoom;
      reset();
    }

    /**
     * Replaces the current camera only when the document's yaw, pitch or scale differ from the
     * stored defaults, so the user's rotation survives redraws of an unchanged document.
     */
    void defaults(JsonObject scene) {
      float nextYaw = (float) CustomDisplays.number(scene, "yaw", 45);
      float nextPitch = (float) CustomDisplays.number(scene, "pitch", 25);
      float nextZoom = (float) CustomDisplays.number(scene, "scale", 1);
      if (initialYaw != nextYaw || initialPitch != nextPitch || initialZoom != nextZoom) {
        initialYaw = nextYaw;
        initialPitch = nextPitch;
        initialZoom = nextZoom;
        yaw = nextYaw;
        pitch = nextPitch;
        zoom = nextZoom;
        camera = 0;
      }
    }

    void cancelCamera() {
      targetYaw = Float.NaN;
      cameraDriven = false;
    }

    void reset() {
      targetYaw = Float.NaN;
      cameraDriven = false;
      playing = false;
      yaw = initialYaw;
      pitch = initialPitch;
      zoom = initialZoom;
      layer = Integer.MIN_VALUE;
      mode = "all";
      step = -1;
      stepId = "";
      camera = 0;
      materialOffset = 0;
      selectedBlock = "";
      highlighted = Set.of();
      // Raising the revision marks the selection as changed for anything comparing revisions.
      selectionRevision++;
    }
  }

  private record Hit(float x, float y, float w, float h, Runnable action) {
    boolean inside(double mx, double my) {
      // Half-open test: the left and top edges count as inside, the right and bottom edges do not.
      return mx >= x && my >= y && mx < x + w && my < y + h;
    }
  }
  private record Choice(ComputerGuideData.Entry entry, DisplayArchiveIndex.Result target) {}

  private record SceneHit(String key, View view, float x, float y, float w, float h,
      String picked, JsonObject scene) {
    boolean inside(double mx, double my) {
      return mx >= x && my >= y && mx < x + w && my < y + h;
    }
  }

  /**
   * The scroll step defaults to 12 when the maximum is above 50 and to 1 otherwise.
   */
  private record ScrollHit(float x, float y, float w, float h, View view, int maximum, int step) {
    ScrollHit(float x, float y, float w, float h, View view, int maximum) {
      this(x, y, w, h, view, maximum, maximum > 50 ? 12 : 1);
    }
    boolean inside(double mx, double my) {
      return mx >= x && my >= y && mx < x + w && my < y + h;
    }
  }
}
