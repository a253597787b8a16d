/*
 * A cardboard cutout block that passes its fixed model width and height to the shared cutout
 * constructor and supplies a codec that rebuilds it from block properties alone.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class HatsuneMikuCutoutBlock
    extends CardboardCutoutBlock {
    public static final MapCodec<HatsuneMikuCutoutBlock>
        CODEC = simpleCodec(HatsuneMikuCutoutBlock::new);
    public static final double MODEL_WIDTH = 15.2;
    public static final double MODEL_HEIGHT = 25.64449438;

    public HatsuneMikuCutoutBlock(
        BlockBehaviour.Properties properties) {
        super(properties, MODEL_WIDTH, MODEL_HEIGHT);
    }

    @Override
    protected MapCodec<HatsuneMikuCutoutBlock> codec() {
        return CODEC;
    }
}
