/*
 * Draws antialiased polygons or circles with a fill, a border and an optional hover ring into the
 * GUI. draw builds an Outline from the shape's points and asks layer to add bands of signed
 * distance for the hover, border and fill layers. It then submits all vertices as one GUI element,
 * using the task_shape pipeline when it compiles and the standard GUI pipeline otherwise. Reading
 * the scissor and submitting both go through reflection, trying a public method first and a
 * private field second. The pipeline check latches off after its first failure, so later calls go
 * straight to the fallback.
 */
package com.eltelio.antos.content.client.renderer;

import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.guide.TaskAppearance;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Smooth-edged GUI polygons. Each layer is built from quads offset along the
 * outline's normals, inward with mitered corners and outward with rounded
 * wedges. With the custom pipeline the signed edge distance is passed as the
 * U coordinate; otherwise edge coverage is baked into the vertex alpha.
 */
public final class TaskShapeRenderer {
    public static final Identifier SHADER_ID = Identifier.fromNamespaceAndPath("antos", "core/task_shape");
    /**
     * Quads with position, UV and colour, translucent blending and no culling; the U coordinate
     * carries each vertex's signed distance from its layer's edge.
     */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("antos", "pipeline/task_shape"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader(SHADER_ID)
            .withFragmentShader(SHADER_ID)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    /**
     * Number of points used to approximate a circle.
     */
    private static final int CIRCLE_SEGMENTS = 64;
    /**
     * Largest angle in radians that one wedge quad covers when an outer corner is rounded; the
     * corner's turn is divided by it to get the step count.
     */
    private static final double WEDGE_STEP = 0.2617993877991494;

    /**
     * Set once the pipeline is found missing or its lookup throws, and never cleared, so the
     * lookup is not retried.
     */
    private static boolean pipelineUnavailable;

    private TaskShapeRenderer() {
    }

    public static void draw(ThemedGraphics graphics, TaskAppearance.Shape shape, float left, float top, float size,
                            int fill, int border, int hover, boolean hovered) {
        // Zero or negative sizes draw nothing.
        if (size <= 0.0F) return;
        GuiGraphicsExtractor source = graphics.source();
        // The geometry keeps this copy, so later changes to the caller's pose do not move the
        // submitted shape.
        Matrix3x2fc pose = new Matrix3x2f(graphics.pose().matrix());
        ScreenRectangle scissor = currentScissor(source);
        float pixel = pixelSize(pose);
        // The border is 2 units wide but at most a quarter of the size, e.g. 1.5 for size 6.
        float borderWidth = Math.min(2.0F, size / 4.0F);
        float hoverWidth = hovered ? 2.0F : 0.0F;
        // Without the custom pipeline, coverage is baked into vertex alpha for the standard GUI pipeline.
        boolean smooth = pipelineAvailable();
        Outline outline = new Outline(points(shape, left, top, size));
        List<Vertex> vertices = new ArrayList<>();
        // The hover ring spans from one pixel inside the outline to 2 units outside it. The border
        // reaches into the hover ring and the fill overlaps the border's inner edge, so
        // neighbouring layers leave no gap. Layers are added hover, border, fill, so later ones
        // draw over earlier ones.
        if (hovered) layer(vertices, outline, -pixel, hoverWidth, hover, pixel, smooth);
        layer(vertices, outline, -borderWidth - pixel, 0.0F, border, pixel, smooth);
        layer(vertices, outline, -outline.inradius, -borderWidth, fill, pixel, smooth);
        // Nothing is submitted when every band came out empty.
        if (vertices.isEmpty()) return;
        // Bounds pad the square by the hover width, two pixels of ramp and one unit. For example,
        // left 10, size 16, hovered, with a 0.5 pixel, gives padding 4, x 6 and extent 25, and the
        // box is then mapped through the pose.
        float padding = hoverWidth + pixel * 2.0F + 1.0F;
        int x = (int) Math.floor(left - padding);
        int y = (int) Math.floor(top - padding);
        int extent = (int) Math.ceil(size + padding * 2.0F) + 1;
        ScreenRectangle bounds = new ScreenRectangle(x, y, extent, extent).transformAxisAligned(pose);
        // The smooth flag travels with the geometry, so buildVertices writes UV only when the
        // custom pipeline is used.
        submit(source, new ShapeGeometry(vertices, pose, bounds, scissor, smooth ? PIPELINE : RenderPipelines.GUI, smooth));
    }

    private static boolean pipelineAvailable() {
        // Off the render thread the check returns false without latching, so a later call on the
        // render thread can still choose the pipeline.
        if (pipelineUnavailable || !RenderSystem.isOnRenderThread()) return false;
        try {
            if (RenderSystem.getCompiledPipelineNullable(PIPELINE) != null) return true;
        } catch (RuntimeException ignored) {
            // Treated the same as a pipeline that failed to compile.
        }
        pipelineUnavailable = true;
        return false;
    }

    /** Inverse of the on-screen GUI scale, so the ramp stays one physical pixel wide. */
    private static float pixelSize(Matrix3x2fc pose) {
        // The square root of the absolute determinant is the pose's uniform scale. Multiplied by
        // the window's GUI scale, floored at 1, it gives physical pixels per GUI unit: an identity
        // pose at GUI scale 2 gives a pixel of 0.5. The 0.01 floor keeps a degenerate pose from
        // dividing by zero.
        float scale = (float) Math.sqrt(Math.abs(pose.m00() * pose.m11() - pose.m01() * pose.m10()));
        int guiScale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        return 1.0F / Math.max(0.01F, scale * guiScale);
    }

    /**
     * Add the bands between two signed distances from the outline. Positive
     * distance is outside; negative distance is inside.
     */
    private static void layer(List<Vertex> vertices, Outline outline, float inner, float edge, int color,
                              float pixel, boolean smooth) {
        float half = pixel * 0.5F;
        List<Sample[]> quads = new ArrayList<>();
        // In smooth mode one band runs a pixel past the edge and the distance is passed on.
        // Otherwise a solid band stops half a pixel inside the edge, and a second band one pixel
        // wide straddles the edge as the alpha ramp.
        if (smooth) {
            outline.band(quads, inner, edge + pixel);
        } else {
            outline.band(quads, inner, edge - half);
            outline.band(quads, Math.max(inner, edge - half), edge + half);
        }
        // Colour is ARGB; alpha is split off so it can be scaled by coverage while the RGB stays
        // unchanged.
        int alpha = (color >>> 24);
        int rgb = color & 0xFFFFFF;
        for (Sample[] quad : quads) {
            // Quads with positive signed area have their winding reversed, so every quad sent to
            // the standard GUI pipeline winds the same way.
            if (!smooth && area(quad) > 0.0F) {
                quad = new Sample[]{quad[0], quad[3], quad[2], quad[1]};
            }
            for (Sample sample : quad) {
                if (smooth) {
                    // U is measured relative to this layer's edge, so 0 lies on the edge for every
                    // layer.
                    vertices.add(new Vertex(sample.x, sample.y, color, sample.distance - edge));
                } else {
                    // Coverage falls linearly from 1 at half a pixel inside the edge to 0 at half
                    // a pixel outside it; at the edge itself, alpha 255 gives coverage 0.5 and
                    // alpha 128.
                    float coverage = Math.max(0.0F, Math.min(1.0F, (edge + half - sample.distance) / pixel));
                    vertices.add(new Vertex(sample.x, sample.y, (Math.round(alpha * coverage) << 24) | rgb, 0.0F));
                }
            }
        }
    }

    /**
     * Shoelace sum, equal to twice the signed area; only its sign is used.
     */
    private static float area(Sample[] quad) {
        float area = 0.0F;
        for (int i = 0; i < quad.length; i++) {
            Sample a = quad[i];
            Sample b = quad[(i + 1) % quad.length];
            area += a.x * b.y - b.x * a.y;
        }
        return area;
    }

    private static List<Point> points(TaskAppearance.Shape shape, float left, float top, float size) {
        // Circles use evenly spaced points on a circle inscribed in the square. Other shapes use
        // their own vertex coordinates. Both are scaled by size and offset to the top-left corner.
        int count = shape == TaskAppearance.Shape.CIRCLE ? CIRCLE_SEGMENTS : shape.sides();
        List<Point> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double x;
            double y;
            if (shape == TaskAppearance.Shape.CIRCLE) {
                double angle = Math.PI * 2.0 * i / count;
                x = 0.5 + Math.cos(angle) * 0.5;
                y = 0.5 + Math.sin(angle) * 0.5;
            } else {
                x = shape.vertexX(i);
                y = shape.vertexY(i);
            }
            points.add(new Point(left + (float) (x * size), top + (float) (y * size)));
        }
        return points;
    }

