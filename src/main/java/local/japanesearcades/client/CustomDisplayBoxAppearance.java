package local.japanesearcades.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.MapColor;

/**
 * How a display box looks for the item it last held: the shell tint and the fit that scales and
 * centres the contents inside the glass. Fits are measured once per item and view and cached
 * until the models are reloaded.
 */
final class CustomDisplayBoxAppearance {
    /** An untinted shell, for an empty box or contents without a block colour. */
    private static final int WHITE = 0xFFFFFF;
    /** The largest width, height and depth the contents may take inside the glass, in blocks. */
    private static final float MAX_WIDTH = 0.55F;
    /**
     * The height limit is lower than the width and depth limits, so a cube-shaped model is bounded
     * by its height.
     */
    private static final float MAX_HEIGHT = 0.5F;
    private static final float MAX_DEPTH = 0.55F;
    /**
     * Looks are keyed by item and view only, so two stacks of one item share the look measured
     * from whichever stack came first, whatever their components.
     */
    private static final Map<Key, Look> LOOKS = new HashMap<>();

    private CustomDisplayBoxAppearance() {
    }

    /**
     * color is a 0xRRGGBB shell tint. x and z are the centre of the model's bounds, and y is its
     * lowest point, where the model stands.
     */
    record Look(int color, float scale, float x, float y, float z) {}

    private record Key(Item item, boolean straightOn) {}

    static Look of(ItemStack sample, boolean straightOn) {
        // The sample is only measured on a cache miss; later calls with the same item and view
        // return the stored look.
        return LOOKS.computeIfAbsent(new Key(sample.getItem(), straightOn), key -> measure(sample, straightOn));
    }

    /** Drops every cached look; called after each model reload. */
    static void clear() {
        LOOKS.clear();
    }

    private static Look measure(ItemStack sample, boolean straightOn) {
        MapColor mapColor = sample.getItem() instanceof BlockItem block ? block.getBlock().defaultMapColor() : MapColor.NONE;
        // Blocks whose map colour is NONE, and all non-block items, get the untinted shell.
        int color = mapColor == MapColor.NONE ? WHITE : mapColor.col;
        // An empty stack is never measured; it takes the fixed fit below.
        DisplayItemMeshes.Bounds bounds = sample.isEmpty() ? null : DisplayItemMeshes.INSTANCE.bounds(sample,
                straightOn ? ItemDisplayContext.NONE : ItemDisplayContext.GUI);
        // Items without a cached mesh get a fixed fit at scale 0.4: centred, standing on its lower
        // edge.
        if (bounds == null) {
            return new Look(color, 0.4F, 0F, -0.5F, 0F);
        }
        // Each axis fits its own limit and the tightest wins; the 0.001 floor keeps a flat axis
        // from dividing by zero.
        float scale = Math.min(MAX_WIDTH / Math.max(0.001F, bounds.maxX() - bounds.minX()),
                Math.min(MAX_HEIGHT / Math.max(0.001F, bounds.maxY() - bounds.minY()),
                        MAX_DEPTH / Math.max(0.001F, bounds.maxZ() - bounds.minZ())));
        // For example, bounds 1.0 wide, 0.25 high and 0.1 deep give min(0.55/1.0, 0.5/0.25,
        // 0.55/0.1) = min(0.55, 2.0, 5.5) = 0.55, so the width decides the scale.
        return new Look(color, scale, (bounds.minX() + bounds.maxX()) / 2F, bounds.minY(),
                (bounds.minZ() + bounds.maxZ()) / 2F);
    }
}
