/*
 * Keeps a glow stick attached to the face it was placed on. FACING records that face, canSurvive
 * looks at the neighbour opposite it, and updateShape removes the stick when that neighbour stops
 * offering a sturdy face. WATERLOGGED is set at placement from the fluid in the cell; it drives
 * the fluid this block reports and the water ticks scheduled on each neighbour update. Rotation
 * and mirroring turn FACING and leave UP unchanged.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A glow stick standing on a floor or leaning on a wall. It has no collision, can hold water,
 * and pops off when the face it rests on goes.
 */
public class GlowStickBlock extends Block implements SimpleWaterloggedBlock {
    /**
     * Built from the block properties alone; the codec carries no extra fields.
     */
    public static final MapCodec<GlowStickBlock> CODEC = simpleCodec(GlowStickBlock::new);
    /** One block per colour, in registration order. */
    public static final List<String> COLORS = List.of("blue", "red", "yellow", "green", "pink", "purple", "orange");
    /** The face clicked: UP on a floor, or the horizontal direction away from the wall. */
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            direction -> direction != Direction.DOWN);
    /**
     * The shared vanilla waterlogged flag, read by getFluidState and updateShape.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Two pixels square and ten tall, centred on the floor.
     */
    private static final VoxelShape FLOOR = box(7.0, 0.0, 7.0, 9.0, 10.0, 9.0);
    /**
     * Each wall shape is a 3-pixel stub, 3 to 13 pixels high, against the side opposite its
     * FACING; NORTH hugs the south edge at z 13 to 16.
     */
    private static final VoxelShape NORTH = box(7.0, 3.0, 13.0, 9.0, 13.0, 16.0);
    private static final VoxelShape SOUTH = box(7.0, 3.0, 0.0, 9.0, 13.0, 3.0);
    private static final VoxelShape WEST = box(13.0, 3.0, 7.0, 16.0, 13.0, 9.0);
    private static final VoxelShape EAST = box(0.0, 3.0, 7.0, 3.0, 13.0, 9.0);

    public GlowStickBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
        // Ceilings and any liquid but water refuse the stick.
        if (face == Direction.DOWN || !fluid.isEmpty() && fluid.getType() != Fluids.WATER) {
            return null;
        }
        // FACING is the clicked face itself, so a floor click gives UP.
        BlockState state = defaultBlockState().setValue(FACING, face).setValue(WATERLOGGED, fluid.getType() == Fluids.WATER);
        // Null fails the placement when the face behind is not sturdy.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Example: FACING UP checks the block below for a sturdy top face; FACING EAST checks the
        // block to the west for a sturdy east face.
        BlockPos support = pos.relative(facing.getOpposite());
        return level.getBlockState(support).isFaceSturdy(level, support, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Rescheduling the water tick on every update lets the water held in this cell keep
        // flowing into its neighbours.
        if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        // Only an update from the supporting side can detach the stick.
        return direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged stick reports a still water source; otherwise the superclass's fluid is
        // used.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            default -> FLOOR;
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns horizontal facings and leaves UP as it is.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation: a facing along the mirrored axis turns 180 degrees, and
        // other facings stay.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered before the constructor's registerDefaultState sets
        // them.
        builder.add(FACING, WATERLOGGED);
    }
}
