/*
 * Block item for a mob figure that, while the player sneaks, opens a held boxed figure through the
 * shared exchange, and adds a tooltip line naming its form.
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

public final class MobFigureItem extends BlockItem {
    public MobFigureItem(MobFigureBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Returning pass for other forms or when not sneaking leaves the use to other handling.
        if (((MobFigureBlock) getBlock()).form() != MobFigureBlock.Form.BOXED || !player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        // The client reports success without changing anything; only the server runs the exchange.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        // The hand is read again for consume because a successful exchange has replaced the held
        // stack.
        return player instanceof ServerPlayer serverPlayer && MobFigureInteraction.openHeld(serverPlayer, hand)
            ? InteractionResultHolder.consume(player.getItemInHand(hand))
            : InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Each of the three forms maps to its own translation key suffix.
        String key = switch (((MobFigureBlock) getBlock()).form()) {
            case FIGURE -> "figure";
            case BOX -> "empty_box";
            case BOXED -> "boxed";
        };
        tooltip.add(Component.translatable("tooltip.japanesearcades.mob_figure." + key)
            .withStyle(ChatFormatting.GRAY));
    }
}
