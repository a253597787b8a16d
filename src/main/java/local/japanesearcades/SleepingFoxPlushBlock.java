/*
 * A decorative sleeping fox plush that fills a 2×2 square of cells, one block state per cell, told
 * apart by the PART index. Placement checks all four cells before it accepts the anchor (part 0).
 * setPlacedBy then fills in the other three cells with neighbour shape updates suppressed, and
 * afterwards notifies around every part. partPosition and getAnchor convert between the anchor and
 * each part's cell. updateShape turns a part into air when its support or a face-adjacent sibling
 * is lost, and neighbour updates then spread the removal to the rest. The per-cell outline shapes
 * are built once by cutting model-space boxes into cells and rotating them for each facing.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SleepingFoxPlushBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SleepingFoxPlushBlock> CODEC = simpleCodec(SleepingFoxPlushBlock::new);
    /**
     * Part index: bit 0 is the column (0 on the left, 1 toward the plush's right) and part / 2 is
     * the row (0 in front, 1 toward the back).
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    public static final int PART_COUNT = 4;

    /** Vertical extent of the model, in blocks. */
    public static final double MODEL_HEIGHT = 1.01;

    /**
     * Indexed by horizontal 2D data value (0 to 3) and then by part; filled once when the class
     * loads.
     */
    private static final VoxelShape[][] SHAPES = createShapes();

    public SleepingFoxPlushBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<SleepingFoxPlushBlock> codec() {
        return CODEC;
    }

    /**
     * The right is the facing's clockwise direction and the back is its opposite. Example: facing
     * NORTH with part 3 steps one block east and one block south, to anchor + (1, 0, 1).
     */
    public static BlockPos partPosition(BlockPos anchor, Direction facing, int part) {
        return anchor.relative(facing.getClockWise(), part % 2).relative(facing.getOpposite(), part / 2);
    }

    public static BlockPos getAnchor(BlockState state, BlockPos pos) {
        int part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        // The inverse of partPosition: the same moves with negated distances, so part 3 facing
        // NORTH at (1, 0, 1) maps back to (0, 0, 0).
        return pos.relative(facing.getClockWise(), -(part % 2)).relative(facing.getOpposite(), -(part / 2));
    }

    /**
     * True only if the state is this block with the given facing and part. Used to tell real
     * siblings apart from unrelated blocks.
     */
    private boolean matches(BlockState state, Direction facing, int part) {
        return state.is(this) && state.getValue(FACING) == facing && state.getValue(PART) == part;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos anchor = context.getClickedPos();
        // Opposite of the player's looking direction, so the plush faces the player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Player player = context.getPlayer();
        // Adding MODEL_HEIGHT (1.01) rejects an anchor whose model would poke past the build
        // limit. A dead or spectating player can't place.
        if (anchor.getY() < level.getMinBuildHeight()
                || anchor.getY() + MODEL_HEIGHT > level.getMaxBuildHeight()
                || player != null && (!player.isAlive() || player.isSpectator())) {
            return null;
        }

        CollisionContext collisionContext = player == null
                ? CollisionContext.empty() : CollisionContext.of(player);
        BlockState base = defaultBlockState().setValue(FACING, facing);
        for (int part = 0; part < PART_COUNT; part++) {
            BlockPos partPos = partPosition(anchor, facing, part);
            BlockState state = base.setValue(PART, part);
            // Every one of the four cells must be loaded, inside the world border, replaceable,
            // supported, editable by the player and clear of entities. Any failure rejects the
            // whole placement by returning null.
            if (!level.hasChunkAt(partPos)
                    || !level.getWorldBorder().isWithinBounds(partPos)
                    || !level.getBlockState(partPos).canBeReplaced(context)
                    || !state.canSurvive(level, partPos)
                    || player != null && (!level.mayInteract(player, partPos)
                    || !player.mayUseItemAt(partPos, context.getClickedFace(), context.getItemInHand()))
                    || !level.isUnobstructed(state, partPos, collisionContext)) {
                return null;
            }

            // A part reaching above its cell must not overlap collision in the block above.
            VoxelShape shape = SHAPES[facing.get2DDataValue()][part];
            // Shapes are local to the part's cell, so the collision of the block above is lifted
            // by 1.0 into that frame. With the boxes in createShapes, only the head reaches 1.01,
            // and it lies entirely within part 0.
            if (shape.max(Direction.Axis.Y) > 1.0
                    && Shapes.joinIsNotEmpty(shape,
                    level.getBlockState(partPos.above()).getCollisionShape(level, partPos.above())
                            .move(0.0, 1.0, 0.0), BooleanOp.AND)) {
                return null;
            }
        }
        // The state with PART 0 is what the clicked cell receives, which makes the clicked
        // position the anchor.
        return base;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        // Parts 1 to 3 are written without neighbour shape updates, so no part sees a half-built
        // square and turns itself into air. notifyParts then updates the neighbours once all four
        // cells exist.
        for (int part = 1; part < PART_COUNT; part++) {
            level.setBlock(partPosition(pos, facing, part), state.setValue(PART, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        notifyParts(level, pos, facing);
    }

    private void notifyParts(Level level, BlockPos anchor, Direction facing) {
        for (int part = 0; part < PART_COUNT; part++) {
            BlockPos partPos = partPosition(anchor, facing, part);
            // Both shape updates and block updates are sent, so that blocks next to any part react
            // to the completed or removed plush.
            level.getBlockState(partPos).updateNeighbourShapes(level, partPos, Block.UPDATE_ALL);
            level.updateNeighborsAt(partPos, this);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Each part needs a sturdy top face directly below it, so all four supporting cells are
        // checked during placement.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from below can change support, so survival is checked just for DOWN.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }

        BlockPos anchor = getAnchor(state, pos);
        Direction facing = state.getValue(FACING);
        // neighborPos is always face-adjacent, so at most two sibling positions can match; the
        // diagonal part is reached through the chain of removals.
        for (int part = 0; part < PART_COUNT; part++) {
            if (partPosition(anchor, facing, part).equals(neighborPos) && !matches(neighbor, facing, part)) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server and for players with infinite materials: every cell that still holds
        // a matching part is cleared directly, with shape updates suppressed, and then notified.
        // Cells holding other blocks are left alone.
        if (!level.isClientSide && player.hasInfiniteMaterials()) {
            BlockPos anchor = getAnchor(state, pos);
            Direction facing = state.getValue(FACING);
            for (int part = 0; part < PART_COUNT; part++) {
                BlockPos partPos = partPosition(anchor, facing, part);
                if (matches(level.getBlockState(partPos), facing, part)) {
                    level.setBlock(partPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            notifyParts(level, anchor, facing);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can't move any part, which would split the square.
        return PushReaction.BLOCK;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()][state.getValue(PART)];
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring swaps left and right, so the facing is mirrored and the column bit is flipped
        // (0↔1, 2↔3), while the row is kept.
        return mirror == Mirror.NONE ? state
                : state.rotate(mirror.getRotation(state.getValue(FACING))).setValue(PART, state.getValue(PART) ^ 1);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Box heights are used as given, but x and z are cut into cells. Example: the tail spans x
     * 0.54–1.80 and z 1.0125–1.6625. For part 3 (column 1, row 1) it becomes x 0–0.80 and z
     * 0.0125–0.6625. For part 0 the z range would be 1.0125–1.0, so it is skipped.
     */
    private static VoxelShape[][] createShapes() {
        // Boxes relative to the anchor, in blocks: { x1, y1, z1, x2, y2, z2 },
        // with x toward the right and z toward the back of the plush.
        double[][] boxes = {
                {0.18, 0.20, 0.3375, 0.98, 0.81, 1.2375}, // body
                {0.18, 0.81, 0.7375, 0.98, 1.01, 0.8375}, // head
                {0.54, 0.00, 1.0125, 1.80, 0.645, 1.6625}, // tail
                {0.29, 0.00, 0.3875, 1.82, 0.30, 1.2075}  // paws
        };
        VoxelShape[][] shapes = new VoxelShape[4][PART_COUNT];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Direction right = facing.getClockWise();
            Direction back = facing.getOpposite();
            for (int part = 0; part < PART_COUNT; part++) {
                int column = part % 2;
                int row = part / 2;
                VoxelShape shape = Shapes.empty();
                for (double[] box : boxes) {
                    // Clamp to this cell's column and row range, then shift so that the cell runs
                    // from 0 to 1.
                    double x1 = Math.max(box[0], column) - column;
                    double x2 = Math.min(box[3], column + 1) - column;
                    double z1 = Math.max(box[2], row) - row;
                    double z2 = Math.min(box[5], row + 1) - row;
                    if (x1 >= x2 || z1 >= z2) continue;

                    // Rotate about the cell centre at 0.5: model x follows the right direction and
                    // model z follows the back direction. For NORTH this is the identity. For
                    // SOUTH both steps are -1, so x becomes 1 - x, and the min/max below puts the
                    // corners back in order.
                    double ax = 0.5 + right.getStepX() * (x1 - 0.5) + back.getStepX() * (z1 - 0.5);
                    double az = 0.5 + right.getStepZ() * (x1 - 0.5) + back.getStepZ() * (z1 - 0.5);
                    double bx = 0.5 + right.getStepX() * (x2 - 0.5) + back.getStepX() * (z2 - 0.5);
                    double bz = 0.5 + right.getStepZ() * (x2 - 0.5) + back.getStepZ() * (z2 - 0.5);
                    shape = Shapes.or(shape, Shapes.box(Math.min(ax, bx), box[1], Math.min(az, bz),
                            Math.max(ax, bx), box[4], Math.max(az, bz)));
                }
                // optimize merges the unioned boxes into a simpler shape for lookups and ray
                // clips.
                shapes[facing.get2DDataValue()][part] = shape.optimize();
            }
        }
        return shapes;
    }

}
