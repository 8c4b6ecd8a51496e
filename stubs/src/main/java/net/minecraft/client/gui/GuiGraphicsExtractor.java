/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * Takes one frame of GUI drawing. With a Graphics2D it draws for real (GUI pixels in the Graphics2D's
 * current transform and clip); with null it only keeps the state that callers read back. Like the game,
 * it draws in strata, and nextStratum() (or finish()) draws what was queued. Within one stratum each
 * element goes into the layer above the highest one holding an earlier element its bounds overlap (after
 * the pose, cut to the scissor), or else into the lowest; layers are drawn bottom up, and within a layer
 * fills and custom elements come first, then items, then text. Each visible text is recorded as
 * (x, y, text) in GUI pixels after the pose.
 */
public final class GuiGraphicsExtractor {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);
    private static final int SHAPE = 0;
    private static final int ITEM = 1;
    private static final int TEXT = 2;

    private final int guiWidth;
    private final int guiHeight;
    private final Graphics2D graphics;
    private final AffineTransform baseTransform;
    private final Shape baseClip;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final ScissorStack scissorStack = new ScissorStack();
    private final GuiRenderState guiRenderState = new GuiRenderState(this::element);
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, Graphics2D graphics) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.graphics = graphics;
        this.baseTransform = graphics == null ? null : graphics.getTransform();
        this.baseClip = graphics == null ? null : graphics.getClip();
    }

    public record DrawnText(int x, int y, String text) {
    }

    /** Every visible text drawn so far, in call order. */
    public List<DrawnText> texts() {
        return Collections.unmodifiableList(texts);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        if (graphics == null) return;
        for (Layer layer : layers) {
            for (List<Op> kind : layer.kinds) {
                for (Op op : kind) {
                    graphics.setTransform(baseTransform);
                    graphics.setClip(baseClip);
                    if (op.clip != null) graphics.clipRect(op.clip.left(), op.clip.top(), op.clip.width(), op.clip.height());
                    graphics.transform(op.pose);
                    op.draw.accept(graphics);
                }
            }
        }
        layers.clear();
        graphics.setTransform(baseTransform);
        graphics.setClip(baseClip);
    }

    /** Draws whatever is still queued; call once after the frame. */
    public void finish() {
        nextStratum();
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissorStack.push(new ScreenRectangle(minX, minY, maxX - minX, maxY - minY).transformAxisAligned(pose));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        int x0 = Math.min(minX, maxX), y0 = Math.min(minY, maxY), x1 = Math.max(minX, maxX), y1 = Math.max(minY, maxY);
        queue(SHAPE, new ScreenRectangle(x0, y0, x1 - x0, y1 - y0), g -> {
            g.setColor(new Color(color, true));
            g.fillRect(x0, y0, x1 - x0, y1 - y0);
        });
    }

    /** A vertical gradient from colorFrom at the top to colorTo at the bottom. */
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        queue(SHAPE, new ScreenRectangle(minX, minY, maxX - minX, maxY - minY), g -> {
            g.setPaint(new GradientPaint(0, minY, new Color(colorFrom, true), 0, maxY, new Color(colorTo, true)));
            g.fillRect(minX, minY, maxX - minX, maxY - minY);
        });
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    /** A run whose style has a colour takes that colour with the alpha of color; text with alpha 0 is not drawn. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        String plain = text.getString();
        if ((color >>> 24) == 0 || plain.isEmpty()) return;
        ScreenRectangle area = new ScreenRectangle(x, y, font.width(plain), font.lineHeight).transformAxisAligned(pose);
        ScreenRectangle scissor = scissorStack.peek();
        area = area.intersection(new ScreenRectangle(0, 0, guiWidth, guiHeight));
        if (area == null || scissor != null && scissor.intersection(area) == null) return;
        Vector2f origin = pose.transformPosition(x, y, new Vector2f());
        texts.add(new DrawnText(Math.round(origin.x), Math.round(origin.y), plain));
        queue(TEXT, new ScreenRectangle(x, y, font.width(plain), font.lineHeight), g -> {
            int[] column = {0};
            text.forEachRun((style, run) -> {
                int runColor = style != null && style.color() != null ? color & 0xFF000000 | style.color() & 0xFFFFFF : color;
                g.setFont(style != null && style.isBold() ? GLYPHS.deriveFont(java.awt.Font.BOLD) : GLYPHS);
                run.codePoints().forEach(cp -> {
                    String glyph = Character.toString(cp);
                    int left = x + column[0]++ * Font.ADVANCE;
                    if (shadow) {
                        g.setColor(new Color(runColor & 0xFF000000 | (runColor & 0xFCFCFC) >> 2, true));
                        g.drawString(glyph, left + 1, y + 8);
                    }
                    g.setColor(new Color(runColor, true));
                    g.drawString(glyph, left, y + 7);
                });
            });
        });
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /**
     * Draws the item as a 14 px square coloured from its id, with the id's initial. The item's render
     * state (one layer, one untinted quad) is queued in guiRenderState first, so a caller may tint it.
     */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        TrackingItemStackRenderState state = new TrackingItemStackRenderState();
        state.newLayer().prepareQuadList().add(new BakedQuad(new BakedQuad.MaterialInfo(-1)));
        guiRenderState.addItem(new GuiItemRenderState(state));
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        queue(ITEM, new ScreenRectangle(x, y, 16, 16), g -> {
            int tint = state.tint();
            g.setColor(new Color(ARGB.multiply(idColor(id), tint), true));
            g.fillRect(x + 1, y + 1, 14, 14);
            g.setColor(new Color(ARGB.multiply(0xFFFFFFFF, tint), true));
            g.setFont(GLYPHS);
            g.drawString(id.getPath().substring(0, 1).toUpperCase(java.util.Locale.ROOT), x + 5, y + 11);
        });
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    /** Writes text, or else the count when it is not 1, at the slot's bottom right. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack.isEmpty()) return;
        String label = text != null ? text : stack.getCount() != 1 ? String.valueOf(stack.getCount()) : null;
        if (label != null) text(font, label, x + 17 - font.width(label), y + 9, 0xFFFFFFFF, true);
    }

    /** A flat rectangle in a colour taken from the texture id, multiplied by color. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int sourceWidth, int sourceHeight, int textureWidth, int textureHeight, int color) {
        queue(SHAPE, new ScreenRectangle(x, y, width, height), g -> {
            g.setColor(new Color(ARGB.multiply(idColor(texture), color), true));
            g.fillRect(x, y, width, height);
        });
    }

    private static int idColor(Identifier id) {
        int hash = id.toString().hashCode() * 0x9E3779B1;
        return 0xFF000000 | (hash & 0x7F7F7F) + 0x404040;
    }

    /** Custom geometry: every four vertices make one polygon, filled with their average colour. */
    private void element(GuiElementRenderState element) {
        if (graphics == null) return;
        List<Vertex> vertices = new ArrayList<>();
        VertexConsumer consumer = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(),
                new Class<?>[]{VertexConsumer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addVertexWith2DPose")) {
                        vertices.add(new Vertex(((Matrix3x2fc) args[0]).transformPosition((float) args[1], (float) args[2], new Vector2f())));
                    } else if (method.getName().equals("setColor") && args.length == 1 && !vertices.isEmpty()) {
                        vertices.getLast().color = (Integer) args[0];
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        element.buildVertices(consumer);
        place(SHAPE, element.bounds(), new Op(new AffineTransform(), element.scissorArea(), g -> {
            for (int start = 0; start + 3 < vertices.size(); start += 4) {
                Path2D.Float polygon = new Path2D.Float();
                int[] sum = new int[4];
                for (int corner = 0; corner < 4; corner++) {
                    Vertex vertex = vertices.get(start + corner);
                    if (corner == 0) polygon.moveTo(vertex.point.x, vertex.point.y); else polygon.lineTo(vertex.point.x, vertex.point.y);
                    for (int channel = 0; channel < 4; channel++) sum[channel] += (vertex.color >>> channel * 8) & 0xFF;
                }
                polygon.closePath();
                g.setColor(new Color(sum[2] / 4, sum[1] / 4, sum[0] / 4, sum[3] / 4));
                g.fill(polygon);
            }
        }));
    }

    private static final class Vertex {
        private final Vector2f point;
        private int color = 0xFFFFFFFF;

        private Vertex(Vector2f point) {
            this.point = point;
        }
    }

    /** Queues a drawing of the given kind whose area, in the pose's own units, holds all it draws. */
    private void queue(int kind, ScreenRectangle area, Consumer<Graphics2D> draw) {
        if (graphics == null) return;
        AffineTransform transform = new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21());
        place(kind, area.transformAxisAligned(pose), new Op(transform, scissorStack.peek(), draw));
    }

    /** Puts op above the highest layer holding something its bounds overlap; what the scissor hides is dropped. */
    private void place(int kind, ScreenRectangle bounds, Op op) {
        ScreenRectangle visible = bounds == null || op.clip == null ? bounds : op.clip.intersection(bounds);
        if (visible == null) return;
        int index = layers.size();
        while (index > 0 && layers.get(index - 1).bounds.stream().noneMatch(earlier -> earlier.intersection(visible) != null)) index--;
        if (index == layers.size()) layers.add(new Layer());
        layers.get(index).bounds.add(visible);
        layers.get(index).kinds.get(kind).add(op);
    }

    private record Op(AffineTransform pose, ScreenRectangle clip, Consumer<Graphics2D> draw) {
    }

    /** What one layer of a stratum draws, by kind, and the bounds of each element in it. */
    private record Layer(List<ScreenRectangle> bounds, List<List<Op>> kinds) {
        private Layer() {
            this(new ArrayList<>(), List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        }
    }

    /** Nested scissor areas in GUI pixels; each pushed area is cut to the one below it. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> areas = new ArrayDeque<>();

        public void push(ScreenRectangle area) {
            ScreenRectangle top = areas.peek();
            ScreenRectangle next = area.width() <= 0 || area.height() <= 0 ? null : top == null ? area : top.intersection(area);
            areas.push(next == null ? EMPTY : next);
        }

        public void pop() {
            if (areas.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            areas.pop();
        }

        /** The current area, or null when no scissor is active. */
        public ScreenRectangle peek() {
            return areas.peek();
        }
    }
}
