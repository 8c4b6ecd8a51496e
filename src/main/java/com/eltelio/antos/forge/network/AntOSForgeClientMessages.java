/*
 * Routes result messages that came from the server to the client-side state object for each
 * message's type. AntOSForgeNetworking calls handle on the client thread after decoding, one
 * message at a time.
 */
package com.eltelio.antos.forge.network;

import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.client.AntmailClientState;
import com.eltelio.antos.content.client.ComputerAccessClientState;
import com.eltelio.antos.content.client.FloppyTextureClientState;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;
import com.eltelio.antos.content.network.AnternetComputerResultPayload;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;
import com.eltelio.antos.content.network.FloppyTextureSyncPayload;

public final class AntOSForgeClientMessages {
    private AntOSForgeClientMessages() {}

    /**
     * Tests the four result payload types in turn and passes the first match to that state's
     * update method. Any other object matches no branch and is dropped without an error.
     */
    public static void handle(Object message) {
        if (message instanceof AnternetComputerResultPayload payload) {
            ComputerAccessClientState.updateAnternet(payload);
        } else if (message instanceof AnternetAccountResultPayload payload) {
            AnternetAccountClientState.update(payload);
        } else if (message instanceof AntmailAnternetResultPayload payload) {
            AntmailClientState.update(payload);
        } else if (message instanceof FloppyTextureSyncPayload payload) {
            FloppyTextureClientState.update(payload);
        }
    }
}
