/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
