/*
 * Swaps mob figures between boxed, empty-box and loose forms, starting from either a boxed figure
 * held in hand or a figure box placed in the world. Both entry points check the block's form and
 * the player's hand, then call one transaction. The transaction copies the whole inventory,
 * applies the changes to that copy, and spawns any output that does not fit as a dropped item. It
 * then re-checks the player, the block and the live inventory before writing anything. Two static
 * sets mark the player and box currently inside a transaction, and both are released on every
 * exit.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@link #exchangePlaced} and {@link #openHeld} swap figures into and out of their boxes.
 * Per-player and per-box guards prevent re-entry, and all inventory and block changes are
 * staged first and committed together.
 */
public final class MobFigureInteraction {
    /**
     * Holds the UUID of each player inside exchange, so a second exchange for the same player
     * before the first returns is refused.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = new HashSet<>();
    /**
     * Holds the level and position of each placed box inside exchange, so a box already being
     * changed refuses another exchange.
     */
    private static final Set<BoxKey> ACTIVE_BOXES = new HashSet<>();

    private MobFigureInteraction() {
    }

    /**
     * Needs a boxed figure in the given hand and a sneaking player. With no position, exchange
     * takes the held item and gives back both the figure and the empty box.
     */
    public static boolean openHeld(ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        return held.getItem() instanceof MobFigureItem item
                && item.getBlock() instanceof MobFigureBlock block
                && block.form() == MobFigureBlock.Form.BOXED
                && player.isShiftKeyDown() && exchange(player, hand, null, null, block, true);
    }

    /**
     * When opening, the block must be the boxed form and the hand empty; the figure is given out
     * and the block becomes an empty box. When closing, the block must be an empty box and the
     * hand must hold the matching figure, which is used up.
     */
    static boolean exchangePlaced(
            ServerPlayer player, InteractionHand hand, BlockPos pos, BlockState state, boolean opening) {
        return state.getBlock() instanceof MobFigureBlock block
                && block.form() == (opening ? MobFigureBlock.Form.BOXED : MobFigureBlock.Form.BOX)
                && (opening ? player.getItemInHand(hand).isEmpty()
                    : player.getItemInHand(hand).is(block.counterpart(MobFigureBlock.Form.FIGURE).asItem()))
                && exchange(player, hand, pos, state, block, opening);
    }

    /**
     * A null position, as in the held case, skips every block check. The state comparison uses
     * identity, which works because block states are shared instances, so any changed property,
     * facing included, fails it.
     */
    private static boolean valid(ServerPlayer player, ServerLevel level, BlockPos pos,
                                 BlockState expected) {
        return player.isAlive() && !player.isSpectator() && player.mayBuild() && player.serverLevel() == level
                && (pos == null || (player.canInteractWithBlock(pos, 0.0) && level.mayInteract(player, pos)
                    && level.getBlockState(pos) == expected));
    }

    private static boolean exchange(ServerPlayer player, InteractionHand hand, BlockPos pos,
                                    BlockState expected, MobFigureBlock block, boolean opening) {
        var level = player.serverLevel();
        // A failing add means this player is already inside an exchange.
        if (!valid(player, level, pos, expected) || !ACTIVE_PLAYERS.add(player.getUUID())) {
            return false;
        }

        // Calling immutable() keeps the set key from shifting if the caller passes a mutable
        // position.
        BoxKey key = pos == null ? null : new BoxKey(level, pos.immutable());
        if (key != null && !ACTIVE_BOXES.add(key)) {
            // The player guard was taken above and the finally block does not cover this path, so
            // it is released here.
            ACTIVE_PLAYERS.remove(player.getUUID());
            return false;
        }
        List<ItemEntity> drops = new ArrayList<>();
        List<ItemStack> expectedDrops = new ArrayList<>();
        boolean committed = false;
        try {
            Inventory inventory = player.getInventory();
            // Recorded so the final check can reject a hotbar selection changed during the
            // exchange.
            int selected = inventory.selected;
            List<ItemStack> before = new ArrayList<>();
            List<ItemStack> after = new ArrayList<>();
            // before is the snapshot compared with the live inventory at commit time; after is the
            // working copy that is written back only on success.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                before.add(inventory.getItem(slot).copy());
                after.add(inventory.getItem(slot).copy());
            }

            // The hand item is used when opening from the hand (the boxed figure) and when closing
            // a placed box (the figure). Opening a placed box requires an empty hand, so nothing
            // is taken.
            if (pos == null || !opening) {
                after.get(hand == InteractionHand.MAIN_HAND ? selected : Inventory.SLOT_OFFHAND).shrink(1);
            }
            List<ItemStack> outputs = new ArrayList<>();
            if (opening) {
                outputs.add(new ItemStack(block.counterpart(MobFigureBlock.Form.FIGURE)));
            }
            if (pos == null) {
                outputs.add(new ItemStack(block.counterpart(MobFigureBlock.Form.BOX)));
            }
            for (ItemStack output : outputs) {
                // insert shrinks output by what fits, so whatever remains is overflow.
                insert(after, output);
                if (!output.isEmpty()) {
                    // Copied after insert, so it records the overflow count; any later pick-up or
                    // merge of the entity then shows up as a mismatch.
                    ItemStack expectedDrop = output.copy();
                    ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.4,
                        player.getZ(), output);
                    drop.getPersistentData().putBoolean("japanesearcades:arcade_order_overflow", true);
                    drop.setTarget(player.getUUID());
                    drop.setDefaultPickUpDelay();
                    drops.add(drop);
                    expectedDrops.add(expectedDrop);
                    // A refused spawn, a removed entity or an altered stack aborts, and finally
                    // discards every drop already spawned.
                    if (!level.addFreshEntity(drop) || drop.isRemoved()
                            || !ItemStack.matches(drop.getItem(), expectedDrop)) {
                        return false;
                    }
                }
            }

