/*
 * One saved AntPaint drawing: a file id kept across saves, the file name, the canvas and two
 * timestamps (0 when unknown). AntPaintFileCodec turns it into the bytes of a .antpaint file.
 */
package com.eltelio.antos.content.computer.paint;

public record AntPaintFile(String fileId, String filename, AntPaintCanvas canvas, long created, long modified) {
}
