// Stand-in for Minecraft's ServerPlayerGameMode: the player's game type, block breaking and the block use flow (posting the NeoForge events).
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; this.level = player.serverLevel(); }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        setGameModeForPlayer(type, gameModeForPlayer);
        return true;
    }
    protected void setGameModeForPlayer(GameType type, @Nullable GameType previous) {
        previousGameModeForPlayer = previous;
        gameModeForPlayer = type;
        Abilities a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        a.mayfly = a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        if (!a.mayfly) a.flying = false;
        player.onUpdateAbilities();
    }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    @Nullable public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    public boolean isSurvival() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }
    public void setLevel(ServerLevel level) { this.level = level; }
    /**
     * This stub does nothing here; the game's tick advances the player's block-breaking progress.
     */
    public void tick() { }

    /**
     * This stub skips the game's harvest check, tool wear and experience drop. In survival,
     * playerDestroy runs whenever the block is removed.
     */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        if (!player.getAbilities().mayBuild) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        if (isCreative()) { removeBlock(pos); return true; }
        ItemStack tool = player.getMainHandItem().copy();
        if (removeBlock(pos)) block.playerDestroy(level, player, pos, destroyed, blockEntity, tool);
        return true;
    }
    private boolean removeBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only a water source is left behind and anything else becomes air, whereas the game puts
        // back the block form of whatever fluid is there.
        boolean removed = level.setBlock(pos, level.getFluidState(pos).isSourceOfType(net.minecraft.world.level.material.Fluids.WATER) ? net.minecraft.world.level.block.Blocks.WATER.defaultBlockState() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        if (removed) state.getBlock().destroy(level, pos, state);
        return removed;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        ItemStack out = result.getObject();
        if (out != stack || out.getCount() != count) {
            // This stub restores only the count, and only when use returned the same stack. The
            // game's creative branch also restores damage and applies to a returned replacement
            // stack too.
            if (isCreative() && out == stack) out.setCount(count);
            player.setItemInHand(hand, out.isEmpty() ? ItemStack.EMPTY : out);
        }
        return result.getResult();
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) {
            net.minecraft.world.MenuProvider provider = state.getMenuProvider(level, pos);
            if (provider == null) return InteractionResult.PASS;
            player.openMenu(provider);
            return InteractionResult.SUCCESS;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypass = player.isSecondaryUseActive() && holding;
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !bypass) {
            ItemInteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem()) && event.getUseItem() != TriState.TRUE) return InteractionResult.PASS;
        // This stub makes no onItemUseFirst call before the block is used, unlike the NeoForge
        // flow.
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) { int count = stack.getCount(); InteractionResult r = stack.useOn(context); stack.setCount(count); return r; }
        return stack.useOn(context);
    }
}
