/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/**
 * A view of another buffer: it shares (and grows) the source's bytes but keeps its own reader and
 * writer index, starting from the source's indexes at construction.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
