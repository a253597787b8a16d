/*
 * Stores a reward stack in a capsule's container component and releases it when the capsule is
 * used. create wraps a copy of the reward, and use rejects empty capsules or, on the server, calls
 * openCapsule. openCapsule consumes one capsule, fills the inventory slot by slot and drops
 * leftovers. It then adds a short cooldown and a sound, and returns true only when a capsule was
 * opened.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

public final class CapsuleItem extends Item {
    public CapsuleItem(Properties properties) {
        super(properties);
    }

    /** Wraps a copy of the reward in a new capsule; an empty reward gives an empty stack. */
    public static ItemStack create(ItemStack reward) {
        if (reward.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack capsule = new ItemStack(JapaneseArcades.GACHAPON_CAPSULE.get());
        // The container holds a copy, so later changes to the caller's reward stack do not reach
        // the capsule.
        capsule.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(reward.copy())));
        return capsule;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack capsule = player.getItemInHand(hand);
        ItemContainerContents contents = capsule.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        // A capsule with no non-empty stack fails on both sides; only the server sends the
        // action-bar message, so the player sees it once.
        if (contents.nonEmptyStream().findAny().isEmpty()) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        "message.japanesearcades.capsule_empty"), true);
            }
            return InteractionResultHolder.fail(capsule);
        }
        if (!level.isClientSide) {
            openCapsule(player, hand);
        }
        // Reads the hand again because openCapsule has already shrunk the held stack on the
        // server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /**
     * Opens one capsule held in the given hand on the server, giving its contents to the
     * player and dropping whatever does not fit.
     */
    public static boolean openCapsule(Player player, InteractionHand hand) {
        if (player.level().isClientSide) {
            return false;
        }
        ItemStack capsule = player.getItemInHand(hand);
        if (!capsule.is(JapaneseArcades.GACHAPON_CAPSULE.get())) {
            return false;
        }
        ItemContainerContents contents = capsule.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        List<ItemStack> rewards = contents.nonEmptyStream().toList();
        if (rewards.isEmpty()) {
            return false;
        }
        // One capsule is used up before the rewards are handed out, so a held stack of several
        // capsules opens only one per call.
        capsule.shrink(1);
        for (ItemStack reward : rewards) {
            Inventory inventory = player.getInventory();
            while (!reward.isEmpty()) {
                // Prefers topping up a matching stack, then falls back to an empty slot; if
                // neither exists, the rest is dropped below.
                int slot = inventory.getSlotWithRemainingSpace(reward);
                if (slot < 0) {
                    slot = inventory.getFreeSlot();
                }
                if (slot < 0) {
                    break;
                }
                // Room is the lower stack limit minus what the slot already holds. Example: a
                // 64-stack item with 50 already in the slot and 40 to place gives room 14, which
                // moves 14 and leaves 26 for the next pass.
                int room = Math.min(inventory.getMaxStackSize(), reward.getMaxStackSize())
                        - inventory.getItem(slot).getCount();
                // Stops if the chosen slot is already full; otherwise split would move nothing and
                // the loop would repeat forever.
                if (room <= 0) {
                    break;
                }
                inventory.add(slot, reward.split(room));
            }
            if (!reward.isEmpty()) {
                ItemEntity drop = player.drop(reward, false);
                if (drop != null) {
                    drop.setTarget(player.getUUID());
                }
            }
        }
        player.getInventory().setChanged();
        // Puts an eight-tick cooldown on this item for the player. The sound passes a null player,
        // so it plays for everyone nearby, the opener included.
        player.getCooldowns().addCooldown(JapaneseArcades.GACHAPON_CAPSULE.get(), 8);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.6F, 1.3F);
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.japanesearcades.gachapon_capsule")
                .withStyle(ChatFormatting.GRAY));
    }
}
