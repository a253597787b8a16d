/*
 * Implements a three-block-tall jukebox cabinet whose stacked sections BASE, CONSOLE and MARQUEE
 * are one block told apart by the PART property and kept aligned by a shared FACING. Only the base
 * holds a NostalgiaJukeboxBlockEntity. The upper sections reach it by stepping down by their
 * part's ordinal, so disc insertion, ejection and redstone output all act on the base from any
 * section. Placement reserves the two spaces above and setPlacedBy fills them. After that,
 * updateShape turns a section into air once its matching neighbour below or above is gone, so
 * removing one section collapses the whole stack.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.stats.Stats;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NostalgiaCabinetBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<NostalgiaCabinetBlock> CODEC =
        simpleCodec(NostalgiaCabinetBlock::new);

    /**
     * The ordinal of each part is also its height above the base (BASE 0, CONSOLE 1, MARQUEE 2).
     * basePosition, playerWillDestroy and the placement checks depend on this, so the enum order
     * must not change.
     */
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /**
     * Only the base's copy of this flag is read. It decides whether a click inserts a disc or
     * ejects one.
     */
    public static final BooleanProperty HAS_RECORD = BlockStateProperties.HAS_RECORD;

    public enum Part implements StringRepresentable {
        BASE,
        CONSOLE,
        MARQUEE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * On BASE this indexes -1 and throws. Every caller checks for a non-base part first.
         */
        Part below() {
            return values()[ordinal() - 1];
        }

        /**
         * On MARQUEE this indexes past the end and throws. updateShape only calls it when the part
         * is not MARQUEE.
         */
        Part above() {
            return values()[ordinal() + 1];
        }
    }

    public NostalgiaCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);

        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(PART, Part.BASE)
            .setValue(HAS_RECORD, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos position = context.getClickedPos();
        Level level = context.getLevel();

        // The cabinet needs Y+1 and Y+2 to be inside the world and replaceable. For example, with
        // a max build height of 320, a click at Y=317 passes (319 < 320) and Y=318 fails.
        // Returning null cancels placement, so the held item is not used up.
        if (position.getY() + 2 >= level.getMaxBuildHeight()
            || !level.getBlockState(position.above()).canBeReplaced(context)
            || !level.getBlockState(position.above(2)).canBeReplaced(context)) {
            return null;
        }

        // Face the player: store the opposite of the direction they are looking.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(
        Level level,
        BlockPos position,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        // Sections are written from the bottom up, so each new section already has its matching
        // part directly below when neighbours re-check their shapes.
        level.setBlock(position.above(), state.setValue(PART, Part.CONSOLE), Block.UPDATE_CLIENTS);
        level.setBlock(position.above(2), state.setValue(PART, Part.MARQUEE), Block.UPDATE_ALL);

        // An item carrying saved block entity data may already have placed a disc in the base by
        // this point. Setting HAS_RECORD here lets that disc be ejected.
        if (level.getBlockEntity(position) instanceof NostalgiaJukeboxBlockEntity cabinet
            && !cabinet.isEmpty()) {
            // The incoming state still has the default HAS_RECORD of false, so the base must be
            // rewritten with true.
            level.setBlock(position, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        Part part = state.getValue(PART);

        // The base needs a sturdy top face beneath it. Each upper section instead needs the
        // section that belongs directly below it, with the same facing.
        if (part == Part.BASE) {
            return level.getBlockState(position.below()).isFaceSturdy(
                level, position.below(), Direction.UP);
        }

        return matches(
            level.getBlockState(position.below()), part.below(), state.getValue(FACING));
    }

    @Override
    protected BlockState updateShape(
        BlockState state,
        Direction direction,
        BlockState neighborState,
        LevelAccessor level,
        BlockPos position,
        BlockPos neighborPosition
    ) {
        Part part = state.getValue(PART);

        // A section without its matching support below is removed.
        if (direction == Direction.DOWN) {
            // For the base this re-runs the sturdy-support check. For an upper section, the
            // neighbour below must be the previous part with the same facing.
            boolean supported = part == Part.BASE
                ? state.canSurvive(level, position)
                : matches(neighborState, part.below(), state.getValue(FACING));

            if (!supported) {
                return Blocks.AIR.defaultBlockState();
            }
        }

        // A lower section is removed when its matching upper section is gone.
        if (direction == Direction.UP
            && part != Part.MARQUEE
            && !matches(neighborState, part.above(), state.getValue(FACING))) {
            return Blocks.AIR.defaultBlockState();
        }

        return super.updateShape(
            state, direction, neighborState, level, position, neighborPosition);
    }

    /**
     * Requiring the same block, part and facing keeps sections of two different cabinets, or a
     * rotated one, from counting as one stack.
     */
    private boolean matches(BlockState state, Part expectedPart, Direction facing) {
        return state.is(this)
            && state.getValue(PART) == expectedPart
            && state.getValue(FACING) == facing;
    }

    /**
     * For example, a marquee at Y=12 has ordinal 2, so its base is at Y=10.
     */
    protected BlockPos basePosition(BlockPos position, BlockState state) {
        return position.below(state.getValue(PART).ordinal());
    }

    /**
     * The point is the block centre moved 0.9 blocks toward the facing side and 0.35 up. For NORTH
     * (step Z -1) the offset is (0, 0.35, -0.9).
     */
    protected Vec3 discEjectionPosition(BlockPos position, BlockState state) {
        Direction facing = state.getValue(FACING);
        return Vec3.atCenterOf(position)
            .add(facing.getStepX() * 0.90D, 0.35D, facing.getStepZ() * 0.90D);
    }

    private @Nullable NostalgiaJukeboxBlockEntity jukebox(
        Level level, BlockPos position, BlockState state
    ) {
        BlockPos basePosition = basePosition(position, state);

        // Returns null unless the computed base position holds a BASE with this section's facing
        // that also has the jukebox entity. This stops a broken stack from reaching an unrelated
        // block.
        if (!matches(level.getBlockState(basePosition), Part.BASE, state.getValue(FACING))
            || !(level.getBlockEntity(basePosition) instanceof NostalgiaJukeboxBlockEntity cabinet)) {
            return null;
        }

        return cabinet;
    }

    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos position,
        Player player,
        InteractionHand hand,
        BlockHitResult hitResult
    ) {
        NostalgiaJukeboxBlockEntity cabinet = jukebox(level, position, state);
        BlockPos basePosition = basePosition(position, state);

        // Passing here lets the game fall back to useWithoutItem. So clicking a loaded cabinet
        // ejects its disc even when holding another disc, and a non-disc item on an empty cabinet
        // does nothing.
        if (cabinet == null
            || level.getBlockState(basePosition).getValue(HAS_RECORD)
            || JukeboxSong.fromStack(level.registryAccess(), stack).isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        if (!level.isClientSide) {
            // consumeAndReturn splits off one item to store. For a player with infinite materials
            // (creative), the held stack is not shrunk, so a stack of 2 stays at 2; in survival it
            // drops to 1.
            cabinet.setTheItem(stack.consumeAndReturn(1, player));
            player.awardStat(Stats.PLAY_RECORD);
            // The event is reported at the base, where the disc is stored, not at the clicked
            // section.
            level.gameEvent(
                GameEvent.BLOCK_CHANGE,
                basePosition,
                GameEvent.Context.of(player, level.getBlockState(basePosition)));
        }

        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos position,
        Player player,
        BlockHitResult hitResult
    ) {
        NostalgiaJukeboxBlockEntity cabinet = jukebox(level, position, state);

        if (cabinet == null
            || !level.getBlockState(basePosition(position, state)).getValue(HAS_RECORD)) {
            return InteractionResult.PASS;
        }

        cabinet.ejectDisc();
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(
        BlockState state,
        Level level,
        BlockPos position,
        BlockState newState,
        boolean movedByPiston
    ) {
        // A state change that keeps the same block and the BASE part, such as HAS_RECORD flipping,
        // is not a removal. The disc is only ejected and the entity only discarded when the base
        // actually stops being a base.
        if (state.getValue(PART) == Part.BASE
            && (!newState.is(this) || newState.getValue(PART) != Part.BASE)) {
            if (level.getBlockEntity(position) instanceof NostalgiaJukeboxBlockEntity cabinet) {
                cabinet.ejectDisc();
            }
            level.removeBlockEntity(position);
        }

        super.onRemove(state, level, position, newState, movedByPiston);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Only the base owns a disc inventory. The upper sections return null and have no block
        // entity.
        return state.getValue(PART) == Part.BASE
            ? new NostalgiaJukeboxBlockEntity(position, state)
            : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // Playback ticks only on the server, only for the base, and only when the requested type
        // is this mod's jukebox type. That check is what makes the unchecked cast in the lambda
        // valid.
        if (level.isClientSide
            || state.getValue(PART) != Part.BASE
            || type != JapaneseArcades.NOSTALGIA_JUKEBOX.get()) {
            return null;
        }

        return (tickLevel, position, tickState, entity) ->
            NostalgiaJukeboxBlockEntity.tick(
                tickLevel, position, tickState, (NostalgiaJukeboxBlockEntity) entity);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return state.getValue(PART) == Part.BASE;
    }

    @Override
    protected int getSignal(
        BlockState state, BlockGetter level, BlockPos position, Direction direction
    ) {
        // Gives a full-strength direct signal of 15 from the base while a song is playing, and 0
        // otherwise or from any other section.
        return state.getValue(PART) == Part.BASE
            && level.getBlockEntity(position) instanceof NostalgiaJukeboxBlockEntity cabinet
            && cabinet.getSongPlayer().isPlaying() ? 15 : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return state.getValue(PART) == Part.BASE;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos position) {
        // No part check is needed here, because hasAnalogOutputSignal already limits comparators
        // to the base.
        return level.getBlockEntity(position)
                instanceof NostalgiaJukeboxBlockEntity cabinet
            ? cabinet.comparatorOutput()
            : 0;
    }

    @Override
    public BlockState playerWillDestroy(
        Level level,
        BlockPos position,
        BlockState state,
        Player player
    ) {
        // In creative mode, remove the other matching sections without drops.
        if (!level.isClientSide && player.isCreative()) {
            // In creative the other matching sections are cleared first with drops suppressed.
            // Otherwise the updateShape cascade would destroy them with drops. The base's onRemove
            // still ejects any disc.
            BlockPos basePosition = position.below(state.getValue(PART).ordinal());

            for (Part part : Part.values()) {
                BlockPos sectionPosition = basePosition.above(part.ordinal());

                // The clicked section is skipped because the normal break handles it. Sections
                // that no longer match this cabinet are left untouched.
                if (!sectionPosition.equals(position) && matches(
                    level.getBlockState(sectionPosition), part, state.getValue(FACING))) {
                    level.setBlock(
                        sectionPosition,
                        Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }

        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected VoxelShape getShape(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        CollisionContext context
    ) {
        Part part = state.getValue(PART);

        // Measurements are in pixels for a north-facing cabinet, whose front is at Z=0. The
        // console spans the full 0-16 width and reaches the front. The base starts 4 pixels back
        // and the marquee 5.2 pixels back, both inset 1 pixel at the sides.
        double fromX = part == Part.CONSOLE ? 0.0D : 1.0D;
        double fromZ = switch (part) {
            case BASE -> 4.0D;
            case CONSOLE -> 0.0D;
            case MARQUEE -> 5.2D;
        };
        double toX = part == Part.CONSOLE ? 16.0D : 15.0D;
        double toZ = 15.0D;

        return rotatedBox(state.getValue(FACING), fromX, fromZ, toX, toZ);
    }

    /**
     * Rotates a footprint drawn for NORTH to the given facing, with the full height of 0-16. For
     * example, with EAST the base's fromZ 4 and toZ 15 become X 12 down to 1, and fromX/toX become
     * Z, giving box(1, 0, 1, 12, 16, 15).
     */
    protected static VoxelShape rotatedBox(Direction facing, double fromX, double fromZ,
        double toX, double toZ) {
        return switch (facing) {
            case EAST -> Block.box(16.0D - toZ, 0.0D, fromX, 16.0D - fromZ, 16.0D, toX);
            case SOUTH -> Block.box(16.0D - toX, 0.0D, 16.0D - toZ, 16.0D - fromX, 16.0D,
                16.0D - fromZ);
            case WEST -> Block.box(fromZ, 0.0D, 16.0D - toX, toZ, 16.0D, 16.0D - fromX);
            default -> Block.box(fromX, 0.0D, fromZ, toX, 16.0D, toZ);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror applies to the current facing, and
        // that rotation is then applied.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, HAS_RECORD);
    }
}
