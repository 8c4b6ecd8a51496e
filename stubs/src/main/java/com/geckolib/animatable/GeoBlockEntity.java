/* Stand-in for GeckoLib written for this project from its callers; not the real library. */
package com.geckolib.animatable;

/** Marks a block entity drawn by a GeoBlockRenderer. */
public interface GeoBlockEntity {
}
