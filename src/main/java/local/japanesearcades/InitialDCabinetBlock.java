/*
 * Builds one arcade cabinet from seven block states of a single block, each tagged with a Section
 * that fixes its depth along the facing and its height above a shared anchor. Position maths goes
 * both ways: sectionPosition finds a section from the anchor, and basePosition finds the anchor
 * from any section. Placement checks floor, height, border and free space, writes the base, then
 * silently fills the other six before sending updates. canSurvive and updateShape then turn any
 * section to air once its support or an adjacent sibling stops matching. Only the base section
 * keeps the block entity, ticker and redstone output; the other sections forward or refuse
 * interaction, and the rear row mounts a seat.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class InitialDCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<InitialDCabinetBlock> CODEC = simpleCodec(InitialDCabinetBlock::new);
    /**
     * The section property tells which of the seven parts a state stands for; all other state,
     * such as facing, is shared across the cabinet.
     */
    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);
    /**
     * Shapes are built once per facing and section and then reused; the concurrent map lets
     * lookups on more than one thread share the same cache.
     */
    private final Map<Integer, VoxelShape> shapeCache = new ConcurrentHashMap<>();

    public InitialDCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The plain default state is the base, which is what getStateForPlacement returns for the
        // anchor block.
        registerDefaultState(defaultBlockState().setValue(SECTION, Section.CABINET_BASE));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Example: CONTROLS has depth 1 and height 1, so with facing NORTH and anchor (0, 64, 0) it
     * sits at (0, 65, -1), one block toward north and one up.
     */
    static BlockPos sectionPosition(BlockPos anchor, Direction facing, Section section) {
        return anchor.relative(facing, section.depth).above(section.height);
    }

    @Override
    protected BlockPos basePosition(BlockPos pos, BlockState state) {
        Section section = state.getValue(SECTION);
        // Inverts sectionPosition: from CONTROLS at (0, 65, -1) facing NORTH, one down gives (0,
        // 64, -1), and one step against NORTH gives the anchor (0, 64, 0).
        return pos.below(section.height).relative(state.getValue(FACING), -section.depth);
    }

    /**
     * A state matches only when it is this block with the same facing and the expected section, so
     * another cabinet or a rotated one never counts.
     */
    private boolean matches(BlockState state, Direction facing, Section section) {
        return state.is(this) && state.getValue(FACING) == facing && state.getValue(SECTION) == section;
    }

    /**
     * True only when every one of the seven section positions holds its matching state.
     */
    boolean isComplete(LevelReader level, BlockPos anchor, Direction facing) {
        for (Section section : Section.values()) {
            if (!matches(level.getBlockState(sectionPosition(anchor, facing, section)), facing, section)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos anchor = context.getClickedPos();
        // The cabinet faces back toward the placing player, and the deeper sections extend toward
        // them along that facing.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The top sections sit two blocks above the anchor and must stay below the exclusive build
        // limit; with a limit of 320, an anchor at Y 318 is refused.
        if (anchor.getY() + 2 >= level.getMaxBuildHeight()) {
            return null;
        }
        // Each of the three rows needs a sturdy upward face directly beneath it.
        for (int depth = 0; depth < 3; depth++) {
            BlockPos floor = anchor.relative(facing, depth).below();
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                return null;
            }
        }
        // Every section's target must be inside the world border and replaceable, or the whole
        // placement is refused.
        for (Section section : Section.values()) {
            BlockPos target = sectionPosition(anchor, facing, section);
            if (!level.getWorldBorder().isWithinBounds(target) || !level.getBlockState(target).canBeReplaced(context)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
        ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (Section section : Section.values()) {
            if (section == Section.CABINET_BASE) {
                continue;
            }
            // The parent's Part is chosen by the section's height, so heights 0 to 2 need at least
            // three Part values; the added sections never start with a record.
            level.setBlock(sectionPosition(pos, facing, section),
                state.setValue(SECTION, section)
                    .setValue(PART, NostalgiaCabinetBlock.Part.values()[section.height])
                    .setValue(HAS_RECORD, false),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // If the base's block entity already holds contents when placed, the base state is
        // switched to show a record.
        if (level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet && !cabinet.isEmpty()) {
            level.setBlock(pos, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // After all sections exist, the delayed shape and neighbour updates are sent in one pass.
        notifySections(level, pos, facing);
    }

    /**
     * For each section position, sends the shape updates and neighbour notifications that the
     * silent writes skipped.
     */
    private void notifySections(Level level, BlockPos anchor, Direction facing) {
        for (Section section : Section.values()) {
            BlockPos target = sectionPosition(anchor, facing, section);
            level.getBlockState(target).updateNeighbourShapes(level, target, Block.UPDATE_ALL);
            level.updateNeighborsAt(target, this);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Section section = state.getValue(SECTION);
        // Sections at height 0 (cabinet base, footwell and seat base) stand on the floor and need
        // a sturdy upward face below them.
        if (section.height == 0) {
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }
        // Higher sections instead need the matching section of the same cabinet and facing
        // directly below.
        Section below = switch (section) {
            case CABINET_MARQUEE -> Section.CABINET_CONSOLE;
            case CABINET_CONSOLE -> Section.CABINET_BASE;
            case CONTROLS -> Section.FOOTWELL;
            case SEAT_BACK -> Section.SEAT_BASE;
            default -> Section.CABINET_BASE;
        };
        return matches(level.getBlockState(pos.below()), state.getValue(FACING), below);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
        LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A section whose support below is gone breaks, as does any section
        // whose sibling section has been replaced.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        Direction facing = state.getValue(FACING);
        // The anchor is recomputed from this section, so any section can locate all of its
        // siblings.
        BlockPos anchor = basePosition(pos, state);
        for (Section section : Section.values()) {
            // Only a changed neighbour that sits at a sibling's position and no longer matches it
            // breaks this section; unrelated neighbours are ignored.
            if (sectionPosition(anchor, facing, section).equals(neighborPos)
                && !matches(neighbor, facing, section)) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only in creative and only on the server are all sections cleared directly; in other game
        // modes the method simply falls through to the parent.
        if (!level.isClientSide && player.isCreative()) {
            BlockPos anchor = basePosition(pos, state);
            Direction facing = state.getValue(FACING);
            // The seat is removed first, using the anchor computed before any section is cleared.
            InitialDSeatEntity.removeFor(level, anchor);
            for (Section section : Section.values()) {
                BlockPos target = sectionPosition(anchor, facing, section);
                if (matches(level.getBlockState(target), facing, section)) {
                    // Sections that no longer match are left alone, so a different block standing
                    // at a section position is never erased.
                    level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            notifySections(level, anchor, facing);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Removal of any section removes the seat entity of the whole cabinet.
        if (!level.isClientSide && (!next.is(this) || next.getValue(SECTION) != state.getValue(SECTION))) {
            InitialDSeatEntity.removeFor(level, basePosition(pos, state));
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the base gets a block entity, which is why the ticker and both signal checks below
        // are also limited to the base.
        return state.getValue(SECTION) == Section.CABINET_BASE ? super.newBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
        BlockEntityType<T> type) {
        return state.getValue(SECTION) == Section.CABINET_BASE
            ? super.getTicker(level, state, type)
            : null;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return state.getValue(SECTION) == Section.CABINET_BASE;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return state.getValue(SECTION) == Section.CABINET_BASE;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        // Example: facing NORTH with base centre (0.5, 64.5, 0.5) the disc goes to (0.5, 64.8,
        // -2.4), 0.4 block past the far edge of the seat row, which ends 2.5 from the centre.
        Direction front = state.getValue(FACING);
        // Eject well in front of the base, low in the block.
        return Vec3.atCenterOf(pos).add(front.getStepX() * 2.9, 0.3, front.getStepZ() * 2.9);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
        BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the cabinet row at depth 0 hands item use to the parent; footwell, controls and
        // seat pass it to the default block interaction.
        return state.getValue(SECTION).depth == 0
            ? super.useItemOn(stack, state, level, pos, player, hand, hit)
            : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
        Player player, BlockHitResult hit) {
        if (state.getValue(SECTION).depth == 0) {
            return super.useWithoutItem(state, level, pos, player, hit);
        }
        // In the seat row, an empty main hand without sneaking mounts the player on the server,
        // while both sides report success.
        if (state.getValue(SECTION).depth == 2 && player.getMainHandItem().isEmpty()
            && !player.isShiftKeyDown()) {
            if (!level.isClientSide) {
                InitialDSeatEntity.mount(player, pos);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Rotates a box given in north-facing pixel coordinates (0 to 16) into the facing. For SOUTH,
     * x 0.64 to 15.36 and z 3.60 to 15.10 become x 0.64 to 15.36 and z 0.90 to 12.40; NORTH keeps
     * the coordinates as given.
     */
    private static VoxelShape box(Direction facing, double x0, double y0, double z0,
        double x1, double y1, double z1) {
        return switch (facing) {
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        Section section = state.getValue(SECTION);
        // Seven sections per facing make the key unique; for example EAST (ordinal 5) with
        // SEAT_BACK (ordinal 6) gives 41. This only holds while Section has at most seven
        // constants.
        int key = facing.ordinal() * 7 + section.ordinal();
        return shapeCache.computeIfAbsent(key,
            ignored -> CachedCabinetShape.of(buildShape(facing, section)));
    }

    /**
     * All boxes are in north-facing pixel units and are rotated by box, so each section needs only
     * one description.
     */
    static VoxelShape buildShape(Direction facing, Section section) {
        return switch (section) {
            case CABINET_BASE -> Shapes.or(
                box(facing, 0.64, 0.05, 3.60, 15.36, 15.20, 15.10),
                box(facing, 0.64, 15.20, 2.80, 15.36, 16.00, 14.87)
            );
            // Four 4-pixel bands whose front edge moves back about one pixel per band, from 0.60
            // to 3.70, forming a stepped slope.
            case CABINET_CONSOLE -> Shapes.or(
                box(facing, 0.64, 0.00, 0.60, 15.36, 4.00, 14.87),
                box(facing, 0.64, 4.00, 1.70, 15.36, 8.00, 14.87),
                box(facing, 0.64, 8.00, 2.70, 15.36, 12.00, 14.87),
                box(facing, 0.64, 12.00, 3.70, 15.36, 16.00, 14.87)
            );
            // Base plate, mount and the wide header only, rather than the
            // full model bounds.
            case CABINET_MARQUEE -> Shapes.or(
                box(facing, 0.64, 0.00, 4.10, 15.36, 1.12, 14.87),
                box(facing, 0.82, 1.12, 4.10, 15.18, 2.30, 8.50),
                box(facing, 0.32, 2.15, 5.75, 15.68, 9.00, 8.83)
            );
            // A full-depth floor plate, two narrow side posts from z 12 backward, a central block
            // and a thin top strip.
            case FOOTWELL -> Shapes.or(
                box(facing, 0.67, 0.05, 0.00, 15.33, 1.55, 16.00),
                box(facing, 0.83, 1.55, 12.00, 2.80, 16.00, 16.00),
                box(facing, 13.20, 1.55, 12.00, 15.17, 16.00, 16.00),
                box(facing, 3.40, 1.50, 9.37, 12.60, 5.65, 15.70),
                box(facing, 0.83, 15.76, 8.40, 15.17, 16.00, 16.00)
            );
            case CONTROLS -> Shapes.or(
                box(facing, 0.83, 0.00, 8.40, 15.17, 4.35, 16.00),
                box(facing, 3.70, 0.90, 7.30, 10.50, 7.50, 10.00)
            );
            case SEAT_BASE -> Shapes.or(
                box(facing, 0.67, 0.05, 0.61, 15.33, 1.24, 16.00),
                box(facing, 2.73, 1.32, 3.46, 13.27, 5.53, 12.80),
                box(facing, 3.13, 5.53, 3.88, 12.87, 11.58, 13.43),
                box(facing, 2.10, 10.50, 2.70, 13.90, 16.00, 4.80)
            );
            case SEAT_BACK -> box(facing, 2.10, 0.00, 1.70, 13.90, 12.10, 4.30);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SECTION);
    }

    public enum Section implements StringRepresentable {
        /**
         * Depth counts rows along the facing from the anchor, and height counts blocks above it;
         * values() order drives placement, checks and removal.
         */
        CABINET_BASE(0, 0), CABINET_CONSOLE(0, 1), CABINET_MARQUEE(0, 2),
        FOOTWELL(1, 0), CONTROLS(1, 1), SEAT_BASE(2, 0), SEAT_BACK(2, 1);
        final int depth;
        final int height;

        Section(int depth, int height) {
            this.depth = depth;
            this.height = height;
        }

        @Override
        public String getSerializedName() {
            // The lower-case constant name is the property value, for example "cabinet_marquee".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
