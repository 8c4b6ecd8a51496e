/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's copy of the world the player is in. */
public class ClientLevel extends Level {
}
