/*
 * Places, checks and removes a cabinet made of ten one-block sections. The sections sit in two
 * columns side by side and two rows deep, and the front row is three blocks tall. Every section's
 * position comes from the anchor through height, depth and the column parity section % 2, and
 * getAnchor reverses that mapping from any section. getStateForPlacement checks all ten cells
 * before it returns the anchor state, and setPlacedBy then writes the other nine sections and
 * sends the deferred neighbour updates. updateShape and canSurvive turn a section into air once
 * its support or an expected neighbour stops matching, so the removal spreads through the rig. The
 * block entity, ticking, redstone and disc ejection all belong to section 0.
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * GITADORA DrumMania cabinet: a multiblock rig two blocks wide, built from ten
 * one-block sections. The anchor section ({@code section = 0}) is the only part
 * that owns the cabinet block entity, ticks and emits redstone; the other nine
 * sections are created from the record-free base state.
 */
public final class GitadoraDrummaniaCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * Returned by codec(). simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<GitadoraDrummaniaCabinetBlock> CODEC =
            simpleCodec(GitadoraDrummaniaCabinetBlock::new);

    /**
     * The range of SECTION must stay in step with SECTION_COUNT, which every loop and the SHAPES
     * table use as their bound.
     */
    public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, 9);
    public static final int SECTION_COUNT = 10;

    /**
     * Built once for each section and each horizontal facing, so getShape is a plain array lookup.
     */
    private static final VoxelShape[][] SHAPES = createShapes();

    public GitadoraDrummaniaCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Section 0 is the default, so the state that placement returns is the anchor.
        registerDefaultState(defaultBlockState().setValue(SECTION, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Sections 0–3 are on the ground, sections 4, 5, 8 and 9 are one block up, and sections 6 and
     * 7 are two blocks up.
     */
    public static int height(int section) {
        return section < 4 ? 0 : section >= 6 && section < 8 ? 2 : 1;
    }

    /**
     * Sections 2, 3, 8 and 9 are one block along FACING and the rest are in the anchor's row. For
     * example, section 9 is at height 1, depth 1, in the clockwise column.
     */
    public static int depth(int section) {
        return section == 2 || section == 3 || section >= 8 ? 1 : 0;
    }

    /**
     * Moves one block clockwise of FACING for odd sections, then depth along FACING, then height
     * upward. For example, section 7 ends up one block clockwise and two blocks up.
     */
    public static BlockPos sectionPosition(BlockPos anchor, Direction facing, int section) {
        return anchor
                .relative(facing.getClockWise(), section % 2)
                .relative(facing, depth(section))
                .above(height(section));
    }

    /**
     * The inverse of sectionPosition, using the section and facing stored in the state. The result
     * is only correct if the state's section matches where the block actually is.
     */
    public static BlockPos getAnchor(BlockState state, BlockPos pos) {
        int section = state.getValue(SECTION);
        Direction facing = state.getValue(FACING);
        return pos
                .relative(facing.getClockWise(), -(section % 2))
                .relative(facing, -depth(section))
                .below(height(section));
    }

    /**
     * PART is picked by ordinal from the height, so Part needs at least three constants.
     * HAS_RECORD is cleared because only the anchor shows a record.
     */
    private static BlockState sectionState(BlockState base, int section) {
        return base
                .setValue(SECTION, section)
                .setValue(PART, Part.values()[height(section)])
                .setValue(HAS_RECORD, false);
    }

    @Override
    protected BlockPos basePosition(BlockPos pos, BlockState state) {
        // Every section maps to the anchor, where the block entity lives.
        return getAnchor(state, pos);
    }

    /**
     * True only when the state is this block with the same facing, the given section and the PART
     * that sectionState would assign.
     */
    private boolean matches(BlockState state, Direction facing, int section) {
        return state.is(this)
                && state.getValue(FACING) == facing
                && state.getValue(SECTION) == section
                && state.getValue(PART).ordinal() == height(section);
    }

    private static boolean isAnchor(BlockState state) {
        return state.getValue(SECTION) == 0;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos anchor = context.getClickedPos();
        Player player = context.getPlayer();
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The top row is two blocks above the anchor, so anchor Y + 2 must stay below the build
        // limit.
        if (anchor.getY() < level.getMinBuildHeight() || anchor.getY() + 2 >= level.getMaxBuildHeight()
                || player != null && (!player.isAlive() || player.isSpectator())) {
            return null;
        }

        BlockState base = defaultBlockState().setValue(FACING, facing);
        // Without a player, the obstruction test uses an empty collision context.
        CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        // All ten cells must pass before anything is placed, and one failure cancels the whole
        // placement. Ground sections 0–3 also need a sturdy top face beneath them, and each cell
        // is tested against entities using its own section's shape.
        for (int section = 0; section < SECTION_COUNT; section++) {
            BlockPos target = sectionPosition(anchor, facing, section);
            if (!level.hasChunkAt(target)
                    || !level.getWorldBorder().isWithinBounds(target)
                    || !level.getBlockState(target).canBeReplaced(context)
                    || section < 4
                    && !level.getBlockState(target.below()).isFaceSturdy(level, target.below(), Direction.UP)
                    || player != null && (!level.mayInteract(player, target)
                    || !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand()))
                    || !level.isUnobstructed(sectionState(base, section), target, collision)) {
                return null;
            }
        }
        return base;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        // The placement itself already set section 0, so the loop starts at 1. UPDATE_KNOWN_SHAPE
        // holds back neighbour shape updates until all ten sections exist.
        for (int section = 1; section < SECTION_COUNT; section++) {
            level.setBlock(sectionPosition(pos, facing, section), sectionState(state, section), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        notifySections(level, pos, facing);
        // HAS_RECORD is set on the anchor only when its block entity already holds something at
        // placement.
        if (!(level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet) || cabinet.isEmpty()) {
            return;
        }
        level.setBlock(pos, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS);
    }

    /**
     * Sends the shape updates and neighbour notices for all ten cells that the UPDATE_KNOWN_SHAPE
     * writes skipped.
     */
    private void notifySections(Level level, BlockPos anchor, Direction facing) {
        for (int section = 0; section < SECTION_COUNT; section++) {
            BlockPos target = sectionPosition(anchor, facing, section);
            level.getBlockState(target).updateNeighbourShapes(level, target, Block.UPDATE_ALL);
            level.updateNeighborsAt(target, this);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        int section = state.getValue(SECTION);
        // Ground sections can rest on any block with a sturdy top face.
        if (section < 4) {
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }
        // An upper section must stand on the matching section directly below it: 8 on 2, 9 on 3, 6
        // on 4, 7 on 5, 4 on 0 and 5 on 1.
        int below = section >= 8 ? section - 6 : section >= 6 ? section - 2 : section - 4;
        return matches(level.getBlockState(pos.below()), state.getValue(FACING), below);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // When the support below is lost, this section becomes air, which in turn updates the
        // sections around it.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockPos anchor = getAnchor(state, pos);
        Direction facing = state.getValue(FACING);
        // Only a change at one of the rig's own cells is checked. If that cell no longer holds the
        // expected section, this section is removed too, so breaking one section clears the rig.
        for (int section = 0; section < SECTION_COUNT; section++) {
            if (sectionPosition(anchor, facing, section).equals(neighborPos) && !matches(neighbor, facing, section)) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // For a player with infinite materials on the server, every still-matching section is set
        // to air directly without shape updates, and then the neighbours are notified once.
        if (!level.isClientSide && player.hasInfiniteMaterials()) {
            BlockPos anchor = getAnchor(state, pos);
            Direction facing = state.getValue(FACING);
            for (int section = 0; section < SECTION_COUNT; section++) {
                BlockPos target = sectionPosition(anchor, facing, section);
                if (matches(level.getBlockState(target), facing, section)) {
                    level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            notifySections(level, anchor, facing);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only the anchor owns the block entity; its disc is ejected unless the
        // anchor is replaced by another anchor of this block.
        if (isAnchor(state) && !(next.is(this) && isAnchor(next))) {
            if (level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet) {
                cabinet.ejectDisc();
            }
            level.removeBlockEntity(pos);
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-anchor sections get no block entity, so ticking and both redstone outputs are also
        // limited to the anchor.
        return isAnchor(state) ? super.newBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return isAnchor(state) ? super.getTicker(level, state, type) : null;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return isAnchor(state);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return isAnchor(state);
    }

    /**
     * BLOCK stops pistons from moving any section, because moving one would split the rig.
     */
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        // The disc leaves from the anchor's centre, half a block clockwise (the seam between the
        // columns), 0.4 up and 1.9 blocks along FACING, which is past the depth-1 row. For
        // example, facing north gives an offset of (+0.5, 0.4, -1.9).
        Direction facing = state.getValue(FACING);
        Direction right = facing.getClockWise();
        return Vec3.atCenterOf(pos).add(
                right.getStepX() * 0.5 + facing.getStepX() * 1.9,
                0.4,
                right.getStepZ() * 0.5 + facing.getStepZ() * 1.9);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // get2DDataValue is 0–3 for horizontal facings, which matches the second dimension of
        // SHAPES.
        return SHAPES[state.getValue(SECTION)][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        // A mirror swaps the two columns, so the section's parity is flipped with XOR 1 (6 becomes
        // 7, 2 becomes 3) while the facing is rotated by the mirror.
        return state.rotate(mirror.getRotation(state.getValue(FACING)))
                .setValue(SECTION, state.getValue(SECTION) ^ 1);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Adds SECTION to the properties the parent declares.
        builder.add(SECTION);
    }

    private static VoxelShape[][] createShapes() {
        // Boxes of the whole rig in pixels, in the anchor's frame before rotation. x covers both
        // columns (0–32), y covers three blocks (0–48), and negative z is the depth-1 row.
        double[][] volumes = {
                {0.65, 0.0, -15.3, 31.35, 1.1, 15.5},
                {5.0, 1.1, 5.0, 27.0, 24.0, 15.3},
                {5.0, 23.0, 5.0, 27.0, 38.2, 15.3},
                {4.1, 38.2, 7.3, 27.9, 46.8, 14.7},
                {5.15, 1.4, 2.7, 9.45, 22.2, 8.0},
                {24.6, 27.1, -5.3, 31.2, 29.2, 1.3},
                {25.5, 21.0, -11.0, 30.9, 23.5, -5.7},
                {18.6, 16.1, -13.5, 25.0, 18.3, -7.1},
                {17.4, 21.8, -4.7, 23.6, 25.0, 1.4},
                {8.9, 21.8, -4.7, 15.1, 25.0, 1.4},
                {1.9, 16.5, -12.0, 8.1, 19.0, -5.7},
                {0.8, 26.6, -4.1, 7.4, 30.7, 2.1},
                {2.75, 1.1, -6.3, 3.25, 23.0, -5.7},
                {28.75, 1.1, -6.3, 29.25, 23.0, -5.7},
                {10.0, 1.1, -14.6, 13.2, 4.7, -7.6},
                {18.5, 1.1, -14.6, 21.7, 4.7, -7.6},
        };
        VoxelShape[][] shapes = new VoxelShape[SECTION_COUNT][4];
        for (int section = 0; section < SECTION_COUNT; section++) {
            // Bounds of this section's 16-pixel cell: the column gives x, the height gives y, and
            // the depth-1 row covers z −16 to 0.
            double left = section % 2 * 16;
            double bottom = height(section) * 16;
            double back = -depth(section) * 16;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] volume : volumes) {
                    // Each volume is clipped to the cell, skipped when the overlap is empty, and
                    // shifted to cell-local coordinates before it goes to box with the facing. For
                    // example, in section 3 the base plate {0.65, 0, -15.3, 31.35, 1.1, 15.5}
                    // becomes x 0–15.35, y 0–1.1, z 0.7–16.
                    double x0 = Math.max(left, volume[0]);
                    double y0 = Math.max(bottom, volume[1]);
                    double z0 = Math.max(back, volume[2]);
                    double x1 = Math.min(left + 16, volume[3]);
                    double y1 = Math.min(bottom + 16, volume[4]);
                    double z1 = Math.min(back + 16, volume[5]);
                    if (x0 < x1 && y0 < y1 && z0 < z1) {
                        shape = Shapes.or(shape, CompactMusicCabinetBlock.box(
                                facing, x0 - left, y0 - bottom, z0 - back, x1 - left, y1 - bottom, z1 - back));
                    }
                }
                shapes[section][facing.get2DDataValue()] = shape.optimize();
            }
        }
        return shapes;
    }
}
