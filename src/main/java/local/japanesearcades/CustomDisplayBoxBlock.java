/*
 * Places a display box facing its placer and routes clicks on it to
 * CustomDisplayBoxInteraction.exchangePlaced, which works on the block entity at that position.
 * Both click handlers do nothing on the client and act on the server only for a ServerPlayer with
 * a box entity present. useItemOn passes the hand used, and useWithoutItem passes the main hand. A
 * creative break spawns the box as an item carrying the entity's data under DISPLAY_BOX_DATA, and
 * the animated entity render shape leaves all drawing to the block-entity renderer.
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A glass display box that shows one item. Its contents live in the block entity and travel with
 * the dropped box item as the display-box data component; the block-entity renderer draws it.
 */
public class CustomDisplayBoxBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<CustomDisplayBoxBlock> CODEC = simpleCodec(CustomDisplayBoxBlock::new);
    /**
     * One pixel in from each side and one pixel short of the top.
     */
    private static final VoxelShape SHAPE = box(1.0, 0.0, 1.0, 15.0, 15.0, 15.0);

    public CustomDisplayBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal look direction, toward the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Either hand may put an item in or, empty, toggle or take out the shown item.
        if (level.isClientSide) {
            // The client reports success without acting; only the server decides the exchange.
            return ItemInteractionResult.SUCCESS;
        }
        // When the player or entity check fails or exchangePlaced returns false,
        // PASS_TO_DEFAULT_BLOCK_INTERACTION lets the game fall back to the plain block use.
        return player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof CustomDisplayBoxBlockEntity box
                && CustomDisplayBoxInteraction.exchangePlaced(serverPlayer, hand, box)
                ? ItemInteractionResult.SUCCESS
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client again reports success at once and leaves the work to the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Reached with nothing usable in hand, so the main hand is the one handed to
        // exchangePlaced.
        return player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof CustomDisplayBoxBlockEntity box
                && CustomDisplayBoxInteraction.exchangePlaced(serverPlayer, InteractionHand.MAIN_HAND, box)
                ? InteractionResult.SUCCESS
                : InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A creative break gets no loot, so a filled box drops itself once here with its data; an
        // empty one drops nothing.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof CustomDisplayBoxBlockEntity box && !box.data().isEmpty()) {
            // A fresh box item that is given the block entity's current data as a component.
            ItemStack stack = new ItemStack(this);
            stack.set(JapaneseArcades.DISPLAY_BOX_DATA.get(), box.data());
            // Spawned at the centre of the block with the normal pickup delay.
            ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
        // The superclass call runs for every break, filled or empty, creative or not.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed box gets its own entity, which holds the shown item.
        return new CustomDisplayBoxBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so everything visible comes from the
        // block-entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property.
        builder.add(FACING);
    }
}
