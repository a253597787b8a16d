/*
 * Deploys a mech entity when the item is used on the top face of a block, and carries the mech's
 * hull value in the stack's custom data so that damage survives the trip between item and entity.
 * `hull` reads that value and `packed` writes it into a new stack. `useOn` runs the same placement
 * checks on both sides, but only the server spawns the entity, seeds it with the stack's hull and
 * consumes the item. The tooltip shows the stored hull rounded up.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public final class MechSuitItem extends Item {
    /**
     * Key under which the hull float lives in custom data; `hull` and `packed` both rely on it.
     */
    static final String HULL_TAG = "IvoryMechHull";

    public MechSuitItem(Properties properties) { super(properties); }

    public static float hull(ItemStack stack) {
        // Works on a copy of the tag, so reading never changes the stack.
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack with no stored value counts as full hull.
        float value = tag.contains(HULL_TAG) ? tag.getFloat(HULL_TAG) : MechSuitEntity.MAX_HULL;
        // NaN or infinite values fall back to full hull; anything else is clamped, so a stored -5
        // reads as 0.
        return Float.isFinite(value) ? Mth.clamp(value, 0.0F, MechSuitEntity.MAX_HULL) : MechSuitEntity.MAX_HULL;
    }

    static ItemStack packed(float health) {
        var stack = new ItemStack(JapaneseArcades.MECH_SUIT_ITEM.get());
        var tag = new CompoundTag();
        // Clamping here means an above-maximum health is stored as the maximum.
        tag.putFloat(HULL_TAG, Mth.clamp(health, 0.0F, MechSuitEntity.MAX_HULL));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var player = context.getPlayer();
        var level = context.getLevel();
        // Use without a player, by a spectator or by a rider fails, as does a click on any face
        // other than the top.
        if (player == null || player.isSpectator() || player.isPassenger() || context.getClickedFace() != Direction.UP)
            return InteractionResult.FAIL;

        // `support` is the clicked block and `base` is the block above it, where the mech will
        // stand.
        BlockPos support = context.getClickedPos(), base = support.above();
        if (!player.mayUseItemAt(base, Direction.UP, context.getItemInHand()) || !level.mayInteract(player, support))
            return InteractionResult.FAIL;

        Vec3 position = Vec3.atBottomCenterOf(base);
        // The box is sized from the mech entity type and placed at the bottom centre of `base`.
        var bounds = JapaneseArcades.MECH_SUIT.get().getDimensions().makeBoundingBox(position);
        // Placement fails if the area is unloaded or out of bounds, blocks collide, a living
        // non-spectator entity overlaps, the support's top is not sturdy, or liquid is present.
        if (!MechSuitEntity.loadedAndWithinBounds(level, bounds)
                || !level.noCollision(null, bounds)
                || !level.getEntities((Entity) null, bounds, entity -> entity.isAlive() && !entity.isSpectator()).isEmpty()
                || !level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)
                || level.containsAnyLiquid(bounds)) {
            // The message is sent only on the server, so it shows once.
            if (!level.isClientSide) player.displayClientMessage(Component.translatable("message.japanesearcades.mech.blocked"), true);
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide) {
            var mech = new MechSuitEntity(JapaneseArcades.MECH_SUIT.get(), level);
            mech.moveTo(position.x, position.y, position.z, player.getYRot(), 0.0F);
            // Owner and hull come from the player and stack, so a damaged mech redeploys damaged.
            mech.configure(player.getUUID(), hull(context.getItemInHand()));
            mech.setCustomName(context.getItemInHand().get(DataComponents.CUSTOM_NAME));
            // If the level refuses the entity, the item is kept.
            if (!level.addFreshEntity(mech)) return InteractionResult.FAIL;
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            level.playSound(null, mech.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, 1.0F, 0.6F);
            mech.gameEvent(GameEvent.ENTITY_PLACE, player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flags) {
        super.appendHoverText(stack, context, lines, flags);
        lines.add(Component.translatable("tooltip.japanesearcades.mech.deploy").withStyle(ChatFormatting.GRAY));
        // Rounds up, so a hull of 119.3 shows as 120.
        lines.add(Component.translatable("tooltip.japanesearcades.mech.hull", Mth.ceil(hull(stack)), 120).withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable("tooltip.japanesearcades.mech.repair").withStyle(ChatFormatting.GRAY));
    }
}
