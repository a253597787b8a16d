/*
 * Item form of the custom display box. Sneak-using a filled box in hand empties it through
 * CustomDisplayBoxInteraction.openHeld, and the tooltip shows the held or previously held item and
 * whether the box is filled.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CustomDisplayBoxItem extends BlockItem {
    public CustomDisplayBoxItem(CustomDisplayBoxBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Passes when the player is not sneaking or the box holds nothing, which lets other
        // handling run.
        if (!player.isShiftKeyDown() || CustomDisplayBoxData.from(held).isEmpty()) {
            return InteractionResultHolder.pass(held);
        }
        // The client reports success without acting, and the exchange runs only on the server.
        if (level.isClientSide) {
            return InteractionResultHolder.success(held);
        }
        // The hand is read again because openHeld may have replaced the stack.
        return player instanceof ServerPlayer serverPlayer && CustomDisplayBoxInteraction.openHeld(serverPlayer, hand)
            ? InteractionResultHolder.consume(player.getItemInHand(hand))
            : InteractionResultHolder.fail(player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        CustomDisplayBoxData boxData = CustomDisplayBoxData.from(stack);
        ItemStack retained = boxData.retainedItem();
        // A retained item is shown as the previous contents on an empty box and as the current
        // contents on a filled one.
        if (!retained.isEmpty()) {
            lines.add(Component.translatable(
                boxData.isEmpty() ? "tooltip.japanesearcades.custom_display_box.previous" : "tooltip.japanesearcades.custom_display_box.contains",
                retained.getHoverName()
            ).withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.translatable(boxData.isEmpty()
            ? "tooltip.japanesearcades.custom_display_box.empty"
            : "tooltip.japanesearcades.custom_display_box.filled").withStyle(ChatFormatting.GRAY));
    }
}
