/*
 * Checks that the protocol payload's stream codec round-trips a version and how the two disconnect
 * messages are worded, with an empty Language swapped in while text is read.
 */
package com.eltelio.antos.fabric.network;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import net.minecraft.locale.Language;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AntOSProtocolPayloadTest {
    /** Tests here swap in their own translations; the others read the mod's. */
    private final Language translations = Language.getInstance();

    @AfterEach
    void restoreTranslations() {
        // Puts back the instance captured when this test object was made, so a swapped-in language
        // does not leak into later tests.
        Language.inject(translations);
    }

    @Test
    void codecRoundTripsTheVersion() {
        ByteBuf buffer = Unpooled.buffer();
        AntOSProtocolPayload.STREAM_CODEC.encode(buffer, new AntOSProtocolPayload(300));
        assertEquals(new AntOSProtocolPayload(300), AntOSProtocolPayload.STREAM_CODEC.decode(buffer));
        // Decoding must consume exactly the bytes that encoding wrote.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void mismatchNamesServerVersionFirst() {
        Language.inject(new Language(Map.of()));
        // mismatch takes the server's version first: 3, then 2.
        assertTrue(AntOSProtocolPayload.mismatch(3, 2).getString().contains("server uses network protocol 3 but your client uses 2."));
        assertTrue(AntOSProtocolPayload.outdatedClient().getString().contains("protocol 3 but your AntOS version is too old"));
    }
}
