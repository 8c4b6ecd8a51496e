/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.resources.model.geometry;

/** One quad of an item or block model; only its material (tint index) is kept. */
public record BakedQuad(MaterialInfo materialInfo) {
    /** tintIndex -1 means the quad takes no tint layer. */
    public record MaterialInfo(int tintIndex) {
    }
}
