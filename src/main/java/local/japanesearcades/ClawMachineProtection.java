/*
 * Guards claw machine blocks through event handlers. A sneaking right-click with an empty main
 * hand opens the operator view instead of the block's normal use. Breaking or mining by a player
 * who is neither the owner nor in creative is cancelled with an action-bar message, and explosions
 * leave claw machine blocks standing. Each handler resolves the position through
 * ClawMachineBlock.machineAt and does nothing when that returns null.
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

public final class ClawMachineProtection {
    private ClawMachineProtection() {
    }

    @SubscribeEvent
    public static void operatorInteraction(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once per hand, so only the main-hand call qualifies; not sneaking or
        // holding an item falls through to normal interaction.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !event.getEntity().isShiftKeyDown()
                || !event.getEntity().getMainHandItem().isEmpty()) {
            return;
        }
        ClawMachineBlockEntity machine = ClawMachineBlock.machineAt(event.getLevel(), event.getPos());
        if (machine == null) {
            return;
        }
        // The screen opens only on the server, but both sides cancel with SUCCESS so the block's
        // own use never runs.
        if (event.getEntity() instanceof ServerPlayer player) {
            ClawMachineBlock.openOperator(player, machine);
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void beforeBreak(BlockEvent.BreakEvent event) {
        ClawMachineBlockEntity machine = ClawMachineBlock.machineAt(event.getLevel(), event.getPos());
        if (machine != null && !machine.isOwnerOrCreative(event.getPlayer())) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.translatable(
                    "message.japanesearcades.claw_owner_break"), true);
        }
    }

    @SubscribeEvent
    public static void beforeMining(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        ClawMachineBlockEntity machine = ClawMachineBlock.machineAt(event.getLevel(), event.getPos());
        if (machine != null && !machine.isOwnerOrCreative(event.getEntity())) {
            event.setCanceled(true);
            // Mining is cancelled on every action, but the message appears only when a click
            // starts rather than on each later action.
            if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                event.getEntity().displayClientMessage(Component.translatable(
                        "message.japanesearcades.claw_owner_break"), true);
            }
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // Matched blocks are dropped from the affected list, so the rest of the explosion still
        // happens; the instanceof test also matches subclasses such as CompactClawMachineBlock.
        event.getAffectedBlocks().removeIf(position -> event.getLevel().getBlockState(position)
                .getBlock() instanceof ClawMachineBlock);
    }
}
