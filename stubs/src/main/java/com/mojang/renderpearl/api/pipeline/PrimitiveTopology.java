/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { QUADS }