            // The live world was touched by spawning, so the player, block and selected slot are
            // checked again.
            if (!valid(player, level, pos, expected) || inventory.selected != selected) {
                return false;
            }
            // A slot that differs from the snapshot means the inventory changed after staging;
            // writing after would overwrite that change, so the exchange aborts.
            for (int slot = 0; slot < before.size(); slot++) {
                if (!ItemStack.matches(before.get(slot), inventory.getItem(slot))) {
                    return false;
                }
            }
            for (int index = 0; index < drops.size(); index++) {
                ItemEntity drop = drops.get(index);
                if (drop.isRemoved() || !ItemStack.matches(drop.getItem(), expectedDrops.get(index))) {
                    return false;
                }
            }
            if (pos != null) {
                // Opening turns a boxed block into an empty box, closing turns an empty box into a
                // boxed block, and both keep the old facing.
                BlockState replacement = block.counterpart(opening
                        ? MobFigureBlock.Form.BOX : MobFigureBlock.Form.BOXED)
                    .defaultBlockState()
                    .setValue(MobFigureBlock.FACING, expected.getValue(MobFigureBlock.FACING));
                // The block goes before
                // the inventory so a refused placement leaves the inventory untouched.
                if (!level.setBlock(pos, replacement, Block.UPDATE_ALL)) {
                    return false;
                }
            }

            for (int slot = 0; slot < after.size(); slot++) {
                inventory.setItem(slot, after.get(slot));
            }
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
            // From this point the drops are kept.
            committed = true;
            // Held opening has no block position, so the sound plays at the player; pitch 1.2
            // marks opening and 0.9 closing.
            level.playSound(null, pos == null ? player.blockPosition() : pos,
                SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.6F, opening ? 1.2F : 0.9F);
            return true;
        } finally {
            if (!committed) {
                // Spawned overflow only survives a committed exchange, so an aborted one creates
                // no items.
                drops.forEach(Entity::discard);
            }
            ACTIVE_PLAYERS.remove(player.getUUID());
            if (key != null) {
                ACTIVE_BOXES.remove(key);
            }
        }
    }

    /**
     * The first pass tops up matching stacks in main slots and the offhand, skipping armor. The
     * second pass fills empty main slots only. Example: a one-item output against a matching stack
     * at 63 of 64 leaves the stack at 64 and output empty. Against a full stack the amount is 0,
     * and the second pass looks for an empty slot.
     */
    private static void insert(List<ItemStack> inventory, ItemStack output) {
        for (int slot = 0; slot < inventory.size() && !output.isEmpty(); slot++) {
            if (slot >= Inventory.INVENTORY_SIZE && slot != Inventory.SLOT_OFFHAND) {
                continue;
            }
            ItemStack target = inventory.get(slot);
            if (target.isEmpty() || !ItemStack.isSameItemSameComponents(target, output)) {
                continue;
            }
            // max(0, …) stops a stack above its limit from producing a negative amount.
            int amount = Math.min(output.getCount(), Math.max(0, target.getMaxStackSize() - target.getCount()));
            target.grow(amount);
            output.shrink(amount);
        }
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && !output.isEmpty(); slot++) {
            if (inventory.get(slot).isEmpty()) {
                // split takes at most one full stack and shrinks output by the same count.
                inventory.set(slot, output.split(output.getMaxStackSize()));
            }
        }
    }

    /**
     * Record equality covers both level and position, so the same coordinates in two dimensions
     * are separate keys.
     */
    private record BoxKey(ServerLevel level, BlockPos pos) {
    }
}
