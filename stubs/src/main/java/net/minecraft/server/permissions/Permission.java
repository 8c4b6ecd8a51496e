/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.permissions;

/** A named permission that needs at least the given operator level. */
public record Permission(String name, int level) {
}
