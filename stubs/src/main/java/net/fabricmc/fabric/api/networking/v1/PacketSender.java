/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the other side of one connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
