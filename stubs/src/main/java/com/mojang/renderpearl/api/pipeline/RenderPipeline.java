/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** A named pipeline description. Nothing is compiled: only the location is kept. */
public final class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Identifier location) {
        this.location = location;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Builder {
        private Identifier location;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Render pipeline needs a location");
            return new RenderPipeline(location);
        }
    }
}
