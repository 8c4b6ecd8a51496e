/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.nio.file.Path;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    /** Saved as its "namespace:path" text; text that is no valid identifier fails to read. */
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(text -> {
        Identifier id = tryParse(text);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid identifier: " + text);
    }, Identifier::toString);
    /** Sent as its "namespace:path" text. */
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = StreamCodec.of(
            (buffer, id) -> ByteBufCodecs.stringUtf8(32767).encode(buffer, id.toString()),
            buffer -> parse(ByteBufCodecs.stringUtf8(32767).decode(buffer)));
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Unlike the game, which throws its own identifier exception type here, this stub throws
        // IllegalArgumentException, so only callers catching that type or a supertype see the same
        // failure.
        if (!validChars(namespace, false)) throw new IllegalArgumentException("Invalid namespace in identifier: " + namespace + ":" + path);
        if (!validChars(path, true)) throw new IllegalArgumentException("Invalid path in identifier: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) return fromNamespaceAndPath(DEFAULT_NAMESPACE, text);
        String namespace = text.substring(0, colon);
        return fromNamespaceAndPath(namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace, text.substring(colon + 1));
    }

    /** Returns null when the text is not a valid identifier. */
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        try {
            return parse(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean validChars(String text, boolean path) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' || (path && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public Identifier withSuffix(String suffix) {
        return fromNamespaceAndPath(namespace, path + suffix);
    }

    /** The file {@code base/<namespace>/<path>}. */
    public Path resolveAgainst(Path base) {
        return base.resolve(namespace).resolve(path);
    }

    @Override
    public int compareTo(Identifier other) {
        // Orders by namespace first and then by path, whereas the game compares paths first and
        // uses the namespace only to break ties, so sorted lists can come out in a different
        // order.
        int result = namespace.compareTo(other.namespace);
        return result != 0 ? result : path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
