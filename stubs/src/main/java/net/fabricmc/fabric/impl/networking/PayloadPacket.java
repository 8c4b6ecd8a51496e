/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.impl.networking;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A clientbound packet carrying one payload, as made for configuration tasks. */
public record PayloadPacket(CustomPacketPayload payload) implements Packet<ClientPacketListener> {
}
