/* Stand-in for GeckoLib written for this project from its callers; not the real library. */
package com.geckolib.model;

import net.minecraft.resources.Identifier;

/** Names the geometry, texture and animation files of an animatable. */
public abstract class GeoModel<T> {
    public abstract Identifier getModelResource(T animatable);

    public abstract Identifier getTextureResource(T animatable);

    public abstract Identifier getAnimationResource(T animatable);
}
