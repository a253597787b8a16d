/*
 * Declares the GuitarFreaks cabinet as a CompactMusicCabinetBlock, with its own codec and outline
 * boxes.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** GITADORA GuitarFreaks cabinet. */
public final class GitadoraGuitarfreaksCabinetBlock extends CompactMusicCabinetBlock {
    public static final MapCodec<GitadoraGuitarfreaksCabinetBlock> CODEC =
            simpleCodec(GitadoraGuitarfreaksCabinetBlock::new);

    public GitadoraGuitarfreaksCabinetBlock(BlockBehaviour.Properties properties) {
        // The boxes are in pixels and reach past 0–16 on x and up to 46.8 on y. How they are
        // applied is decided by CompactMusicCabinetBlock.
        super(properties, new double[][] {
                {-1.7, 0.0, 2.0, 17.7, 1.3, 15.5},
                {-1.0, 1.3, 2.2, 17.0, 23.0, 15.3},
                {-1.0, 23.0, 5.0, 17.0, 38.2, 15.3},
                {-1.9, 38.2, 7.3, 17.9, 46.8, 14.7},
                {10.8, 17.0, 0.9, 15.8, 39.7, 2.6},
                {-0.85, 1.4, 0.5, 3.45, 22.2, 5.8},
        });
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
