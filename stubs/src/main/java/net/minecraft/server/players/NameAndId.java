/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
