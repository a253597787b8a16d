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
 * Cabinet whose three stacked parts each have their own outline, each reaching half a pixel past
 * the column on both sides.
 */
public final class WaccaCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * The cabinet has no fields of its own, so only the block properties are encoded.
     */
    public static final MapCodec<WaccaCabinetBlock> CODEC =
            simpleCodec(WaccaCabinetBlock::new);

    public WaccaCabinetBlock(BlockBehaviour.Properties properties) {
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
            // The -0.5 and 16.5 values are the half pixel past each side. Only the second value
            // differs between parts: 2.0 for the base, 0.0 for the console and 3.0 for the
            // marquee.
            case BASE -> rotatedBox(state.getValue(FACING), -0.5, 2.0, 16.5, 15.8);
            case CONSOLE -> rotatedBox(state.getValue(FACING), -0.5, 0.0, 16.5, 15.8);
            case MARQUEE -> rotatedBox(state.getValue(FACING), -0.5, 3.0, 16.5, 15.8);
        };
    }
}
