/*
 * Names the GeckoLib files of the computer block: its geometry, texture and animations. Every
 * computer uses the same three files.
 */
package com.eltelio.antos.content.client.model;

import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.geckolib.model.GeoModel;

import net.minecraft.resources.Identifier;

/**
 * Gives GeckoLib the same three resource locations for every computer block entity: each getter
 * ignores its argument and returns one of three constants built once in the antos namespace, so no
 * difference between two computers can come from this model, and moving a file means editing only
 * the matching constant.
 */
public final class ComputerModel extends GeoModel<ComputerBlockEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("antos", "geo/computer.geo.json");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("antos", "textures/block/computer.png");
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("antos", "animations/computer.animation.json");

    @Override
    public Identifier getModelResource(ComputerBlockEntity computer) {
        return MODEL;
    }

    @Override
    public Identifier getTextureResource(ComputerBlockEntity computer) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(ComputerBlockEntity computer) {
        return ANIMATION;
    }
}
