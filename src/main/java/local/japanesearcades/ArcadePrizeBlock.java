/*
 * Places a prize figure that faces the player who placed it. Its outline is a 12 by 10 pixel box
 * whose X and Z insets swap with the axis of FACING.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A prize figure that stands in one cell facing the player who placed it.
 */
public class ArcadePrizeBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<ArcadePrizeBlock> CODEC = simpleCodec(ArcadePrizeBlock::new);
    /** The NORTH-facing footprint: inset 3/16 along the facing and 2/16 across it. */
    private static final VoxelShape SHAPE_Z = box(2.0, 0.0, 3.0, 14.0, 15.0, 13.0);
    /**
     * SHAPE_Z with its X and Z ranges swapped, used for EAST and WEST.
     */
    private static final VoxelShape SHAPE_X = box(3.0, 0.0, 2.0, 13.0, 15.0, 14.0);

    public ArcadePrizeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite the placer's horizontal look direction, so a player looking north gets a figure
        // facing south toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // NORTH and SOUTH share SHAPE_Z because the box is symmetric front to back (3 to 13 along
        // Z); the same holds for SHAPE_X along X.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? SHAPE_Z : SHAPE_X;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property; it sets both the model's orientation and which shape
        // getShape picks.
        builder.add(FACING);
    }
}
