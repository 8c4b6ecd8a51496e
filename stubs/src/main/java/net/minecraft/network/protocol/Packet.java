/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.protocol;

/** A message for a connection; T is the listener that handles it. */
public interface Packet<T> {
}
