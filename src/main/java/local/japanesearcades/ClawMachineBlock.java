/*
 * Treats one block type as a multi-cell cabinet: every cell stores FACING and a PART index, and
 * part 0 is the anchor that alone holds the block entity and server ticker. Placement checks every
 * cell in getStateForPlacement before anything is written, then setPlacedBy fills the remaining
 * parts and gives the placing server player ownership. Any cell finds its controller through
 * getAnchor and machineAt. canSurvive and updateShape turn a cell to air when its support or a
 * sibling part no longer matches, so breaking one cell spreads to the others, and onRemove of the
 * anchor drops the stored inventory.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClawMachineBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<ClawMachineBlock> CODEC = simpleCodec(ClawMachineBlock::new);
    /**
     * PART_COUNT must equal the number of values PART allows (0 to 17); the game tests loop over
     * cells with it.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 17);
    public static final int PART_COUNT = 18;

    public ClawMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(partProperty(), 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public ClawMachineLayout layout() {
        return ClawMachineLayout.LARGE;
    }

    public IntegerProperty partProperty() {
        return PART;
    }

    /**
     * Precondition: the state's block must be a ClawMachineBlock or subclass, or the cast throws
     * ClassCastException; part below has the same requirement.
     */
    public static ClawMachineLayout layout(BlockState state) {
        return ((ClawMachineBlock) state.getBlock()).layout();
    }

    public static int part(BlockState state) {
        return state.getValue(((ClawMachineBlock) state.getBlock()).partProperty());
    }

    public static BlockPos partPosition(BlockPos anchor, Direction facing, int part) {
        return ClawMachineLayout.LARGE.partPosition(anchor, facing, part);
    }

    public static BlockPos getAnchor(BlockState state, BlockPos pos) {
        // The layout maps a cell back to its part-0 position from the cell's own facing and part
        // index, so any cell yields the same anchor.
        return layout(state).anchor(pos, state.getValue(FACING), part(state));
    }

    // Converts pixel coordinates relative to the anchor cell's front into world coordinates.
    public static Vec3 localToWorld(BlockPos anchor, Direction facing, double x, double y, double z) {
        // Pixels 0 to 16 become offsets of -0.5 to 0.5 around the cell centre; y is only scaled.
        // Example facing NORTH, x=16, z=0: across is EAST and back is SOUTH, so world x = anchor+1
        // and world z = anchor+0.
        double localX = x / 16.0 - 0.5;
        double localZ = z / 16.0 - 0.5;
        Direction across = facing.getClockWise();
        Direction back = facing.getOpposite();
        return new Vec3(
                anchor.getX() + 0.5 + across.getStepX() * localX + back.getStepX() * localZ,
                anchor.getY() + y / 16.0,
                anchor.getZ() + 0.5 + across.getStepZ() * localX + back.getStepZ() * localZ);
    }

    @Nullable
    public static ClawMachineBlockEntity machineAt(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ClawMachineBlock)) {
            return null;
        }

        BlockPos anchor = getAnchor(state, pos);
        BlockState base = level.getBlockState(anchor);
        // A stale or half-removed cell, or one whose anchor position now holds another machine or
        // a different facing, yields null instead of an unrelated block entity.
        if (!base.is(state.getBlock()) || part(base) != 0 || base.getValue(FACING) != state.getValue(FACING)) {
            return null;
        }

        return level.getBlockEntity(anchor) instanceof ClawMachineBlockEntity machine ? machine : null;
    }

    private boolean matches(BlockState state, Direction facing, int part) {
        return state.is(this)
                && state.getValue(FACING) == facing
                && part(state) == part;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos anchor = context.getClickedPos();
        // The cabinet faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Player player = context.getPlayer();

        // The top row sits height()-1 blocks above the anchor and must stay under the build limit;
        // dead or spectating players cannot place.
        if (anchor.getY() < level.getMinBuildHeight()
                || anchor.getY() + layout().height() - 1 >= level.getMaxBuildHeight()
                || player != null && (!player.isAlive() || player.isSpectator())) {
            return null;
        }

        // Every part is checked before any block is set, so returning null rejects the whole
        // footprint and the item is not used up.
        for (int part = 0; part < layout().partCount(); part++) {
            BlockPos target = layout().partPosition(anchor, facing, part);
            if (!level.hasChunkAt(target)
                    || !level.getWorldBorder().isWithinBounds(target)
                    || player != null && (!level.mayInteract(player, target)
                    || !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand()))
                    || !level.getBlockState(target).canBeReplaced(context)) {
                return null;
            }
            // Cells with an index below floorPartCount stand on the ground and need a sturdy top
            // face beneath them.
            if (part < layout().floorPartCount()
                    && !level.getBlockState(target.below()).isFaceSturdy(level, target.below(), Direction.UP)) {
                return null;
            }

            BlockState partState = defaultBlockState().setValue(FACING, facing).setValue(partProperty(), part);
            // Rejects placement where an entity would collide with that part's shape.
            if (!level.isUnobstructed(partState, target, player == null ? CollisionContext.empty() : CollisionContext.of(context.getPlayer()))) {
                return null;
            }
        }

        // Only the anchor state (part 0) is returned; setPlacedBy writes the other cells.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        // The anchor is already in place, so filling starts at part 1; these flags skip neighbour
        // shape updates, so updateShape cannot see a sibling that is not written yet and turn a
        // cell to air partway through. notifyParts sends the updates once every cell exists.
        for (int part = 1; part < layout().partCount(); part++) {
            level.setBlock(layout().partPosition(pos, facing, part), state.setValue(partProperty(), part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        notifyParts(level, pos, facing);

        // Only a server-side player becomes owner and gets the access menu at once.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof ClawMachineBlockEntity machine) {
            machine.assignOwner(player);
            ClawMachineAccessMenu.open(player, machine, true);
        }
    }

    private void notifyParts(Level level, BlockPos anchor, Direction facing) {
        for (int part = 0; part < layout().partCount(); part++) {
            BlockPos target = layout().partPosition(anchor, facing, part);
            level.getBlockState(target).updateNeighbourShapes(level, target, Block.UPDATE_ALL);
            level.updateNeighborsAt(target, this);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        int part = part(state);
        // A cell above the floor row must rest on the same machine's part floorPartCount lower.
        // With six floor parts, for example, part 8 needs part 2 below it.
        return part < layout().floorPartCount()
                ? level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                : matches(level.getBlockState(pos.below()), state.getValue(FACING), part - layout().floorPartCount());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below re-runs the support check; other directions fall through to the
        // sibling check.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }

        BlockPos anchor = getAnchor(state, pos);
        Direction facing = state.getValue(FACING);
        // If the changed neighbour is one of this machine's part positions and no longer holds the
        // matching part, this cell becomes air, which then updates its own neighbours and spreads
        // the removal.
        for (int part = 0; part < layout().partCount(); part++) {
            if (layout().partPosition(anchor, facing, part).equals(neighborPos) && !matches(neighbor, facing, part)) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode every cell that still matches is cleared directly, and other blocks at
        // those positions are left alone. Anchor removal still runs onRemove, so stock drops while
        // no cabinet item does.
        if (!level.isClientSide && player.isCreative()) {
            BlockPos anchor = getAnchor(state, pos);
            Direction facing = state.getValue(FACING);
            for (int part = 0; part < layout().partCount(); part++) {
                BlockPos target = layout().partPosition(anchor, facing, part);
                if (matches(level.getBlockState(target), facing, part)) {
                    level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            notifyParts(level, anchor, facing);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    public static void openOperator(ServerPlayer player, ClawMachineBlockEntity machine) {
        // Owners and creative players get the operator menu; everyone else gets the access menu.
        if (machine.isOwnerOrCreative(player)) {
            ClawMachineMenu.openOperator(player, machine, false);
        } else {
            ClawMachineAccessMenu.open(player, machine, false);
        }
    }

    private void interact(Level level, BlockPos pos, Player player) {
        ClawMachineBlockEntity machine = machineAt(level, pos);
        // On the client, or when the cell no longer resolves to a machine, nothing opens, yet the
        // callers still report success.
        if (player instanceof ServerPlayer serverPlayer && machine != null) {
            if (player.isShiftKeyDown()) {
                openOperator(serverPlayer, machine);
            } else {
                ClawMachineMenu.openPlay(serverPlayer, machine);
            }
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // Only the main hand interacts. Sneaking with an item skips the block so the item can be
        // used; sneaking empty-handed opens the operator path.
        if (hand == InteractionHand.MAIN_HAND && (!player.isShiftKeyDown() || stack.isEmpty())) {
            interact(level, pos, player);
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        interact(level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Cleanup runs when the block is replaced by another block, or when the anchor turns into
        // a non-anchor part of this block. A same-part state change such as rotation keeps the
        // entity and its inventory.
        if (!state.is(replacement.getBlock()) || part(state) == 0 && part(replacement) != 0) {
            if (level.getBlockEntity(pos) instanceof ClawMachineBlockEntity machine) {
                machine.dropInventory();
            }
            super.onRemove(state, level, pos, replacement, moving);
            level.removeBlockEntity(pos);
        }
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor owns a block entity, so each cabinet has one inventory.
        return part(state) == 0 ? new ClawMachineBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server, only at the anchor, and only for the registered claw machine
        // entity type.
        return !level.isClientSide && part(state) == 0 && type == JapaneseArcades.CLAW_MACHINE_ENTITY.get()
                ? (world, pos, current, entity) -> ClawMachineBlockEntity.serverTick(world, pos, current, (ClawMachineBlockEntity) entity)
                : null;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move any cell, because moving one alone would break the part arrangement
        // the other checks depend on.
        return PushReaction.BLOCK;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Facing is turned by the mirror's rotation, and the part index is remapped through the
        // layout so each cell keeps its place in the mirrored arrangement.
        return mirror == Mirror.NONE ? state : state.rotate(mirror.getRotation(state.getValue(FACING))).setValue(partProperty(), layout().mirroredPart(part(state)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, partProperty());
    }
}
