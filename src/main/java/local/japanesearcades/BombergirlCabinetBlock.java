/*
 * Defines the Bombergirl cabinet as a compact music cabinet with seven boxes; the second and fifth
 * values of each row rise from 0 to 47.5, so the rows run base to top and the stack stands just
 * under 48 pixels.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Compact music cabinet for Bombergirl. The boxes are given in pixels,
 * from the base up to the top of the cabinet.
 */
public final class BombergirlCabinetBlock extends CompactMusicCabinetBlock {
    /**
     * Built from the constructor and returned by codec(), so the block can be recreated from its
     * properties alone.
     */
    public static final MapCodec<BombergirlCabinetBlock> CODEC =
            simpleCodec(BombergirlCabinetBlock::new);

    public BombergirlCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties, new double[][]{
                {0.80, 0.0, 0.60, 15.20, 1.52, 15.20},
                {1.15, 1.5, 4.06, 14.85, 13.4, 15.10},
                {0.20, 13.4, 0.45, 15.80, 16.0, 12.05},
                {0.20, 16.0, 2.80, 15.80, 17.2, 12.05},
                {0.75, 17.2, 8.40, 15.25, 35.0, 15.51},
                {0.25, 34.9, 9.42, 15.75, 38.28, 11.00},
                {1.15, 38.28, 10.42, 14.85, 47.5, 10.68}
        });
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
