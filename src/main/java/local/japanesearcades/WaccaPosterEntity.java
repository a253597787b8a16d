/*
 * A wall poster entity that shows the "wacca_poster" painting variant, with the rest of its
 * behaviour inherited from ArcadePosterEntity. The positioned constructor takes the registered
 * WACCA poster entity type, then places it with initialize, and posterItem names the WACCA poster
 * item.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class WaccaPosterEntity extends ArcadePosterEntity {
    public static final ResourceKey<PaintingVariant> VARIANT = variantKey("wacca_poster");

    public WaccaPosterEntity(EntityType<? extends WaccaPosterEntity> type, Level level) {
        super(type, level);
    }

    public WaccaPosterEntity(Level level, BlockPos pos, Direction facing, Holder<PaintingVariant> variant) {
        this(JapaneseArcades.WACCA_POSTER_ENTITY.get(), level);
        initialize(pos, facing, variant);
    }

    @Override
    protected Item posterItem() {
        return JapaneseArcades.WACCA_POSTER.get();
    }
}
