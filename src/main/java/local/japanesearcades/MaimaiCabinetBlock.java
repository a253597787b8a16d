/*
 * Defines a cabinet block that spans two side-by-side columns, each three sections tall, on top of
 * NostalgiaCabinetBlock. Placement checks all six cells, and then setPlacedBy fills the five cells
 * other than the anchor with states that share its facing. sectionPosition and basePosition
 * convert between the anchor and any section using the SIDE and PART ordinals. canSurvive and
 * updateShape turn a section into air when the section below, above or beside it no longer
 * matches, so breaking one part spreads through the whole structure. Only the primary base state
 * gets a block entity, a ticker and redstone output, and outline shapes are memoized per state.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two-wide, three-tall music cabinet. Only the primary base section carries the
 * block entity; the other sections are plain parts of the structure.
 */
public final class MaimaiCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<MaimaiCabinetBlock> CODEC = simpleCodec(MaimaiCabinetBlock::new);
    /**
     * Gives the column a section belongs to: PRIMARY is the anchor's column and SECONDARY is one
     * block clockwise of the facing.
     */
    public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);
    /**
     * Maps an int built from facing, side and part to that state's shape, so each shape is built
     * at most once.
     */
    private final Map<Integer, VoxelShape> shapeCache = new ConcurrentHashMap<>();

    public MaimaiCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SIDE defaults to PRIMARY, so the state returned by getStateForPlacement is the anchor.
        registerDefaultState(defaultBlockState().setValue(SIDE, Side.PRIMARY));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Steps clockwise from the facing by the side ordinal (0 or 1), then up by the part ordinal.
     * For example, facing NORTH puts SECONDARY one block east of the anchor.
     */
    static BlockPos sectionPosition(BlockPos anchor, Direction facing, Side side, Part part) {
        return anchor.relative(facing.getClockWise(), side.ordinal()).above(part.ordinal());
    }

    /**
     * Comparing facing and side as well as the block keeps an adjacent cabinet of the same type
     * from counting as part of this one.
     */
    private boolean matchesSection(BlockState state, Direction facing, Side side, Part part) {
        return state.is(this)
                && state.getValue(FACING) == facing
                && state.getValue(SIDE) == side
                && state.getValue(PART) == part;
    }

    /**
     * Inverse of sectionPosition: drops down by the part ordinal and steps counter-clockwise by
     * the side ordinal. For example, a SECONDARY section facing NORTH at x=5 maps back to an
     * anchor at x=4.
     */
    @Override
    protected BlockPos basePosition(BlockPos pos, BlockState state) {
        return pos
                .below(state.getValue(PART).ordinal())
                .relative(state.getValue(FACING).getClockWise(), -state.getValue(SIDE).ordinal());
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos anchor = context.getClickedPos();
        Level level = context.getLevel();
        // The front faces the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The +2 reaches the top row of the three, so the cabinet must fit entirely below the
        // build limit.
        if (anchor.getY() + 2 >= level.getMaxBuildHeight()) {
            return null;
        }
        // Every column needs a sturdy top face under its base, and all six cells must be
        // replaceable and inside the world border; any failure returns null, which cancels
        // placement.
        for (Side side : Side.values()) {
            BlockPos base = sectionPosition(anchor, facing, side, Part.BASE);
            if (!level.getBlockState(base.below()).isFaceSturdy(level, base.below(), Direction.UP)) {
                return null;
            }
            for (Part part : Part.values()) {
                BlockPos target = sectionPosition(anchor, facing, side, part);
                if (!level.getWorldBorder().isWithinBounds(target)
                        || !level.getBlockState(target).canBeReplaced(context)) {
                    return null;
                }
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(
            Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (Side side : Side.values()) {
            for (Part part : Part.values()) {
                if (side == Side.PRIMARY && part == Part.BASE) {
                    continue;
                }
                // Side cells always start with HAS_RECORD false.
                level.setBlock(
                        sectionPosition(pos, facing, side, part),
                        state.setValue(SIDE, side).setValue(PART, part).setValue(HAS_RECORD, false),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // Only the anchor reports a held record; it is switched to true when its block entity
        // already has content.
        if (level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet && !cabinet.isEmpty()) {
            level.setBlock(pos, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // The setBlock calls above skip neighbour updates, so neighbours are notified once here,
        // after all six cells exist.
        notifySectionNeighbors(level, pos, facing);
    }

    private void notifySectionNeighbors(Level level, BlockPos anchor, Direction facing) {
        for (Side side : Side.values()) {
            for (Part part : Part.values()) {
                BlockPos target = sectionPosition(anchor, facing, side, part);
                // For each cell, this refreshes the shapes of the adjacent blocks and then sends
                // neighbour-changed updates. After a creative break the cells are already air at
                // this point.
                level.getBlockState(target).updateNeighbourShapes(level, target, Block.UPDATE_ALL);
                level.updateNeighborsAt(target, this);
            }
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Part part = state.getValue(PART);
        // A base must stand on a sturdy face. An upper part needs the matching section of the same
        // column directly below it, so it fails as soon as the part underneath is gone.
        return part == Part.BASE
                ? level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                : matchesSection(
                        level.getBlockState(pos.below()),
                        state.getValue(FACING),
                        state.getValue(SIDE),
                        part.below());
    }

    @Override
    protected BlockState updateShape(
            BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        Direction facing = state.getValue(FACING);
        Side side = state.getValue(SIDE);
        Part part = state.getValue(PART);
        // This is the direction toward the other column: clockwise from the primary column,
        // counter-clockwise from the secondary.
        Direction partner = side == Side.PRIMARY ? facing.getClockWise() : facing.getCounterClockWise();
        // When the cell at the same height in the other column stops matching, this cell becomes
        // air, which then triggers the same check in its own neighbours.
        if (direction == partner && !matchesSection(neighbor, facing, side.other(), part)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // The marquee has nothing above it, so only lower parts check upward.
        if (direction == Direction.UP
                && part != Part.MARQUEE
                && !matchesSection(neighbor, facing, side, part.above())) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server in creative mode, every matching cell is cleared directly from the anchor.
        // The matchesSection test leaves unrelated blocks at those positions untouched.
        if (!level.isClientSide() && player.isCreative()) {
            BlockPos anchor = basePosition(pos, state);
            Direction facing = state.getValue(FACING);
            for (Side side : Side.values()) {
                for (Part part : Part.values()) {
                    BlockPos target = sectionPosition(anchor, facing, side, part);
                    if (matchesSection(level.getBlockState(target), facing, side, part)) {
                        // These flags send the update to clients without triggering neighbour updates;
                        // the neighbours are notified once afterward.
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
            notifySectionNeighbors(level, anchor, facing);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    private boolean isAnchor(BlockState state) {
        return state.getValue(PART) == Part.BASE && state.getValue(SIDE) == Side.PRIMARY;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor gets a block entity, and every other section returns null.
        return isAnchor(state) ? super.newBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        return isAnchor(state) ? super.getTicker(level, state, type) : null;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        // Redstone output comes only from the anchor, so the other five cells never emit a signal.
        return isAnchor(state);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return isAnchor(state);
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        Direction front = state.getValue(FACING);
        Direction across = front.getClockWise();
        // Starts from the block centre and moves half a block toward the clockwise column, one
        // block forward and 0.35 up. Facing NORTH, this gives an offset of (0.5, 0.35, -1), which
        // is the seam between the columns when pos is the anchor.
        return Vec3.atCenterOf(pos).add(
                across.getStepX() * 0.5 + front.getStepX(),
                0.35,
                across.getStepZ() * 0.5 + front.getStepZ());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        boolean primary = state.getValue(SIDE) == Side.PRIMARY;
        Part part = state.getValue(PART);
        // Each facing takes 6 slots: 3 parts for primary and 3 more for secondary. For example,
        // NORTH (ordinal 2) on the secondary side gives keys 15 to 17, so no two states collide.
        int key = facing.ordinal() * 6 + (primary ? 0 : Part.values().length) + part.ordinal();
        return shapeCache.computeIfAbsent(key, ignored -> CachedCabinetShape.of(buildShape(facing, primary, part)));
    }

    static VoxelShape buildShape(Direction facing, boolean primary, Part part) {
        // Units are pixels, where 16 is one block. Depth is how far the outer side reaches past
        // the block, and front is where the body starts on the facing side.
        double depth = switch (part) {
            case BASE -> 3.2;
            case CONSOLE -> 2.6;
            case MARQUEE -> 3.7;
        };
        double front = switch (part) {
            case BASE -> -1.0;
            case CONSOLE -> -1.15;
            case MARQUEE -> -1.4;
        };
        // The body overhangs the outer edge of each side by the part's depth; the two halves meet
        // at the seam.
        VoxelShape body = rotatedBox(
                facing,
                primary ? -depth : 0.0,
                front,
                primary ? 16.0 : 16.0 + depth,
                15.6);
        // Only the base section gets the floor plate.
        if (part != Part.BASE) {
            return body;
        }
        // The primary plate extends 3.3 past its outer edge and the secondary plate 3.3 past 16,
        // which mirrors the body overhang.
        double x0 = primary ? -3.3 : 0.0;
        double x1 = primary ? 16.0 : 19.3;
        // The plate is 0.35 thick and reaches 13.1 out in front. Each case rotates the same x
        // range, and SOUTH and WEST mirror it as 16 minus the value. The default case covers
        // NORTH, where the front is negative z.
        VoxelShape floor = switch (facing) {
            case EAST -> Block.box(16.0, 0.0, x0, 29.1, 0.35, x1);
            case SOUTH -> Block.box(16.0 - x1, 0.0, 16.0, 16.0 - x0, 0.35, 29.1);
            case WEST -> Block.box(-13.1, 0.0, 16.0 - x1, 0.0, 0.35, 16.0 - x0);
            default -> Block.box(x0, 0.0, -13.1, x1, 0.35, 0.0);
        };
        return Shapes.or(body, floor);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Adds SIDE to the properties the superclass registers, so every section state carries its
        // column.
        builder.add(SIDE);
    }

    public enum Side implements StringRepresentable {
        PRIMARY,
        SECONDARY;

        Side other() {
            return this == PRIMARY ? SECONDARY : PRIMARY;
        }

        @Override
        public String getSerializedName() {
            // Lower-case names are the values written into block state data.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
