/*
 * Ties the shared arcade poster item logic to the Wacca poster: the base class gets the
 * "wacca_poster" key, and createPoster builds a WaccaPosterEntity from the anchor, facing and
 * artwork it is handed.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class WaccaPosterItem extends ArcadePosterItem {
    public WaccaPosterItem(Item.Properties properties) {
        super(properties, "wacca_poster");
    }

    @Override
    protected ArcadePosterEntity createPoster(
            Level level, BlockPos anchor, Direction facing, Holder<PaintingVariant> artwork) {
        return new WaccaPosterEntity(level, anchor, facing, artwork);
    }
}
