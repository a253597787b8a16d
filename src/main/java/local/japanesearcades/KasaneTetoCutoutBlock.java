/*
 * Registers a cardboard cutout block whose fixed model width and height go to the
 * CardboardCutoutBlock constructor. Its codec rebuilds the block from properties through that same
 * constructor.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class KasaneTetoCutoutBlock extends CardboardCutoutBlock {
    public static final MapCodec<KasaneTetoCutoutBlock> CODEC =
            simpleCodec(KasaneTetoCutoutBlock::new);
    /**
     * These constants are only passed as the width and height arguments of the super constructor.
     */
    public static final double MODEL_WIDTH = 12.94458291;
    public static final double MODEL_HEIGHT = 25.64449438;

    public KasaneTetoCutoutBlock(BlockBehaviour.Properties properties) {
        super(properties, MODEL_WIDTH, MODEL_HEIGHT);
    }

    @Override
    protected MapCodec<KasaneTetoCutoutBlock> codec() {
        return CODEC;
    }
}
