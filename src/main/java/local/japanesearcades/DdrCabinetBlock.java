/*
 * Builds a cabinet from twelve states of one block: each of two sides holds six sections, placed
 * relative to a primary cabinet-base anchor by sectionPosition and traced back to it by
 * basePosition. Placement checks height, floor, world border and free space, then setPlacedBy
 * fills the other eleven positions without neighbour updates and notifySections sends all updates
 * in one pass. updateShape and canSurvive turn a section to air when its support or an expected
 * sibling no longer matches, so losing one section spreads through the rest. Only the anchor has
 * the block entity, ticker and redstone output, and outlines are built once per facing, side and
 * section, then cached.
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

public final class DdrCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<DdrCabinetBlock> CODEC = simpleCodec(DdrCabinetBlock::new);
    /**
     * Which of the two side-by-side columns a state belongs to; its ordinal is the sideways offset
     * from the anchor.
     */
    public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);
    /**
     * Which of the six positions within a side a state fills; the Section enum's depth and height
     * give its offset.
     */
    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);
    /**
     * Equals the 2.4-pixel top of the stage floor in buildShape, expressed in blocks (2.4 / 16).
     */
    static final double STAGE_HEIGHT = 0.15D;
    /**
     * Keyed by facing, side and section, so at most 72 entries per block instance; the concurrent
     * map lets computeIfAbsent run from any caller thread.
     */
    private final Map<Integer, VoxelShape> shapeCache = new ConcurrentHashMap<>();

    public DdrCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the anchor, so getStateForPlacement only has to set FACING;
        // setPlacedBy gives every other position its own SIDE and SECTION.
        registerDefaultState(this.defaultBlockState().setValue(SIDE, Side.PRIMARY).setValue(SECTION, Section.CABINET_BASE));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Moves clockwise of facing by the side ordinal, forward by depth, then up by height; for
     * example, facing NORTH with SECONDARY and RAIL gives anchor plus one block east, two north
     * and one up.
     */
    static BlockPos sectionPosition(BlockPos anchor, Direction facing, Side side, Section section) {
        return anchor.relative(facing.getClockWise(), side.ordinal()).relative(facing, section.depth).above(section.height);
    }

    /**
     * A neighbour only counts as a sibling if it is this block with the same facing and the exact
     * side and section expected at that spot.
     */
    private boolean matches(BlockState state, Direction facing, Side side, Section section) {
        return state.is(this) && state.getValue(FACING) == facing
            && state.getValue(SIDE) == side && state.getValue(SECTION) == section;
    }

    @Override
    protected BlockPos basePosition(BlockPos pos, BlockState state) {
        Section section = state.getValue(SECTION);
        Direction facing = state.getValue(FACING);
        // Reverses sectionPosition step by step, so any section finds the same anchor; a SECONDARY
        // RAIL moves one down, two back against facing and one counter-clockwise.
        return pos.below(section.height).relative(facing, -section.depth)
            .relative(facing.getClockWise(), -state.getValue(SIDE).ordinal());
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos anchor = context.getClickedPos();
        Level level = context.getLevel();
        // The front faces the placer, so the stage rows at depth 1 and 2 extend toward them.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The marquee sits two blocks above the anchor, so the anchor Y plus 2 must be below the
        // build limit.
        if (anchor.getY() + 2 >= level.getMaxBuildHeight()) {
            return null;
        }
        // All twelve positions must pass before anything is placed; failing any check returns null
        // and cancels placement.
        for (Side side : Side.values()) {
            for (int depth = 0; depth < 3; depth++) {
                // Only the three ground-level depths of each side need a sturdy floor; the raised
                // sections rest on sections below, as canSurvive requires.
                BlockPos floor = anchor.relative(facing.getClockWise(), side.ordinal())
                    .relative(facing, depth).below();
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                    return null;
                }
            }
            for (Section section : Section.values()) {
                BlockPos target = sectionPosition(anchor, facing, side, section);
                if (!level.getWorldBorder().isWithinBounds(target)
                    || !level.getBlockState(target).canBeReplaced(context)) {
                    return null;
                }
            }
        }
        // SIDE and SECTION stay at their defaults, so the placed state is the anchor.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (Side side : Side.values()) {
            for (Section section : Section.values()) {
                // The anchor itself was already placed by the normal placement call.
                if (side == Side.PRIMARY && section == Section.CABINET_BASE) {
                    continue;
                }
                // PART follows the vertical layer, so Part must have at least three values. The
                // sections are placed without neighbour updates; notifySections sends those
                // updates once all sections exist.
                level.setBlock(sectionPosition(pos, facing, side, section), state
                    .setValue(SIDE, side).setValue(SECTION, section)
                    .setValue(PART, Part.values()[section.height]).setValue(HAS_RECORD, false), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // Only the anchor has a block entity, so only it can get HAS_RECORD true; every other
        // section was set to false above.
        if (level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet && !cabinet.isEmpty()) {
            level.setBlock(pos, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        notifySections(level, pos, facing);
    }

    /**
     * Flag 3 on updateNeighbourShapes combines neighbour and client updates, the updates the
     * silent setBlock calls left out.
     */
    private void notifySections(Level level, BlockPos anchor, Direction facing) {
        for (Side side : Side.values()) {
            for (Section section : Section.values()) {
                BlockPos target = sectionPosition(anchor, facing, side, section);
                level.getBlockState(target).updateNeighbourShapes(level, target, 3);
                level.updateNeighborsAt(target, this);
            }
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Section section = state.getValue(SECTION);
        // Ground-level sections (height 0) need a sturdy top face under them, like the placement
        // check.
        if (section.height == 0) {
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }
        // Raised sections need their exact supporting sibling below: RAIL needs STAGE_FRONT,
        // CABINET_MARQUEE needs CABINET_CONSOLE and CABINET_CONSOLE needs CABINET_BASE.
        Section below = section == Section.RAIL ? Section.STAGE_FRONT
            : section == Section.CABINET_MARQUEE ? Section.CABINET_CONSOLE : Section.CABINET_BASE;
        return matches(level.getBlockState(pos.below()), state.getValue(FACING),
            state.getValue(SIDE), below);
    }

    @Override
    protected BlockState updateShape(
        BlockState state,
        Direction direction,
        BlockState neighbor,
        LevelAccessor level,
        BlockPos pos,
        BlockPos neighborPos
    ) {
        // Support is checked only when the block below changes.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        Direction facing = state.getValue(FACING);
        // Whatever section this is, the anchor found here yields all twelve expected positions for
        // comparison with the changed neighbour.
        BlockPos anchor = basePosition(pos, state);
        for (Side side : Side.values()) {
            for (Section section : Section.values()) {
                // A change at a position outside the structure is ignored; a wrong block at an
                // expected position makes this section air, and the chain of updates then removes
                // the rest.
                if (sectionPosition(anchor, facing, side, section).equals(neighborPos)
                    && !matches(neighbor, facing, side, section)) {
                    return Blocks.AIR.defaultBlockState();
                }
            }
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode no drop is produced, so all sections are cleared directly without neighbour updates
        // and then notified once.
        if (!level.isClientSide && player.isCreative()) {
            // Any broken section leads back to the same anchor, so the whole structure is cleared
            // from any section.
            BlockPos anchor = basePosition(pos, state);
            Direction facing = state.getValue(FACING);
            for (Side side : Side.values()) {
                for (Section section : Section.values()) {
                    BlockPos target = sectionPosition(anchor, facing, side, section);
                    // Only blocks that still match are removed, so a foreign block at an expected
                    // position stays.
                    if (matches(level.getBlockState(target), facing, side, section)) {
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
            notifySections(level, anchor, facing);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * The anchor is the PRIMARY CABINET_BASE state, the single section that carries data and emits
     * signals.
     */
    private boolean isAnchor(BlockState state) {
        return state.getValue(SECTION) == Section.CABINET_BASE && state.getValue(SIDE) == Side.PRIMARY;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-anchor sections get no block entity, so an item in the cabinet exists only at the
        // anchor.
        return isAnchor(state) ? super.newBlockEntity(pos, state) : null;
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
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

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        // From the block centre the disc moves half a block across toward the SECONDARY side and
        // 1.1 blocks forward; for the anchor this is the seam between both sides, over the stage
        // rear row.
        Direction front = state.getValue(FACING);
        Direction across = front.getClockWise();
        return Vec3.atCenterOf(pos).add(
            across.getStepX() * 0.5D + front.getStepX() * 1.1D,
            0.35D,
            across.getStepZ() * 0.5D + front.getStepZ() * 1.1D
        );
    }

    private static VoxelShape box(Direction facing, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Coordinates are given for a NORTH-facing block and rotated about the block centre; SOUTH
        // turns 180 degrees, WEST maps x to z and z to 16 minus x, EAST maps x to 16 minus z and z
        // to x; UP and DOWN fall to the unrotated default.
        return switch (facing) {
            case SOUTH -> Block.box(16D - x1, y0, 16D - z1, 16D - x0, y1, 16D - z0);
            case WEST -> Block.box(z0, y0, 16D - x1, z1, y1, 16D - x0);
            case EAST -> Block.box(16D - z1, y0, x0, 16D - z0, y1, x1);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    private static VoxelShape cabinetBox(
        Direction facing,
        boolean primary,
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1
    ) {
        // x is given across both sides (0 to 32) and shrunk by 0.78 toward the seam at 16; for
        // example x0 -0.6 becomes 3.052 and x1 32.6 becomes 28.948.
        double scale = 0.78D;
        x0 = 16D + scale * (x0 - 16D);
        x1 = 16D + scale * (x1 - 16D);
        // Each side keeps only its half of the scaled span; continuing the example, PRIMARY gets
        // 3.052 to 16 and SECONDARY gets 16 to 28.948, shifted by 16 to 0 to 12.948.
        double offset = primary ? 0D : 16D;
        return box(
            facing,
            Math.max(x0, primary ? x0 : 16D) - offset,
            y0,
            z0,
            Math.min(x1, primary ? 16D : x1) - offset,
            y1,
            z1
        );
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        boolean primary = state.getValue(SIDE) == Side.PRIMARY;
        Section section = state.getValue(SECTION);
        // Twelve slots per facing, six per side, so keys never collide; NORTH (ordinal 2),
        // SECONDARY, RAIL (ordinal 5) gives 24 + 6 + 5 = 35.
        int key = facing.ordinal() * 12 + (primary ? 0 : 6) + section.ordinal();
        return shapeCache.computeIfAbsent(key, ignored ->
            CachedCabinetShape.of(buildShape(facing, primary, section)));
    }

    /**
     * Shapes are described for NORTH facing, where low z is the front edge toward the player and
     * SECONDARY lies at higher x.
     */
    static VoxelShape buildShape(Direction facing, boolean primary, Section section) {
        // The stage rows reach 3.1 pixels past the outer edge of each side, beyond the cabinet
        // width.
        double x0 = primary ? -3.1D : 0D;
        double x1 = primary ? 16D : 19.1D;
        if (section == Section.CABINET_BASE) {
            return Shapes.or(
                cabinetBox(facing, primary, -0.6D, 0D, -0.3D, 32.6D, 16D, 15.5D),
                cabinetBox(facing, primary, 15.7D, 1.25D, -3.35D, 16.3D, 2.55D, 0.1D)
            );
        }
        if (section == Section.CABINET_CONSOLE) {
            return Shapes.or(
                cabinetBox(facing, primary, -0.7D, 0D, -0.4D, 32.7D, 1.8D, 15.5D),
                cabinetBox(facing, primary, 4.4D, 1.8D, -0.4D, 27.6D, 16D, 13.8D)
            );
        }
        if (section == Section.CABINET_MARQUEE) {
            double supportX = primary ? 8.2D : 22.5D;
            return Shapes.or(
                cabinetBox(facing, primary, 4.4D, 0D, 2.6D, 27.6D, 1.8D, 12D),
                cabinetBox(facing, primary, supportX, 0D, 7.1D, supportX + 1.3D, 3.1D, 8.9D),
                cabinetBox(facing, primary, 4.6D, 2.1D, 5.85D, 27.4D, 16D, 9.9D),
                cabinetBox(facing, primary, -0.5D, 4D, 5.85D, 32.5D, 14D, 10.7D)
            );
        }
        // RAIL has no floor of its own; STAGE_FRONT leaves 1.85 pixels at its front edge, where
        // the ramp is built, and STAGE_REAR stops 3 pixels short of the cabinet.
        VoxelShape floor = section == Section.RAIL ? Shapes.empty()
            : box(facing, x0, 0D, section == Section.STAGE_FRONT ? 1.85D : 0D, x1, 2.4D,
                section == Section.STAGE_REAR ? 13D : 16D);
        if (section == Section.STAGE_REAR) {
            return floor;
        }
        // The centre is shifted toward the seam, so posts at centre plus or minus 5.8 land at 1.3
        // and 12.9 on PRIMARY and 3.1 and 14.7 on SECONDARY.
        double center = primary ? 7.1D : 8.9D;
        double postA = center - 5.8D;
        double postB = center + 5.8D;
        // STAGE_FRONT posts rise from the floor top to 16 and continue in the RAIL section above
        // from 0 to 2.5.
        double bottom = section == Section.RAIL ? 0D : 2.4D;
        double top = section == Section.RAIL ? 2.5D : 16D;
        VoxelShape posts = Shapes.or(
            box(facing, postA - 0.4D, bottom, 4.1D, postA + 0.4D, top, 4.9D),
            box(facing, postB - 0.4D, bottom, 4.1D, postB + 0.4D, top, 4.9D)
        );
        if (section == Section.RAIL) {
            // The bar spans centre plus or minus 4.2 at height 3.7 to 4.5, between the two
            // shoulders.
            VoxelShape grip = Shapes.or(posts,
                box(facing, center - 4.2D, 3.7D, 4.1D, center + 4.2D, 4.5D, 4.9D));
            // Rounded shoulders of the rail, approximated by four boxes per quarter arc
            for (int shoulder : new int[]{-1, 1}) {
                for (int step = 0; step < 4; step++) {
                    // Each quarter arc has radius 1.6 around (centre plus or minus 4.2, 2.5): at
                    // angle 0 it meets the post top at centre plus or minus 5.8, height 2.5, and
                    // at pi/2 it meets the bar end at height 4.1; the 0.4 padding gives each box
                    // the 0.8 thickness of the posts.
                    double a = step * Math.PI / 8D;
                    double b = (step + 1) * Math.PI / 8D;
                    double xa = center + shoulder * (4.2D + 1.6D * Math.cos(a));
                    double xb = center + shoulder * (4.2D + 1.6D * Math.cos(b));
                    grip = Shapes.or(grip, box(facing, Math.min(xa, xb) - 0.4D,
                        2.5D + 1.6D * Math.sin(a) - 0.4D, 4.1D, Math.max(xa, xb) + 0.4D,
                        2.5D + 1.6D * Math.sin(b) + 0.4D, 4.9D));
                }
            }
            return grip;
        }

        // Square collars 1.46 wide sit around each post base on the floor, up to 2.82.
        VoxelShape stage = Shapes.or(floor, posts,
            box(facing, postA - 0.73D, 2.4D, 3.77D, postA + 0.73D, 2.82D, 5.23D),
            box(facing, postB - 0.73D, 2.4D, 3.77D, postB + 0.73D, 2.82D, 5.23D));
        // The ramp sits at the outer corner of each side, partly beyond the block like the floor
        // overhang.
        double rampX0 = primary ? -1.36D : 13.17D;
        double rampX1 = primary ? 2.83D : 17.36D;
        // Stepped ramp up to the stage floor
        for (int step = 0; step < 4; step++) {
            // Four 0.575-deep steps rise linearly to 0.28 + 2.085 = 2.365 at z 2.3, just under the
            // 2.4 floor; the first step tops out at about 0.80.
            double z0 = step * 2.3D / 4D;
            double z1 = (step + 1) * 2.3D / 4D;
            stage = Shapes.or(stage, box(facing, rampX0, 0D, z0, rampX1, 0.28D + 2.085D * z1 / 2.3D, z1));
        }
        return stage;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // SIDE and SECTION extend the parent's properties, so every parent property takes part in
        // each state here.
        builder.add(SIDE, SECTION);
    }

    /**
     * The order matters: PRIMARY's ordinal 0 is the anchor column and SECONDARY's ordinal 1 is one
     * block clockwise of facing.
     */
    public enum Side implements StringRepresentable {
        PRIMARY,
        SECONDARY;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Declaration order feeds the shape cache key, and each height above 0 indexes into Part in
     * setPlacedBy.
     */
    public enum Section implements StringRepresentable {
        CABINET_BASE(0, 0),
        CABINET_CONSOLE(0, 1),
        CABINET_MARQUEE(0, 2),
        STAGE_REAR(1, 0),
        STAGE_FRONT(2, 0),
        RAIL(2, 1);

        final int depth;
        final int height;

        Section(int depth, int height) {
            this.depth = depth;
            this.height = height;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
