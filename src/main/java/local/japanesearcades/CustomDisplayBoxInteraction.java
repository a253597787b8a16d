/*
 * Swaps an item between a custom display box and a player's inventory, either for a box held in
 * hand (emptying it) or for a placed box block (filling it, emptying it or toggling its
 * orientation). Both entry points lead into exchange. It stages the new inventory on copies,
 * spawns any overflow as item entities, checks again that nothing changed meanwhile, and only then
 * writes the copies back and updates the box. Two static sets act as reentrancy locks, so a player
 * or a box can take part in only one exchange at a time.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class CustomDisplayBoxInteraction {
    /**
     * Holds players and boxes with an exchange in progress; entries are added at the start of
     * exchange and removed in its finally block.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = new HashSet<>();
    private static final Set<CustomDisplayBoxBlockEntity> ACTIVE_BOXES = new HashSet<>();

    private CustomDisplayBoxInteraction() {
    }

    /**
     * Only a sneaking player holding a filled box gets this far; the short-circuit keeps exchange
     * from running in any other case.
     */
    public static boolean openHeld(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        return stack.getItem() instanceof CustomDisplayBoxItem
            && player.isShiftKeyDown()
            && !CustomDisplayBoxData.from(stack).isEmpty()
            && exchange(player, hand, null);
    }

    /**
     * The held stack must not itself be a box, and exactly one side must hold something. An empty
     * hand with a filled box takes the item out; a non-empty hand with an empty box puts it in.
     */
    static boolean exchangePlaced(ServerPlayer player, InteractionHand hand, CustomDisplayBoxBlockEntity blockEntity) {
        ItemStack stack = player.getItemInHand(hand);
        return !(stack.getItem() instanceof CustomDisplayBoxItem) && stack.isEmpty() != blockEntity.data().isEmpty()
            && exchange(player, hand, blockEntity);
    }

    /**
     * Checks that the player can still act in this level. For a placed box it also checks that the
     * block entity, state, revision and data still equal the snapshot taken at the start of
     * exchange, so the second call catches any change made during staging.
     */
    private static boolean valid(
        ServerPlayer player,
        ServerLevel level,
        @Nullable CustomDisplayBoxBlockEntity blockEntity,
        @Nullable BlockState expectedState,
        CustomDisplayBoxData expectedData,
        long expectedRevision
    ) {
        if (!player.isAlive() || player.isSpectator() || !player.mayBuild() || player.serverLevel() != level) {
            return false;
        }
        if (blockEntity == null) {
            return true;
        }
        BlockPos pos = blockEntity.getBlockPos();
        if (
            blockEntity.getLevel() != level
                || blockEntity.isRemoved()
                || level.getBlockEntity(pos) != blockEntity
                || level.getBlockState(pos) != expectedState
                || blockEntity.revision() != expectedRevision
                || !blockEntity.data().equals(expectedData)
                || !player.canInteractWithBlock(pos, 0)
                || !level.mayInteract(player, pos)
        ) {
            return false;
        }
        return true;
    }

    private static boolean exchange(ServerPlayer player, InteractionHand hand, @Nullable CustomDisplayBoxBlockEntity blockEntity) {
        ServerLevel level = player.serverLevel();
        BlockState expectedState = blockEntity == null ? null : blockEntity.getBlockState();
        CustomDisplayBoxData expectedData = blockEntity == null ? CustomDisplayBoxData.from(player.getItemInHand(hand)) : blockEntity.data();
        long expectedRevision = blockEntity == null ? 0 : blockEntity.revision();
        // A held box always gives up its item; a placed box gives up its item when filled and is
        // filled when empty.
        boolean takeItem = blockEntity == null || !expectedData.isEmpty();
        // Adding to the set doubles as taking the lock, so a player who is already mid-exchange
        // fails here.
        if (!valid(player, level, blockEntity, expectedState, expectedData, expectedRevision) || !ACTIVE_PLAYERS.add(player.getUUID())) {
            return false;
        }
        // Releases the player lock taken just above, because the finally block does not yet cover
        // this path.
        if (blockEntity != null && !ACTIVE_BOXES.add(blockEntity)) {
            ACTIVE_PLAYERS.remove(player.getUUID());
            return false;
        }
        List<ItemEntity> uniqueOverflow = new ArrayList<>();
        List<ItemStack> expectedOverflow = new ArrayList<>();
        boolean committed = false;
        try {
            // Right-clicking a filled placed box without sneaking flips its orientation instead of
            // emptying it. Setting committed leaves the finally block nothing to discard.
            if (blockEntity != null && takeItem && !player.isShiftKeyDown()) {
                CustomDisplayBoxData updated = expectedData.toggledOrientation();
                blockEntity.setData(updated);
                committed = true;
                player.displayClientMessage(Component.translatable(
                    updated.straightOn() ? "message.japanesearcades.custom_display_box.straight"
                        : "message.japanesearcades.custom_display_box.angled"
                ), true);
                return true;
            }

            Inventory inventory = player.getInventory();
            int originalSelected = inventory.selected;
            // originalSlots is used later to detect outside changes, while updatedSlots stages the
            // result without touching the real inventory.
            List<ItemStack> originalSlots = new ArrayList<>();
            List<ItemStack> updatedSlots = new ArrayList<>();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                originalSlots.add(inventory.getItem(slot).copy());
                updatedSlots.add(inventory.getItem(slot).copy());
            }

            int handSlot = hand == InteractionHand.MAIN_HAND ? originalSelected : Inventory.SLOT_OFFHAND;
            ItemStack handStack = originalSlots.get(handSlot);
            CustomDisplayBoxData updatedData = takeItem ? expectedData.emptied() : expectedData.filledWith(handStack);
            // One item leaves the hand slot when a held box is replaced by its emptied copy, or
            // when the hand item goes into a placed box.
            if (blockEntity == null || !takeItem) {
                updatedSlots.get(handSlot).shrink(1);
            }

            List<ItemStack> outputs = new ArrayList<>();
            if (takeItem) {
                outputs.add(expectedData.containedItem());
            }
            if (blockEntity == null) {
                // The emptied box is a single-count copy, so a held stack of 3 boxes ends as 2 in
                // hand plus 1 emptied box.
                ItemStack resultBox = handStack.copyWithCount(1);
                resultBox.set(JapaneseArcades.DISPLAY_BOX_DATA.get(), updatedData);
                outputs.add(resultBox);
            }

            for (ItemStack output : outputs) {
                // insert shrinks output in place, so whatever is left here did not fit and is
                // dropped at the player as an item entity aimed at them.
                insert(updatedSlots, output);
                if (!output.isEmpty()) {
                    ItemStack expectedEntityStack = output.copy();
                    ItemEntity entity = new ItemEntity(level, player.getX(), player.getY() + 0.4, player.getZ(), output);
                    entity.getPersistentData().putBoolean("japanesearcades:arcade_order_overflow", true);
                    entity.setTarget(player.getUUID());
                    entity.setDefaultPickUpDelay();
                    uniqueOverflow.add(entity);
                    expectedOverflow.add(expectedEntityStack);
                    // A spawn that is refused, removed or altered aborts the whole exchange, and
                    // the finally block then discards every entity already spawned.
                    if (!level.addFreshEntity(entity) || entity.isRemoved() || !ItemStack.matches(entity.getItem(), expectedEntityStack)) {
                        return false;
                    }
                }
            }
            // Spawning entities can run other code, so the player, the box and the selected slot
            // are checked again before anything is written.
            if (
                !valid(player, level, blockEntity, expectedState, expectedData, expectedRevision)
                    || inventory.selected != originalSelected
            ) {
                return false;
            }
            // Writing updatedSlots back would overwrite any change made to the real inventory
            // since the snapshot, so such a change aborts the exchange.
            for (int slot = 0; slot < originalSlots.size(); slot++) {
                if (!ItemStack.matches(originalSlots.get(slot), inventory.getItem(slot))) {
                    return false;
                }
            }
            for (int index = 0; index < uniqueOverflow.size(); index++) {
                ItemEntity entity = uniqueOverflow.get(index);
                if (entity.isRemoved() || !ItemStack.matches(entity.getItem(), expectedOverflow.get(index))) {
                    return false;
                }
            }

            for (int slot = 0; slot < updatedSlots.size(); slot++) {
                inventory.setItem(slot, updatedSlots.get(slot));
            }
            if (blockEntity != null) {
                blockEntity.setData(updatedData);
            }
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
            committed = true;
            level.playSound(
                null,
                blockEntity == null ? player.blockPosition() : blockEntity.getBlockPos(),
                SoundEvents.BUNDLE_DROP_CONTENTS,
                SoundSource.PLAYERS,
                0.6F,
                takeItem ? 1.2F : 0.9F
            );
            return true;
        } finally {
            // On every failed path the overflow entities are removed so that no items are
            // duplicated; the locks are released on every path.
            if (!committed) {
                uniqueOverflow.forEach(Entity::discard);
            }
            ACTIVE_PLAYERS.remove(player.getUUID());
            if (blockEntity != null) {
                ACTIVE_BOXES.remove(blockEntity);
            }
        }
    }

    /**
     * Merges the stack into the slot list and leaves in it only what did not fit. For example, 20
     * items into a matching slot holding 60 of 64 moves min(20, 4) = 4 and leaves 16; Math.max
     * stops an overfull slot from giving a negative move.
     */
    private static void insert(List<ItemStack> slots, ItemStack stack) {
        for (int slot = 0; slot < slots.size() && !stack.isEmpty(); slot++) {
            // Armor slots are skipped, so merging happens only in the main inventory and the
            // offhand.
            if (slot >= Inventory.INVENTORY_SIZE && slot != Inventory.SLOT_OFFHAND) {
                continue;
            }
            ItemStack existing = slots.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), Math.max(0, existing.getMaxStackSize() - existing.getCount()));
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        // Empty slots are only filled in the main inventory, never in armor or offhand slots
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (slots.get(slot).isEmpty()) {
                slots.set(slot, stack.split(stack.getMaxStackSize()));
            }
        }
    }
}
