/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.server.permissions;

/** What a player or command source may do: an operator level, 0 for everyone, 2 for gamemasters. */
public record PermissionSet(int level) {
    public static final int GAMEMASTER_LEVEL = 2;
    public static final PermissionSet NONE = new PermissionSet(0);
    public static final PermissionSet GAMEMASTER = new PermissionSet(GAMEMASTER_LEVEL);

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
