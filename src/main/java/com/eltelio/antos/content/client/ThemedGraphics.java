/*
 * Wraps a GuiGraphicsExtractor so that fills, gradients, text, outlines and sprite blits all pass
 * through one ARGB colour multiplier set by setColor. Textured blits pass that multiplier
 * unchanged. Items can't take a colour directly, so renderItem lets the extractor queue the item
 * first. It then finds the newly added item render state and rewrites its tint layers and quads
 * through reflection. Reflective handles are resolved once into static fields and may be null;
 * every path that uses them falls back to drawing untinted and logs at most one warning per
 * process. LegacyPose maps three-argument pose calls onto the extractor's 2D matrix stack.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.client.palette.Ui;

import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public final class ThemedGraphics {

    /**
     * Resolved once when the class loads. The field(...) helper returns null instead of throwing
     * when the member is absent or inaccessible, so every user checks for null first.
     */
    private static final Field GUI_RENDER_STATE_FIELD = field(
            GuiGraphicsExtractor.class, "guiRenderState"
    );
    private static final Field SCISSOR_STACK_FIELD = field(
            GuiGraphicsExtractor.class, "scissorStack"
    );
    private static final Field ITEM_LAYERS_FIELD = field(
            ItemStackRenderState.class, "layers"
    );
    private static final Field ITEM_LAYER_COUNT_FIELD = field(
            ItemStackRenderState.class, "activeLayerCount"
    );
    private static final Field LAYER_QUADS_FIELD = field(
            ItemStackRenderState.LayerRenderState.class, "quads"
    );
    /**
     * When present, prepareQuadList gives a quad list that tintItem edits in place. When absent,
     * tintItem rebuilds the layer's quads object and installs it through setQuads.
     */
    private static final Method PREPARE_QUAD_LIST_METHOD = method(
            ItemStackRenderState.LayerRenderState.class, "prepareQuadList"
    );
    /**
     * Matched by name and a parameter count of one rather than an exact signature. The first
     * public method that matches is used.
     */
    private static final Method LAYER_SET_QUADS_METHOD = singleArgumentMethod(
            ItemStackRenderState.LayerRenderState.class, "setQuads"
    );
    /**
     * Caches, per runtime class of a layer's quads object, its all/solid/translucent accessors and
     * its three-list constructor. A failed lookup stores an all-null entry, so available() reports
     * false and the lookup is not repeated for that class.
     */
    private static final ClassValue<ItemQuadsAccess> ITEM_QUADS_ACCESS = new ClassValue<>() {
        @Override
        protected ItemQuadsAccess computeValue(Class<?> type) {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor(
                        List.class, List.class, List.class
                );
                constructor.setAccessible(true);
                return new ItemQuadsAccess(
                        method(type, "all"),
                        method(type, "solid"),
                        method(type, "translucent"),
                        constructor
                );
            } catch (ReflectiveOperationException | RuntimeException exception) {
                return new ItemQuadsAccess(null, null, null, null);
            }
        }
    };
    /**
     * Maps an original quad to each tint index it was redirected to, then to the rewritten copy,
     * so repeated renders reuse one copy. Weak keys let an entry go once the original quad is
     * unreferenced. Only the outer map is synchronized; the inner maps are plain HashMaps.
     */
    private static final Map<BakedQuad, Map<Integer, BakedQuad>> TINTED_QUAD_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Shared by every warning message, so only the first tint-related problem in the process is
     * logged.
     */
    private static final AtomicBoolean ITEM_TINT_WARNING_LOGGED = new AtomicBoolean();

    private final GuiGraphicsExtractor source;
    private final LegacyPose pose;
    /**
     * Packed ARGB multiplier applied by applyColor and passed to blit. renderItem treats the value
     * Ui.TEXT_BRIGHT as meaning no item tinting is needed.
     */
    private int colorMultiplier = Ui.TEXT_BRIGHT;

    public ThemedGraphics(GuiGraphicsExtractor source) {
        this.source = source;
        this.pose = new LegacyPose(source);
    }

    public GuiGraphicsExtractor source() {
        return source;
    }

    public LegacyPose pose() {
        return pose;
    }

    /**
     * Starts a new stratum so anything drawn afterwards is layered above what was already
     * submitted.
     */
    public void flush() {
        source.nextStratum();
    }

    /**
     * The stratum change comes after the action, so the action's output sits below everything
     * drawn later.
     */
    public void drawManaged(Runnable action) {
        action.run();
        source.nextStratum();
    }

    /**
     * Replaces the multiplier rather than combining with it. Each float is scaled by 255, rounded
     * and clamped to 0..255. For example, setColor(1, 0.5f, 0, 1) gives alpha 255, red 255, green
     * 128 (127.5 rounds up) and blue 0.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        this.colorMultiplier = channel(alpha) << 24
                | channel(red) << 16
                | channel(green) << 8
                | channel(blue);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        source.fill(minX, minY, maxX, maxY, applyColor(color));
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        source.fillGradient(minX, minY, maxX, maxY, applyColor(colorFrom), applyColor(colorTo));
    }

    /**
     * Returns font.width of the text, which ignores both the shadow flag and the tint.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        source.text(font, text, x, y, applyColor(color), shadow);
        return font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, false);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        source.text(font, text, x, y, applyColor(color), shadow);
        return font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, false);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        source.text(font, text, x, y, applyColor(color), shadow);
        return font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, false);
    }

    /**
     * Unlike drawString, the centred variants return no width.
     */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        source.centeredText(font, text, x, y, applyColor(color));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        source.centeredText(font, text, x, y, applyColor(color));
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        source.centeredText(font, text, x, y, applyColor(color));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        source.outline(x, y, width, height, applyColor(color));
    }

    /**
     * When the multiplier is not Ui.TEXT_BRIGHT, the item is queued normally and its freshly
     * queued render state is then tinted. If the GUI render state can't be read, the item still
     * draws, just untinted.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        if (colorMultiplier == Ui.TEXT_BRIGHT) {
            source.item(stack, x, y);
            return;
        }

        // Remember the items already queued so only the newly added one gets tinted
        Set<GuiItemRenderState> previous = Collections.newSetFromMap(new IdentityHashMap<>());
        // An identity-based set is used so that states are told apart by instance, not by equals.
        GuiRenderState renderState = guiRenderState();
        if (renderState != null) {
            renderState.forEachItem(previous::add);
        }

        source.item(stack, x, y);

        if (renderState == null) return;

        // Every state absent from the snapshot counts as new. Normally that is just the item
        // queued by the call above.
        renderState.forEachItem(item -> {
            if (!previous.contains(item)) {
                tintItem(item.itemStackRenderState(), colorMultiplier);
            }
        });
    }

    /**
     * The parameter order differs from source.blit, which takes u and v before width and height.
     * The raw multiplier is the vertex colour, so the texture is tinted by the current setColor
     * value.
     */
    public void blit(
            Identifier texture,
            int x, int y,
            int width, int height,
            int u, int v,
            int sourceWidth, int sourceHeight,
            int textureWidth, int textureHeight
    ) {
        source.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x, y,
                u, v,
                width, height,
                sourceWidth, sourceHeight,
                textureWidth, textureHeight,
                colorMultiplier
        );
    }

    /**
     * Decorations such as counts and bars are drawn without the multiplier.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        source.itemDecorations(font, stack, x, y, text);
    }


    /**
     * Atlas size is the sprite's pixel size divided by its UV span. For example, a 16-pixel sprite
     * spanning 0.0625 of U gives an atlas width of 256. The 1e-6 floor avoids dividing by zero for
     * a zero-width span. The whole sprite is stretched over width by height, starting at
     * sprite.getX/getY.
     */
    public void blitSprite(TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
        int spriteWidth = sprite.contents().width();
        int spriteHeight = sprite.contents().height();
        int atlasWidth = Math.round(spriteWidth / Math.max(1.0e-6f, sprite.getU1() - sprite.getU0()));
        int atlasHeight = Math.round(spriteHeight / Math.max(1.0e-6f, sprite.getV1() - sprite.getV0()));

        source.blit(
                RenderPipelines.GUI_TEXTURED,
                sprite.atlasLocation(),
                x, y,
                sprite.getX(), sprite.getY(),
                width, height,
                spriteWidth, spriteHeight,
                atlasWidth, atlasHeight,
                applyColor(color)
        );
    }

    /**
     * Returns null when the field is unavailable, the stack is null, peek returns null, or any
     * reflective call fails. A null result therefore does not by itself mean no scissor is active.
     */
    public ScreenRectangle scissor() {
        try {
            Object stack = SCISSOR_STACK_FIELD == null ? null
                    : SCISSOR_STACK_FIELD.get(source);
            if (stack == null) {
                return null;
            }

            // peek is looked up on every call rather than cached.
            Method peek = stack.getClass().getDeclaredMethod("peek");
            peek.setAccessible(true);
            return (ScreenRectangle) peek.invoke(stack);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * If the render state can't be read, the element is dropped; guiRenderState logs the first
     * such failure.
     */
    public void submitElement(GuiElementRenderState state) {
        GuiRenderState renderState = guiRenderState();
        if (renderState != null) {
            renderState.addGuiElement(state);
        }
    }

    public void submitPicture(PictureInPictureRenderState state) {
        GuiRenderState renderState = guiRenderState();
        if (renderState != null) {
            renderState.addPicturesInPictureState(state);
        }
    }

    /**
     * Exposes the same multiplication the draw methods use, so callers can pre-tint their own
     * colours.
     */
    public int tint(int color) {
        return applyColor(color);
    }

    /**
     * Each channel is multiplied by the matching multiplier channel and divided by 255, with +127
     * for rounding. For example, 200 × 128 gives (25600 + 127) / 255 = 100, while a multiplier
     * channel of 255 leaves 200 unchanged. The unsigned shift keeps alpha from sign-extending.
     */
    private int applyColor(int color) {
        int alpha = ((color >>> 24) * (colorMultiplier >>> 24) + 127) / 255;
        int red = (((color >> 16) & 0xFF) * ((colorMultiplier >> 16) & 0xFF) + 127) / 255;
        int green = (((color >> 8) & 0xFF) * ((colorMultiplier >> 8) & 0xFF) + 127) / 255;
        int blue = ((color & 0xFF) * (colorMultiplier & 0xFF) + 127) / 255;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    /**
     * Returns null instead of throwing, which is what lets the static handles fail softly.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Both failure paths return null after a once-only warning, so callers simply skip their work.
     */
    private GuiRenderState guiRenderState() {
        if (GUI_RENDER_STATE_FIELD == null) {
            logItemTintWarning("Unable to access GUI item render state for tinting", null);
            return null;
        }

        try {
            return (GuiRenderState) GUI_RENDER_STATE_FIELD.get(source);
        } catch (IllegalAccessException | RuntimeException exception) {
            logItemTintWarning("Unable to read GUI item render state for tinting", exception);
            return null;
        }
    }

    /**
     * For each active layer, the existing tint values are multiplied by color, which tints quads
     * that already reference a tint layer. Quads without a valid tint index are redirected to a
     * new index equal to the original tint count, and color is appended as that layer. The first
     * exception stops the remaining layers and logs once.
     */
    private static void tintItem(TrackingItemStackRenderState item, int color) {
        if (ITEM_LAYERS_FIELD == null || ITEM_LAYER_COUNT_FIELD == null || LAYER_QUADS_FIELD == null) {
            logItemTintWarning("Unable to access item geometry for GUI tinting", null);
            return;
        }

        try {
            ItemStackRenderState.LayerRenderState[] layers =
                    (ItemStackRenderState.LayerRenderState[]) ITEM_LAYERS_FIELD.get(item);
            // Only the first activeLayerCount array entries are live; the array may be longer.
            int layerCount = ITEM_LAYER_COUNT_FIELD.getInt(item);

            for (int index = 0; index < layerCount; index++) {
                ItemStackRenderState.LayerRenderState layer = layers[index];
                IntList tints = layer.tintLayers();
                // This captures the original count before anything is appended, and it becomes the
                // index of the extra tint layer.
                int tintIndex = tints.size();

                for (int tint = 0; tint < tintIndex; tint++) {
                    tints.set(tint, ARGB.multiply(tints.getInt(tint), color));
                }

                // Untinted quads are pointed at an extra tint layer holding the multiplier
                if (PREPARE_QUAD_LIST_METHOD != null) {
                    // The list is mutated in place. color is appended only if at least one quad
                    // was redirected. The fallback below is skipped either way.
                    List<BakedQuad> quads = (List<BakedQuad>) PREPARE_QUAD_LIST_METHOD.invoke(layer);
                    if (tintQuadList(quads, tintIndex)) {
                        tints.add(color);
                    }
                    continue;
                }

                // Fallback path: the quads object exposes three lists, so rewritten copies are
                // built and a new object replaces the old one through setQuads.
                Object quads = LAYER_QUADS_FIELD.get(layer);
                if (quads == null) {
                    continue;
                }

                ItemQuadsAccess access = ITEM_QUADS_ACCESS.get(quads.getClass());
                if (!access.available() || LAYER_SET_QUADS_METHOD == null) {
                    continue;
                }

                List<BakedQuad> all = (List<BakedQuad>) access.all().invoke(quads);
                List<BakedQuad> solid = (List<BakedQuad>) access.solid().invoke(quads);
                List<BakedQuad> translucent = (List<BakedQuad>) access.translucent().invoke(quads);
                // If no quad in all needs redirecting, the layer is left untouched and no tint
                // layer is added. In that case solid and translucent are not examined.
                List<BakedQuad> tintedAll = tintedQuadListCopy(all, tintIndex);
                if (tintedAll == null) {
                    continue;
                }

                List<BakedQuad> tintedSolid = tintedQuadListCopy(solid, tintIndex);
                List<BakedQuad> tintedTranslucent = tintedQuadListCopy(translucent, tintIndex);
                // Lists that needed no change are passed through as the original instances.
                Object updated = access.constructor().newInstance(
                        tintedAll,
                        tintedSolid == null ? solid : tintedSolid,
                        tintedTranslucent == null ? translucent : tintedTranslucent
                );
                LAYER_SET_QUADS_METHOD.invoke(layer, updated);
                // Here color is appended whenever all changed, even if solid or translucent did
                // not.
                tints.add(color);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logItemTintWarning("Unable to apply GUI item tint", exception);
        }
    }

    /**
     * Requires a mutable list, because quads are replaced by index. Returns true if any quad was
     * replaced.
     */
    private static boolean tintQuadList(List<BakedQuad> quads, int tintIndex)
            throws ReflectiveOperationException {
        boolean changed = false;
        for (int index = 0; index < quads.size(); index++) {
            BakedQuad quad = quads.get(index);
            if (!alreadyTinted(quad, tintIndex)) {
                quads.set(index, tintedQuad(quad, tintIndex));
                changed = true;
            }
        }
        return changed;
    }

    // Returns null when no quad needed tinting
    private static List<BakedQuad> tintedQuadListCopy(List<BakedQuad> quads, int tintIndex)
            throws ReflectiveOperationException {
        // The copy is allocated lazily at the first quad that needs redirecting, at index i, and
        // quads 0..i-1 are copied in first. For example, with [a ok, b needs tint, c ok] the
        // result becomes [a], then [a, b'], then [a, b', c], so order is preserved.
        List<BakedQuad> result = null;
        for (int index = 0; index < quads.size(); index++) {
            BakedQuad quad = quads.get(index);
            if (alreadyTinted(quad, tintIndex)) {
                if (result != null) {
                    result.add(quad);
                }
                continue;
            }

            if (result == null) {
                result = new ArrayList<>(quads.size());
                if (index > 0) {
                    result.addAll(quads.subList(0, index));
                }
            }
            result.add(tintedQuad(quad, tintIndex));
        }
        return result;
    }

    /**
     * A quad counts as tinted only if its index points at an existing tint layer. With a count of
     * 2, indices 0 and 1 are kept, while -1 and 2 are redirected.
     */
    private static boolean alreadyTinted(BakedQuad quad, int tintCount) {
        int tintIndex = quad.materialInfo().tintIndex();
        return tintIndex >= 0 && tintIndex < tintCount;
    }

    /**
     * Results are cached per quad and tint index. A reflective failure inside the lambda is
     * rethrown as IllegalStateException, which tintItem's RuntimeException handler catches.
     */
    private static BakedQuad tintedQuad(BakedQuad quad, int tintIndex)
            throws ReflectiveOperationException {
        return TINTED_QUAD_CACHE.computeIfAbsent(quad, ignored -> new HashMap<>())
                .computeIfAbsent(tintIndex, ignored -> {
                    try {
                        Object material = replaceRecordComponent(
                                quad.materialInfo(),
                                "tintIndex",
                                tintIndex
                        );
                        return (BakedQuad) replaceRecordComponent(
                                quad,
                                "materialInfo",
                                material
                        );
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException(exception);
                    }
                });
    }

    /**
     * Builds a copy of a record with one component swapped. The other values come from their
     * accessors, and the canonical constructor is called with the component types in declaration
     * order. It throws if the object isn't a record or no component has that name.
     */
    private static Object replaceRecordComponent(Object record, String name, Object value)
            throws ReflectiveOperationException {
        RecordComponent[] components = record.getClass().getRecordComponents();
        if (components == null) {
            throw new IllegalArgumentException("Expected record: " + record.getClass().getName());
        }

        Class<?>[] parameterTypes = new Class<?>[components.length];
        Object[] arguments = new Object[components.length];
        boolean replaced = false;
        for (int index = 0; index < components.length; index++) {
            RecordComponent component = components[index];
            parameterTypes[index] = component.getType();
            Method accessor = component.getAccessor();
            accessor.setAccessible(true);
            arguments[index] = component.getName().equals(name) ? value : accessor.invoke(record);
            replaced |= component.getName().equals(name);
        }
        if (!replaced) {
            throw new NoSuchFieldException(record.getClass().getName() + "." + name);
        }

        Constructor<?> constructor = record.getClass().getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(arguments);
    }

    /**
     * getMethod finds only public, no-argument methods, including inherited ones. Failure yields
     * null.
     */
    private static Method method(Class<?> owner, String name) {
        try {
            Method method = owner.getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Returns null when no public one-argument method has this name, or when setAccessible on the
     * first match fails.
     */
    private static Method singleArgumentMethod(Class<?> owner, String name) {
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                continue;
            }

            try {
                method.setAccessible(true);
                return method;
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Reflective handles for one quads class; any of them may be null.
     */
    private record ItemQuadsAccess(
            Method all,
            Method solid,
            Method translucent,
            Constructor<?> constructor
    ) {
        private boolean available() {
            return all != null && solid != null && translucent != null && constructor != null;
        }
    }

    private static void logItemTintWarning(String message, Throwable cause) {
        // compareAndSet lets exactly one caller through, even when several threads race.
        if (!ITEM_TINT_WARNING_LOGGED.compareAndSet(false, true)) {
            return;
        }

        if (cause == null) {
            AntOS.LOGGER.warn(message);
        } else {
            AntOS.LOGGER.warn(message, cause);
        }
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        source.enableScissor(minX, minY, maxX, maxY);
    }

    public void disableScissor() {
        source.disableScissor();
    }

    /**
     * Adapts three-argument pose calls to the extractor's 2D matrix. The matrix is the extractor's
     * own stack, so pushes and transforms here affect every draw on source, including draws that
     * don't go through this wrapper.
     */
    public static final class LegacyPose {
        private final GuiGraphicsExtractor source;
        private final Matrix3x2fStack matrix;

        private LegacyPose(GuiGraphicsExtractor source) {
            this.source = source;
            this.matrix = source.pose();
        }

        public void pushPose() {
            matrix.pushMatrix();
        }

        public void popPose() {
            matrix.popMatrix();
        }

        /**
         * A 2D matrix has no depth. Any positive z instead starts a new stratum, so later draws
         * layer on top; its magnitude is ignored, and zero or negative z only translates.
         */
        public void translate(double x, double y, double z) {
            if (z > 0.0) {
                source.nextStratum();
            }
            matrix.translate((float) x, (float) y);
        }

        public void translate(float x, float y, float z) {
            translate((double) x, (double) y, (double) z);
        }

        /**
         * z is ignored; only the x and y scale reach the matrix.
         */
        public void scale(double x, double y, double z) {
            matrix.scale((float) x, (float) y);
        }

        public void scale(float x, float y, float z) {
            scale((double) x, (double) y, (double) z);
        }

        /**
         * Rotates the 2D matrix by the given angle in radians about the current origin.
         */
        public void rotate(float radians) {
            matrix.rotate(radians);
        }

        public Matrix3x2fStack matrix() {
            return matrix;
        }
    }
}
