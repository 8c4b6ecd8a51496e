/*
 * Lists the drawing tools AntPaint offers, in declaration order.
 */
package com.eltelio.antos.content.computer.paint;

/** The toolset of AntPaint. */
public enum AntPaintTool {
	PENCIL, ERASER, FILL, LINE, RECTANGLE, ELLIPSE
}
