// Stand-in for Minecraft's PaintingVariant: size in blocks and the art's asset id, loaded from data/<ns>/painting_variant/*.json.
package net.minecraft.world.entity.decoration;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

public record PaintingVariant(int width, int height, ResourceLocation assetId) {
    public static final Codec<PaintingVariant> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 16).fieldOf("width").forGetter(PaintingVariant::width),
            Codec.intRange(1, 16).fieldOf("height").forGetter(PaintingVariant::height),
            ResourceLocation.CODEC.fieldOf("asset_id").forGetter(PaintingVariant::assetId)).apply(i, PaintingVariant::new));
}
