/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { ITEMS_3D }

    public void setupFor(Entry entry) {
    }
}
