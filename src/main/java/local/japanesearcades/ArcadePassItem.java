/*
 * Stores an arcade wallet (credits, prize points, a design, an id and a revision) in one data
 * component on the item stack. isPass gates every read and write: the stack must be non-empty,
 * hold this item and have a count of exactly one. data returns null for anything that fails that
 * check or carries unsupported data, and setData throws instead. The use action and the tooltip
 * both read through data, so an invalid pass shows no balance and gets an "invalid" tooltip line.
 */
package local.japanesearcades;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An arcade wallet item whose balances are stored in the pass data component of a single-item stack. */
public final class ArcadePassItem extends Item {
    public ArcadePassItem(Item.Properties properties) { super(properties); }

    /**
     * A count of one is required so that a stack of several passes, which would share one
     * component, is never read or written as a wallet.
     */
    public static boolean isPass(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ArcadePassItem && stack.getCount() == 1;
    }

    @Nullable
    public static ArcadePassData data(ItemStack stack) {
        if (!isPass(stack)) return null;
        // A pass with no component is read as ArcadePassData.empty() and then goes through the
        // same version and revision check as stored data.
        ArcadePassData data = stack.getOrDefault(JapaneseArcades.PASS_DATA.get(), ArcadePassData.empty());
        // Only version 1 is accepted, and the revision must stay below Long.MAX_VALUE - 1 so that
        // adding one to it cannot overflow.
        return data.version() == 1 && data.revision() < Long.MAX_VALUE - 1L ? data : null;
    }

    public static void setData(ItemStack stack, ArcadePassData data) {
        // This throws rather than ignoring the call, so a failed write cannot pass silently as a
        // successful one.
        if (!isPass(stack)) throw new IllegalArgumentException("An arcade wallet requires one pass");
        stack.set(JapaneseArcades.PASS_DATA.get(), data);
    }

    public static ItemStack createPass() {
        ItemStack stack = new ItemStack(JapaneseArcades.ARCADE_PASS.get());
        // A new ItemStack has a count of one, so the isPass check inside setData holds here.
        setData(stack, ArcadePassData.create());
        return stack;
    }

    /**
     * The default design gets a translated name, and any other design shows its resource location
     * as plain text.
     */
    public static Component designName(ArcadePassData data) {
        return data.design().equals(ArcadePassData.DEFAULT_DESIGN)
                ? Component.translatable("pass.design.japanesearcades.default")
                : Component.literal(data.design().toString());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ArcadePassData data = data(stack);
        // The balance is sent only from the server, as an action-bar message, and only when data
        // accepted the stack.
        if (!level.isClientSide && data != null) {
            player.displayClientMessage(Component.translatable("arcade.pass.balance", data.credits(), data.prizePoints()), true);
        }
        // This returns success on both sides even for an invalid pass.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, java.util.List<Component> tooltip, TooltipFlag flag) {
        ArcadePassData data = data(stack);
        if (data == null) {
            tooltip.add(Component.translatable("arcade.pass.invalid").withStyle(ChatFormatting.RED));
            return;
        }
        tooltip.add(Component.translatable("arcade.pass.credits", data.credits()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("arcade.pass.points", data.prizePoints()).withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(designName(data).copy().withStyle(ChatFormatting.GRAY));
        if (!data.id().equals(ArcadePassData.UNASSIGNED)) {
            // Only the first eight characters of the id's string form are shown, and an unassigned
            // id shows no id line at all.
            tooltip.add(Component.translatable("arcade.pass.id", data.id().toString().substring(0, 8)).withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("arcade.pass.hint").withStyle(ChatFormatting.GRAY));
    }
}
