// Stand-in for Minecraft's ModelBakery: the missing-model names.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/**
 * Only the missing-model names; the real class also bakes models.
 */
public class ModelBakery {
    public static final ResourceLocation MISSING_MODEL_LOCATION = ResourceLocation.withDefaultNamespace("builtin/missing");
    public static final ModelResourceLocation MISSING_MODEL_VARIANT = ModelResourceLocation.standalone(MISSING_MODEL_LOCATION);
}
