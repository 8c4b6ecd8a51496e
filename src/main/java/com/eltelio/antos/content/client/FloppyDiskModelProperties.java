/*
 * Registers the floppy's item model property, antos:floppy_category (FloppyCategoryProperty), so the
 * floppy disk's item model file can select a variant by the category of the disk it carries.
 */
package com.eltelio.antos.content.client;

import net.minecraft.client.renderer.item.properties.select.SelectItemModelProperties;
import net.minecraft.resources.Identifier;

public final class FloppyDiskModelProperties {
    private FloppyDiskModelProperties() {
    }

    public static void register() {
        SelectItemModelProperties.ID_MAPPER.put(Identifier.fromNamespaceAndPath("antos", "floppy_category"), FloppyCategoryProperty.TYPE);
    }
}
