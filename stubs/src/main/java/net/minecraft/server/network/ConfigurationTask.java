/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** One step of the configuration phase: start sends packets, tick reports whether it has finished. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    boolean tick();

    Type type();

    record Type(String id) {
    }
}