    /**
     * Tries a public peekScissorStack method first, then reads the private scissorStack field and
     * calls its peek. Any reflective failure becomes an IllegalStateException, so drawing stops
     * instead of drawing without the clip.
     */
    private static ScreenRectangle currentScissor(GuiGraphicsExtractor source) {
        try {
            try {
                return (ScreenRectangle) source.getClass().getMethod("peekScissorStack").invoke(source);
            } catch (NoSuchMethodException ignored) {
                Field field = source.getClass().getDeclaredField("scissorStack");
                field.setAccessible(true);
                Object stack = field.get(source);
                Method peek = stack.getClass().getMethod("peek");
                peek.setAccessible(true);
                return (ScreenRectangle) peek.invoke(stack);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read GUI scissor state", e);
        }
    }

    /**
     * Same two-step lookup as currentScissor: the public submit method first, otherwise
     * addGuiElement on the private guiRenderState field.
     */
    private static void submit(GuiGraphicsExtractor source, GuiElementRenderState state) {
        try {
            try {
                source.getClass().getMethod("submitGuiElementRenderState", GuiElementRenderState.class)
                        .invoke(source, state);
                return;
            } catch (NoSuchMethodException ignored) {
                Field field = source.getClass().getDeclaredField("guiRenderState");
                field.setAccessible(true);
                Object renderState = field.get(source);
                Method add = renderState.getClass()
                        .getMethod("addGuiElement", GuiElementRenderState.class);
                add.setAccessible(true);
                add.invoke(renderState, state);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to submit GUI element state", e);
        }
    }

    /**
     * Polygon outline whose per-edge outward normals, per-vertex miter vectors and inradius are
     * all fixed at construction; band reads them to emit quads at requested signed distances.
     */
    private static final class Outline {
        private final List<Point> points;
        private final List<Point> normals;
        private final List<Point> miters;
        private final float inradius;

        private Outline(List<Point> points) {
            this.points = points;
            int count = points.size();
            // The average of the vertices serves as the centre used to orient normals and to
            // measure the inradius.
            float centerX = 0.0F;
            float centerY = 0.0F;
            for (Point point : points) {
                centerX += point.x;
                centerY += point.y;
            }
            centerX /= count;
            centerY /= count;
            this.normals = new ArrayList<>(count);
            float nearest = Float.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                Point a = points.get(i);
                Point b = points.get((i + 1) % count);
                float dx = b.x - a.x;
                float dy = b.y - a.y;
                float length = (float) Math.sqrt(dx * dx + dy * dy);
                // Zero-length edges get a zero normal and are left out of the inradius.
                Point normal = length == 0.0F ? new Point(0.0F, 0.0F) : new Point(dy / length, -dx / length);
                // reach is the distance from the centre to this edge's line.
                float reach = normal.x * (a.x - centerX) + normal.y * (a.y - centerY);
                // Normals are flipped to point away from the centre, so positive distance means
                // outside whichever way the points wind.
                if (reach < 0.0F) {
                    normal = new Point(-normal.x, -normal.y);
                    reach = -reach;
                }
                normals.add(normal);
                if (length > 0.0F) nearest = Math.min(nearest, reach);
            }
            // inradius is the smallest reach, e.g. 8 for a 16-unit square; it is 0 when every edge
            // has zero length.
            inradius = nearest == Float.MAX_VALUE ? 0.0F : nearest;
            this.miters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Point first = normals.get((i + count - 1) % count);
                Point second = normals.get(i);
                // The miter at vertex i is (n1 + n2) / (1 + n1·n2), built from the normals of the
                // edges before and after the vertex. Its dot product with each normal is 1, so
                // moving the vertex by d along it shifts both adjacent edges by exactly d. A
                // square corner with normals (1,0) and (0,1) gives (1,1). Nearly opposite normals
                // fall back to scale 1 to avoid a huge miter.
                float denominator = 1.0F + first.x * second.x + first.y * second.y;
                float scale = denominator < 0.001F ? 1.0F : 1.0F / denominator;
                miters.add(new Point((first.x + second.x) * scale, (first.y + second.y) * scale));
            }
        }

        /**
         * Emits quads that cover signed distances from..to. The inside part is clamped to
         * [-inradius, 0] and built from mitered vertices. The outside part starts at max(from, 0)
         * and uses each edge's own normal, plus a fan of wedges at each vertex that rounds the
         * corner.
         */
        private void band(List<Sample[]> quads, float from, float to) {
            float insideFrom = Math.max(from, -inradius);
            float insideTo = Math.min(to, 0.0F);
            int count = points.size();
            if (insideTo > insideFrom) {
                for (int i = 0; i < count; i++) {
                    int j = (i + 1) % count;
                    quads.add(new Sample[]{
                            mitered(i, insideFrom), mitered(j, insideFrom),
                            mitered(j, insideTo), mitered(i, insideTo)
                    });
                }
            }
            float outsideFrom = Math.max(from, 0.0F);
            if (to <= outsideFrom) return;
            for (int i = 0; i < count; i++) {
                int j = (i + 1) % count;
                Point normal = normals.get(i);
                quads.add(new Sample[]{
                        along(i, normal, outsideFrom), along(j, normal, outsideFrom),
                        along(j, normal, to), along(i, normal, to)
                });
                Point next = normals.get(j);
                // sweep is the signed angle from this edge's normal to the next edge's normal,
                // taken with atan2 of their cross and dot products.
                double sweep = Math.atan2(normal.x * next.y - normal.y * next.x,
                        normal.x * next.x + normal.y * next.y);
                // One wedge per WEDGE_STEP of that turn, and at least one; the small subtraction
                // keeps an exact multiple from adding an extra step.
                int steps = Math.max(1, (int) Math.ceil(Math.abs(sweep) / WEDGE_STEP - 0.0001));
                double start = Math.atan2(normal.y, normal.x);
                for (int step = 0; step < steps; step++) {
                    Point a = direction(start + sweep * step / steps);
                    Point b = direction(start + sweep * (step + 1) / steps);
                    // When outsideFrom is 0, both inner corners sit on the vertex, so each wedge
                    // collapses to a triangle.
                    quads.add(new Sample[]{
                            along(j, a, outsideFrom), along(j, b, outsideFrom),
                            along(j, b, to), along(j, a, to)
                    });
                }
            }
        }

        private Sample mitered(int index, float distance) {
            Point point = points.get(index);
            Point miter = miters.get(index);
            // The sample keeps the requested distance, so layer can turn it into U or coverage.
            return new Sample(point.x + miter.x * distance, point.y + miter.y * distance, distance);
        }

        private Sample along(int index, Point direction, float distance) {
            Point point = points.get(index);
            return new Sample(point.x + direction.x * distance, point.y + direction.y * distance, distance);
        }

        private static Point direction(double angle) {
            return new Point((float) Math.cos(angle), (float) Math.sin(angle));
        }
    }

    private record Point(float x, float y) {
    }

    private record Sample(float x, float y, float distance) {
    }

    private record Vertex(float x, float y, int color, float distance) {
    }

    private record ShapeGeometry(List<Vertex> vertices, Matrix3x2fc pose, ScreenRectangle bounds,
                                 ScreenRectangle scissorArea, RenderPipeline pipeline,
                                 boolean smooth) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            // Each vertex is mapped through the captured pose; UV is written only in smooth mode,
            // where U holds the signed distance.
            for (Vertex vertex : vertices) {
                VertexConsumer target = consumer.addVertexWith2DPose(pose, vertex.x, vertex.y);
                if (smooth) target.setUv(vertex.distance, 0.0F);
                target.setColor(vertex.color);
            }
        }

        @Override
        public TextureSetup textureSetup() {
            // No texture is bound; in smooth mode UV carries distance rather than texture
            // coordinates.
            return TextureSetup.noTexture();
        }
    }
}
