/*
 * One class serves two shelves, told apart by the rows field, which the codec stores as rows in
 * the range 1 to 2. Placement sets FACING from a clicked wall face or from the placer's look, then
 * keeps the state only if canSurvive accepts it. updateShape repeats that check when the cell
 * below or the block behind changes. Any click, with or without an item, opens the
 * FigureShelfBlockEntity on the server, and onRemove empties it when the cell becomes a different
 * block.
 */
package local.japanesearcades;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A shelf of four figure cells per row: the two-row display unit stands on a floor, a wall or
 * another display unit; the one-row wall shelf hangs on the wall behind it.
 */
public class FigureShelfBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * rows is stored in the codec because two blocks of this class differ only by it; a value
     * outside 1 to 2 fails to decode.
     */
    public static final MapCodec<FigureShelfBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(1, 2).fieldOf("rows").forGetter(FigureShelfBlock::rows),
            propertiesCodec()).apply(instance, FigureShelfBlock::new));
    /**
     * The two-row unit fills the whole cell.
     */
    private static final VoxelShape UNIT_SHAPE = box(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
    /** Wall shelves by facing: a board against the wall behind them. */
    private static final VoxelShape WALL_NORTH = box(0.0, 4.0, 8.0, 16.0, 12.0, 16.0);
    /**
     * Each board is half a block deep and 4 to 12 pixels high, against the side opposite its
     * FACING.
     */
    private static final VoxelShape WALL_SOUTH = box(0.0, 4.0, 0.0, 16.0, 12.0, 8.0);
    private static final VoxelShape WALL_WEST = box(8.0, 4.0, 0.0, 16.0, 12.0, 16.0);
    private static final VoxelShape WALL_EAST = box(0.0, 4.0, 0.0, 8.0, 12.0, 16.0);

    /**
     * 1 picks the wall-only rules in placement and canSurvive; 2 picks the full-cube shape.
     */
    private final int rows;

    public FigureShelfBlock(int rows, BlockBehaviour.Properties properties) {
        super(properties);
        this.rows = rows;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public int rows() {
        return rows;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // A wall click faces the shelf away from that wall; the wall shelf refuses floor and
        // ceiling clicks.
        if (face.getAxis().isVertical() && rows == 1) {
            return null;
        }
        // Example: clicking the south face of a wall block gives FACING SOUTH, so the shelf's back
        // rests on that block; a floor click on the display unit turns it toward the placer
        // instead.
        BlockState state = defaultBlockState().setValue(FACING,
                face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite());
        // Null fails the placement, for example a wall shelf clicked on a face that is not sturdy.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block behind the shelf is the wall; it must offer a sturdy face toward the shelf.
        // Example: FACING EAST checks the block to the west for a sturdy east face.
        Direction facing = state.getValue(FACING);
        BlockPos wall = pos.relative(facing.getOpposite());
        if (level.getBlockState(wall).isFaceSturdy(level, wall, facing)) {
            return true;
        }
        // A wall shelf has no support other than the wall.
        if (rows == 1) {
            return false;
        }
        // A display unit can also stand on another two-row shelf, or on any block with a sturdy
        // top face.
        BlockState below = level.getBlockState(pos.below());
        return below.getBlock() instanceof FigureShelfBlock shelf && shelf.rows() == 2
                || below.isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only changes below or behind can take away support, so other directions skip the check;
        // a failed check turns the shelf to air, which goes through onRemove and drops the
        // figures.
        return (direction == Direction.DOWN || direction == state.getValue(FACING).getOpposite())
                && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The shelf opens whatever is held, so figures can be put in straight from the hand.
        open(level, pos, player);
        // The held item is not used here; sidedSuccess gives SUCCESS on the client and CONSUME on
        // the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        open(level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Acts only on the server and only when the entity at pos is a FigureShelfBlockEntity; the
     * client just reports success.
     */
    private static void open(Level level, BlockPos pos, Player player) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof FigureShelfBlockEntity shelf) {
            shelf.open(serverPlayer);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Every removal path passes through here, so the figures come out once however the shelf
        // goes.
        if (!state.is(replacement.getBlock())) {
            if (level.getBlockEntity(pos) instanceof FigureShelfBlockEntity shelf) {
                // Dropped before super.onRemove, while the block entity still exists.
                shelf.dropContents();
            }
            super.onRemove(state, level, pos, replacement, moving);
        }
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FigureShelfBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The display unit uses the full cube whatever its facing.
        if (rows == 2) {
            return UNIT_SHAPE;
        }
        return switch (state.getValue(FACING)) {
            case SOUTH -> WALL_SOUTH;
            case WEST -> WALL_WEST;
            case EAST -> WALL_EAST;
            // FACING holds only horizontal directions, so the default case covers NORTH.
            default -> WALL_NORTH;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property; rows lives in the block instance, not in the state.
        builder.add(FACING);
    }
}
