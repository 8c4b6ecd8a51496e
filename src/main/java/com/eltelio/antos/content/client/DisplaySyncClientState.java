/*
 * Rebuilds display data that arrives in numbered chunks, gunzips the joined bytes, parses them as
 * JSON and passes the result to CustomDisplays. Only one chunk set, tied to one version and part
 * count, is buffered at a time.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.guide.CustomDisplays;
import com.eltelio.antos.content.network.DisplaySyncPayload;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;

public final class DisplaySyncClientState {
    /**
     * Long.MIN_VALUE means no version has been seen.
     */
    private static long version = Long.MIN_VALUE;
    private static byte[][] parts;

    private DisplaySyncClientState() {}

    public static void clear() {
        version = Long.MIN_VALUE;
        parts = null;
    }

    public static void update(DisplaySyncPayload payload) {
        // Rejects counts outside 1..64 and indices outside 0..parts-1.
        if (payload.parts() < 1 || payload.parts() > 64
                || payload.part() < 0 || payload.part() >= payload.parts()) return;
        // A new version or a different count drops partial data. For example, after two of three
        // version-6 parts, a version-7 part starts over.
        if (parts == null || version != payload.version() || parts.length != payload.parts()) {
            version = payload.version();
            parts = new byte[payload.parts()][];
        }
        parts[payload.part()] = payload.data();
        // Waits until every slot is filled; a repeated part simply overwrites its slot.
        for (byte[] part : parts) if (part == null) return;
        byte[][] complete = parts;
        // Buffer released before decoding, so a failure cannot leave stale chunks behind.
        parts = null;
        // With an integrated server the assembled data is discarded.
        if (Minecraft.getInstance().hasSingleplayerServer()) return;
        try {
            CustomDisplays.apply(CustomDisplays.decode(JsonParser.parseString(decompress(complete))));
        } catch (IOException | RuntimeException exception) {
            AntOS.LOGGER.warn("Ignoring unreadable AntOS display data", exception);
        }
    }

    private static String decompress(byte[][] chunks) throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Chunks are joined in index order, so gzip sees one continuous stream.
        for (byte[] part : chunks) joined.write(part);
        try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(joined.toByteArray()))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
