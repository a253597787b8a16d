// Stand-in for Minecraft's PaintingVariantTags: the painting variant tags the files test.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.PaintingVariant;

public class PaintingVariantTags {
    public static final TagKey<PaintingVariant> PLACEABLE = TagKey.create(Registries.PAINTING_VARIANT, ResourceLocation.withDefaultNamespace("placeable"));

    private PaintingVariantTags() {}
}
