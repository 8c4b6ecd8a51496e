/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster", PermissionSet.GAMEMASTER_LEVEL);

    private Permissions() {
    }
}
