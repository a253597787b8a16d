/*
 * Event hooks that guard gachapon machines. A sneaking right-click with an empty main hand opens
 * operator access instead of normal use. Breaking and mining are cancelled for anyone who is
 * neither owner nor in creative, and explosions leave gachapon blocks in place.
 */
package local.japanesearcades;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class GachaponProtection {
    private GachaponProtection() {
    }

    @SubscribeEvent
    public static void operatorInteraction(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown()
            || !event.getEntity().getMainHandItem().isEmpty()
            || !(event.getLevel().getBlockEntity(event.getPos()) instanceof GachaponBlockEntity machine)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            machine.openOperatorAccess(player);
        }
        // Only the server opens the screen, but the event is cancelled on both sides with SUCCESS
        // so the block's normal use never runs.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void beforeBreak(BlockEvent.BreakEvent event) {
        // The check runs before the block is removed, so a cancelled break keeps the machine and
        // its contents; passing true shows the message above the hotbar.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof GachaponBlockEntity machine
            && !machine.isOwnerOrCreative(event.getPlayer())) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(
                Component.translatable("message.japanesearcades.gachapon_owner_break"), true);
        }
    }

    @SubscribeEvent
    public static void beforeMining(PlayerInteractEvent.LeftClickBlock event) {
        // Runs only on the server, and the message goes out only for the START action so one
        // attempt produces one message.
        if (!event.getLevel().isClientSide
            && event.getLevel().getBlockEntity(event.getPos()) instanceof GachaponBlockEntity machine
            && !machine.isOwnerOrCreative(event.getEntity())) {
            event.setCanceled(true);
            if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                event.getEntity().displayClientMessage(
                    Component.translatable("message.japanesearcades.gachapon_owner_break"), true);
            }
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // Removing positions from the affected list spares every gachapon block, owned or not,
        // while the rest of the blast goes ahead.
        event.getAffectedBlocks().removeIf(pos -> event.getLevel().getBlockState(pos)
            .is(JapaneseArcades.GACHAPON.get()));
    }
}
