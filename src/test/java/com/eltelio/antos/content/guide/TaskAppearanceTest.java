/*
 * Tests TaskAppearance parsing and the geometry of its shapes in a unit box. Parsing must clamp
 * numbers that are out of range, match axis names without regard to case, and fall back to the
 * default for each field of the wrong type or NaN. The shape checks pin contains, edge and iconFit
 * at chosen points.
 */
package com.eltelio.antos.content.guide;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.content.guide.TaskAppearance.LineAxis;
import com.eltelio.antos.content.guide.TaskAppearance.Shape;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class TaskAppearanceTest {
    private static TaskAppearance parse(String json) {
        return TaskAppearance.parse(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void parseClampsAndFallsBack() {
        assertEquals(TaskAppearance.DEFAULT, parse("{}"));
        // size 5 clamps to 3.0, icon_scale 0.1 rises to 0.25, line_bend -1 becomes 0, and
        // 'Vertical' matches despite its capital letter.
        assertEquals(new TaskAppearance(Shape.HEXAGON, 3.0F, 0.25F, LineAxis.VERTICAL, 0.0F),
                parse("{shape:'hexagon',size:5,icon_scale:0.1,line_axis:'Vertical',line_bend:-1}"));
        JsonObject bad = JsonParser.parseString("{shape:'blob',size:'big',icon_scale:[2],line_axis:3}").getAsJsonObject();
        // NaN is added through the API because JSON text cannot hold it.
        bad.addProperty("line_bend", Float.NaN);
        // An unknown shape, a string size, an array scale and a numeric axis each fall back,
        // giving the whole default.
        assertEquals(TaskAppearance.DEFAULT, TaskAppearance.parse(bad));
    }

    @Test
    void shapesFillTheUnitBox() {
        assertTrue(Shape.SQUARE.contains(0, 1));
        assertEquals(1.0, Shape.SQUARE.iconFit(), 1e-9);
        assertTrue(Shape.DIAMOND.contains(0.5, 0) && !Shape.DIAMOND.contains(0.1, 0.1));
        assertEquals(0.5, Shape.DIAMOND.iconFit(), 1e-9);
        assertEquals(0.75, Shape.DIAMOND.edge(0.25, true), 1e-9);
        assertEquals(0.25, Shape.DIAMOND.edgeVertical(0.25, false), 1e-9);
        assertEquals(0.0, Shape.CIRCLE.edge(0.5, false), 1e-9);
        assertTrue(Shape.CIRCLE.contains(1, 0.5) && !Shape.CIRCLE.contains(0.9, 0.9));
        // Even at 1.5, outside the unit box, the hexagon edge comes back as 0.5.
        assertEquals(0.5, Shape.HEXAGON.edge(1.5, true));
        assertEquals(3, Shape.TRIANGLE.sides());
        // Every shape contains the centre and has an icon fit in (0, 1], which is what a renderer
        // sizing icons inside shapes relies on.
        for (Shape shape : Shape.values())
            assertTrue(shape.contains(0.5, 0.5) && shape.iconFit() > 0 && shape.iconFit() <= 1, shape.name());
    }
}
