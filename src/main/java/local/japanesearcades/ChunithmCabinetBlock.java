package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cabinet whose console and marquee carry wings that reach 5 pixels in front of the column;
 * every part reaches half a pixel past the column on both sides.
 */
public final class ChunithmCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<ChunithmCabinetBlock> CODEC =
            simpleCodec(ChunithmCabinetBlock::new);

    public ChunithmCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
            CollisionContext context) {
        // Values are in sixteenths of a block for a NORTH-facing cabinet and rotate with facing.
        return switch (state.getValue(PART)) {
            // Unlike the console and marquee, the base has no wings: its front edge sits at 1
            // instead of -5.
            case BASE -> rotatedBox(state.getValue(FACING), -0.5, 1.0, 16.5, 15.8);
            // Console and marquee share one footprint, 5 pixels in front of the column and half a
            // pixel past each side.
            case CONSOLE -> rotatedBox(state.getValue(FACING), -0.5, -5.0, 16.5, 15.8);
            case MARQUEE -> rotatedBox(state.getValue(FACING), -0.5, -5.0, 16.5, 15.8);
        };
    }
}
