/*
 * Item that places an ArcadePosterEntity showing one fixed painting variant, taken from the path
 * given at construction and never from the stack's data. useOn checks the clicked face, the player
 * and the variant registry, and builds the poster through createPoster. It spawns the poster on
 * the server and consumes one item only after every check passes.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public class ArcadePosterItem extends Item {
    /**
     * Key of the artwork; stack components are never read, so item data cannot change it.
     */
    private final ResourceKey<PaintingVariant> variant;

    public ArcadePosterItem(Properties properties, String path) {
        super(properties);
        variant = ArcadePosterEntity.variantKey(path);
    }

    /**
     * Builds the entity to place; an override changes the poster class while every check in useOn
     * still applies.
     */
    protected ArcadePosterEntity createPoster(Level level, BlockPos anchor, Direction facing, Holder<PaintingVariant> artwork) {
        return new ArcadePosterEntity(level, anchor, facing, artwork);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var facing = context.getClickedFace();
        if (!facing.getAxis().isHorizontal()) return InteractionResult.FAIL;

        var level = context.getLevel();
        var player = context.getPlayer();
        var stack = context.getItemInHand();
        // The poster is anchored in the block in front of the clicked face, not in the wall block
        // itself.
        var anchor = context.getClickedPos().relative(facing);
        // These player checks are skipped when the context has no player.
        if (player != null && (!player.isAlive() || player.isSpectator()
                || !player.mayUseItemAt(anchor, facing, stack))) {
            return InteractionResult.FAIL;
        }

        var artwork = level.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT).getHolder(variant);
        // A variant missing from the registry gives FAIL before any entity exists.
        if (artwork.isEmpty()) return InteractionResult.FAIL;

        var poster = createPoster(level, anchor, facing, artwork.get());
        // survives runs on both sides, so missing support or an obstruction returns FAIL before
        // anything is consumed.
        if (!poster.survives()) return InteractionResult.FAIL;
        if (!level.isClientSide) {
            // The spawn can be refused, for example by a canceled join event; returning here keeps
            // the item.
            if (!level.addFreshEntity(poster)) return InteractionResult.FAIL;
            poster.playPlacementSound();
            level.gameEvent(player, GameEvent.ENTITY_PLACE, poster.position());
        }
        // The client reaches this without spawning anything. consume leaves the stack unchanged
        // for a player with infinite materials, as in creative.
        stack.consume(1, player);
        // SUCCESS on the client, CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Every poster item shows the same gray translated line, whatever the stack.
        tooltip.add(Component.translatable("tooltip.japanesearcades.arcade_poster").withStyle(ChatFormatting.GRAY));
    }
}
