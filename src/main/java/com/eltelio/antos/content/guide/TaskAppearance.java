/*
 * Turns a task's optional JSON appearance fields into a record of shape, clamped size and icon
 * scale, line axis and line bend, using a default for each missing or unusable field. Each Shape
 * builds its polygon in a 1×1 box once, in its constructor. The geometry queries then read those
 * vertices to find outline edges, test containment and size the icon.
 */
package com.eltelio.antos.content.guide;

import com.google.gson.JsonObject;

import java.util.Locale;

/** Immutable, validated view of a task's optional visual overrides. */
public record TaskAppearance(
        Shape shape,
        float size,
        float iconScale,
        LineAxis lineAxis,
        float lineBend
) {
    /**
     * Equals what parse returns for an empty object.
     */
    public static final TaskAppearance DEFAULT = new TaskAppearance(Shape.SQUARE, 1.0F, 1.0F, LineAxis.AUTO, 0.5F);

    public enum LineAxis { AUTO, VERTICAL, HORIZONTAL }

    public static TaskAppearance parse(JsonObject object) {
        Shape shape = Shape.SQUARE;
        // Matching ignores case, so "hexagon" selects HEXAGON. Unknown names and non-string values
        // throw inside the try and leave SQUARE.
        try {
            if (object.has("shape")) {
                shape = Shape.valueOf(object.get("shape").getAsString().toUpperCase(java.util.Locale.ROOT));
            }
        } catch (RuntimeException ignored) {
        }
        LineAxis lineAxis = LineAxis.AUTO;
        try {
            if (object.has("line_axis")) {
                lineAxis = LineAxis.valueOf(object.get("line_axis").getAsString().toUpperCase(java.util.Locale.ROOT));
            }
        } catch (RuntimeException ignored) {
        }
        return new TaskAppearance(
                shape,
                scale(object, "size", 0.5F, 3.0F),
                scale(object, "icon_scale", 0.25F, 2.0F),
                lineAxis,
                bounded(object, "line_bend", 0.0F, 1.0F, 0.5F)
        );
    }

    private static float scale(JsonObject object, String key, float minimum, float maximum) {
        return bounded(object, key, minimum, maximum, 1.0F);
    }

    /**
     * Only JSON numbers count, so the string "2", NaN or an infinite value gets the fallback.
     * Other numbers are clamped, so size 5 becomes 3.0 and line_bend -1 becomes 0.0.
     */
    private static float bounded(JsonObject object, String key, float minimum, float maximum, float fallback) {
        try {
            if (!object.has(key) || !object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isNumber()) {
                return fallback;
            }
            float value = object.get(key).getAsFloat();
            return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Regular polygons are normalized into a 1×1 node body with coordinates in 0..1. */
    public enum Shape {
        SQUARE(4, Math.PI / 4.0),
        DIAMOND(4, 0.0),
        HEXAGON(6, 0.0),
        CIRCLE(0, 0.0),
        PENTAGON(5, -Math.PI / 2.0),
        OCTAGON(8, Math.PI / 8.0),
        TRIANGLE(3, -Math.PI / 2.0);

        private final double[][] vertices;
        private final double iconFit;

        /**
         * Vertices start on the unit circle at rotation and step by 2π/sides. They are then scaled
         * so the largest absolute coordinate reaches the box border. SQUARE's π/4 start gives
         * corners (0,0) to (1,1), while TRIANGLE only spans y from 0 to 0.75. CIRCLE has no
         * vertices, so neither loop divides by its zero extent.
         */
        Shape(int sides, double rotation) {
            vertices = new double[sides][2];
            double extent = 0.0;
            for (int i = 0; i < sides; i++) {
                double angle = rotation + i * Math.PI * 2.0 / sides;
                vertices[i][0] = Math.cos(angle);
                vertices[i][1] = Math.sin(angle);
                extent = Math.max(extent, Math.max(Math.abs(vertices[i][0]), Math.abs(vertices[i][1])));
            }
            for (double[] vertex : vertices) {
                vertex[0] = 0.5 + vertex[0] * 0.5 / extent;
                vertex[1] = 0.5 + vertex[1] * 0.5 / extent;
            }
            double radius = 0.5;
            for (int i = 0; i < sides; i++) {
                double[] a = vertices[i];
                double[] b = vertices[(i + 1) % sides];
                double dx = b[0] - a[0];
                double dy = b[1] - a[1];
                // The cross product divided by the L1 edge length is the half-width of the largest
                // centred axis-aligned square that stays inside this edge. For DIAMOND's edge
                // (1,0.5)-(0.5,1) this is 0.25/1.0, so iconFit is 0.5.
                radius = Math.min(radius, (dx * (0.5 - a[1]) - dy * (0.5 - a[0])) / (Math.abs(dx) + Math.abs(dy)));
            }
            // Icon fit follows the edge nearest to the centre; circles use a fixed inner square.
            iconFit = sides == 0 ? Math.sqrt(0.5) : radius * 2.0;
        }

        /**
         * Returns the outline's x at row y by intersecting every non-horizontal edge that spans y.
         * For DIAMOND at y=0.75, the right side is 0.75. Rows with no crossing edge, such as y=0.9
         * on TRIANGLE, fall back to 0.5, as do y values outside 0..1.
         */
        public double edge(double y, boolean right) {
            if (y < 0.0 || y > 1.0) return 0.5;
            if (this == SQUARE) return right ? 1.0 : 0.0;
            if (this == CIRCLE) {
                double extent = Math.sqrt(Math.max(0.0, 0.25 - (y - 0.5) * (y - 0.5)));
                return 0.5 + (right ? extent : -extent);
            }
            double edge = right ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            for (int i = 0; i < vertices.length; i++) {
                double[] a = vertices[i];
                double[] b = vertices[(i + 1) % vertices.length];
                if (Math.abs(a[1] - b[1]) < 1.0e-9 || y < Math.min(a[1], b[1]) || y > Math.max(a[1], b[1])) continue;
                double x = a[0] + (y - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
                edge = right ? Math.max(edge, x) : Math.min(edge, x);
            }
            return Double.isFinite(edge) ? edge : 0.5;
        }

        /**
         * Mirrors edge with the axes swapped, giving the top or bottom y at column x.
         */
        public double edgeVertical(double x, boolean bottom) {
            if (x < 0.0 || x > 1.0) return 0.5;
            if (this == SQUARE) return bottom ? 1.0 : 0.0;
            if (this == CIRCLE) {
                double extent = Math.sqrt(Math.max(0.0, 0.25 - (x - 0.5) * (x - 0.5)));
                return 0.5 + (bottom ? extent : -extent);
            }
            double edge = bottom ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            for (int i = 0; i < vertices.length; i++) {
                double[] a = vertices[i];
                double[] b = vertices[(i + 1) % vertices.length];
                if (Math.abs(a[0] - b[0]) < 1.0e-9 || x < Math.min(a[0], b[0]) || x > Math.max(a[0], b[0])) continue;
                double y = a[1] + (x - a[0]) * (b[1] - a[1]) / (b[0] - a[0]);
                edge = bottom ? Math.max(edge, y) : Math.min(edge, y);
            }
            return Double.isFinite(edge) ? edge : 0.5;
        }

        /**
         * Vertices run so that the centre lies on the non-negative side of each edge's cross
         * product. A point is inside unless some edge puts it below the small tolerance, so
         * boundary points count as inside.
         */
        public boolean contains(double x, double y) {
            if (this == CIRCLE) return (x - 0.5) * (x - 0.5) + (y - 0.5) * (y - 0.5) <= 0.250000001;
            for (int i = 0; i < vertices.length; i++) {
                double[] a = vertices[i];
                double[] b = vertices[(i + 1) % vertices.length];
                if ((b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]) < -1.0e-9) return false;
            }
            return true;
        }

        public double iconFit() { return iconFit; }
        public int sides() { return vertices.length; }
        public double vertexX(int index) { return vertices[index][0]; }
        public double vertexY(int index) { return vertices[index][1]; }
    }
}
