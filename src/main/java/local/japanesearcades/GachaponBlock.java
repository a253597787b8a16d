/*
 * Places a one-block gachapon and hands its behaviour to GachaponBlockEntity. setPlacedBy makes
 * the placing player the owner and opens the access screen, a click on the server calls
 * startCrank, and the server-side ticker runs serverTick every tick. When the cell becomes a
 * different block, the entity's inventory drops first. Pistons cannot push it.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The one-block gachapon. Its block entity holds the owner, password, price, rewards and the
 * collected payment; right-clicking starts the crank, and the ticker completes it.
 */
public class GachaponBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<GachaponBlock> CODEC = simpleCodec(GachaponBlock::new);
    /**
     * Inset two pixels on each horizontal side, full height.
     */
    private static final VoxelShape SHAPE = box(2.0, 0.0, 2.0, 14.0, 16.0, 14.0);

    public GachaponBlock(BlockBehaviour.Properties properties) {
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
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The placer owns the new machine and is asked for its first password at once.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof GachaponBlockEntity machine) {
            machine.assignOwner(player);
            // Passes true for this first opening after placement.
            machine.openAccess(player, true);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server starts a crank, for the clicking player; the client just reports
        // success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof GachaponBlockEntity machine) {
            machine.startCrank(serverPlayer);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // The stock drops before the block entity goes, so nothing is lost; a rotation keeps it.
        if (!state.is(replacement.getBlock())) {
            if (level.getBlockEntity(pos) instanceof GachaponBlockEntity machine) {
                // Dropped while the entity still exists; super.onRemove removes it afterwards.
                machine.dropInventory();
            }
            super.onRemove(state, level, pos, replacement, moving);
        }
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GachaponBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client and none for another entity type; the type check is what makes
        // the cast to GachaponBlockEntity hold.
        return !level.isClientSide && type == JapaneseArcades.GACHAPON_ENTITY.get()
                ? (world, pos, current, entity) -> GachaponBlockEntity.serverTick(world, pos, current, (GachaponBlockEntity) entity)
                : null;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move the machine.
        return PushReaction.BLOCK;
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
