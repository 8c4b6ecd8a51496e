/*
 * Carries an NBT compound inside the text field of a network reply: encodeTag writes it as gzip
 * binary NBT and then Base64, and decodeTag reverses that. Replies are capped at 65536 characters,
 * so the compact binary form is used. decodeTag reads at most 2 MiB of NBT and raises
 * IllegalArgumentException on anything it cannot read.
 */
package com.eltelio.antos.content.antmail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class AntmailWire {
    private static final long MAX_TAG_BYTES = 2L * 1024L * 1024L;

    private AntmailWire() {
    }

    public static String encodeTag(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(tag, bytes);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static CompoundTag decodeTag(String text) {
        byte[] bytes = Base64.getDecoder().decode(text);
        try {
            return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_TAG_BYTES));
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed wire tag", exception);
        }
    }
}
