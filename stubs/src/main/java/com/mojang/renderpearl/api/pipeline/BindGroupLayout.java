/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.renderpearl.api.pipeline;

/** A named group of shader bindings; only a label here. */
public record BindGroupLayout(String name) {
}
