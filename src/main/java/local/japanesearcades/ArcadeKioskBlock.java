/*
 * Keeps a two-cell kiosk consistent. Placement reserves the cell above, setPlacedBy writes the
 * upper half there, and canSurvive and updateShape turn either half to air once its partner or its
 * support is gone. The two halves share FACING and differ only in HALF; matches checks that
 * pairing, and isComplete checks it from the lower cell. A click on either half resolves to the
 * lower cell and opens ArcadeKioskMenu there only on the server and only when the pair is
 * complete, writing that position into the open-menu data.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The two-block-tall arcade kiosk. It has no block entity: either half opens the ordering menu
 * for the lower half, and either half going away takes the other with it.
 */
public class ArcadeKioskBlock extends HorizontalDirectionalBlock {
    /**
     * Built from the block properties alone; the codec carries no extra fields.
     */
    public static final MapCodec<ArcadeKioskBlock> CODEC = simpleCodec(ArcadeKioskBlock::new);
    /**
     * LOWER is the cell the item was placed in and UPPER the cell above it.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * Both halves use the same box, inset one pixel on each horizontal side and full height.
     */
    private static final VoxelShape SHAPE = box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);

    public ArcadeKioskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // LOWER is the default, so the state returned by getStateForPlacement is already the lower
        // half without setting HALF.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /** True when pos holds a lower half with a matching upper half above it. */
    public static boolean isComplete(Level level, BlockPos lower) {
        // Only a lower half counts, so called on an upper half this returns false even when the
        // pair is whole. Example: a lower half facing EAST with an UPPER facing EAST above gives
        // true; with an UPPER facing NORTH above it gives false.
        BlockState state = level.getBlockState(lower);
        return state.getBlock() instanceof ArcadeKioskBlock kiosk && state.getValue(HALF) == DoubleBlockHalf.LOWER
                && kiosk.matches(level.getBlockState(lower.above()), DoubleBlockHalf.UPPER, state.getValue(FACING));
    }

    /**
     * state.is(this) compares against this block instance, so halves of a different block never
     * pair.
     */
    private boolean matches(BlockState state, DoubleBlockHalf half, Direction facing) {
        return state.is(this) && state.getValue(HALF) == half && state.getValue(FACING) == facing;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The upper cell must lie below the build limit; placing at the top buildable layer puts
        // above.getY() at getMaxBuildHeight and fails.
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        // Returning null when the upper cell is taken fails the placement without using the item.
        if (above.getY() >= level.getMaxBuildHeight() || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        // Faces opposite the placer's look direction, so the front turns toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Writes the upper half with the same facing into the cell that getStateForPlacement found
        // replaceable.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The lower half needs a sturdy top face directly beneath it.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }
        // The upper half survives only on a lower half of this block with the same facing.
        return matches(level.getBlockState(pos.below()), DoubleBlockHalf.LOWER, state.getValue(FACING));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A lower half whose upper half is gone, or any half that loses its support, turns to air;
        // the other half follows through its own update.
        if ((state.getValue(HALF) == DoubleBlockHalf.LOWER && direction == Direction.UP
                && !matches(neighbor, DoubleBlockHalf.UPPER, state.getValue(FACING)))
                || (direction == Direction.DOWN && !state.canSurvive(level, pos))) {
            return Blocks.AIR.defaultBlockState();
        }
        // Updates from any other direction leave the state as the superclass returns it.
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative the lower half is cleared first without drops, so
        // breaking the upper half drops nothing.
        if (!level.isClientSide && player.hasInfiniteMaterials() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.below();
            // Only a matching lower half is cleared, so an unrelated block below is left alone.
            if (matches(level.getBlockState(lower), DoubleBlockHalf.LOWER, state.getValue(FACING))) {
                // UPDATE_SUPPRESS_DROPS keeps the removed lower half from spawning its loot.
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Clicks on either half resolve to the lower position, which is the one isComplete and the
        // menu use.
        BlockPos base = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
        // A lone half, such as one left after its partner was removed, opens nothing but still
        // reports success below.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer && isComplete(level, base)) {
            // The position written to the buffer goes to the client with the open request, so both
            // sides work with the same lower cell.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, entity) -> new ArcadeKioskMenu(id, inventory, base),
                    getName()), buffer -> buffer.writeBlockPos(base));
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, whether or not a
        // menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move either half, which would split the pair.
        return PushReaction.BLOCK;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here before the constructor's registerDefaultState
        // can set them.
        builder.add(FACING, HALF);
    }
}
