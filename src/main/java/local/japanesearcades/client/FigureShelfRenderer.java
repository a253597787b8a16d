/*
 * Draws the figures stored in a shelf block entity as small standing models on the shelf. Each
 * frame the pose is first turned to the block's facing. Each non-empty slot is then placed by its
 * index and the shelf's row count, and scaled by a fit measured once per baked model. It is drawn
 * through DisplayItemMeshes, falling back to CabinetInventoryModels.renderFull when that returns
 * false. A fit is measured by rendering the model once into a vertex consumer that only records
 * its bounding box, and fits stay in a static identity map until clear() empties it.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.Map;

import local.japanesearcades.FigureShelfBlock;
import local.japanesearcades.FigureShelfBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class FigureShelfRenderer implements BlockEntityRenderer<FigureShelfBlockEntity> {

    /**
     * Keyed by object identity rather than equality, so each distinct baked model object is
     * measured once; nothing is removed until clear() runs.
     */
    private static final Map<BakedModel, Fit> FITS = new IdentityHashMap<>();

    /**
     * Scale to apply, plus the model-space point (horizontal centre, lowest Y) that is moved onto
     * the slot position so the figure stands centred on the shelf floor.
     */
    private record Fit(float scale, float centerX, float bottom, float centerZ) {
    }

    public FigureShelfRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    /**
     * Drops every cached fit, so each model is measured again the next time it is rendered.
     */
    static void clear() {
        FITS.clear();
    }

    @Override
    public int getViewDistance() {
        return 24;
    }

    @Override
    public void render(FigureShelfBlockEntity shelf, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.getInstance();
        poseStack.pushPose();
        poseStack.translate(0.5D, 0D, 0.5D);
        // Rotates about the block centre so that slot offsets, written for the default 0-degree
        // facing, follow the block's facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (shelf.getBlockState().getValue(FigureShelfBlock.FACING)) {
            case SOUTH -> 180F;
            case EAST -> -90F;
            case WEST -> 90F;
            default -> 0F;
        }));
        poseStack.translate(-0.5D, 0D, -0.5D);
        for (int index = 0; index < shelf.size(); index++) {
            ItemStack figure = shelf.item(index);
            if (figure.isEmpty()) {
                continue;
            }
            BakedModel model = CabinetInventoryModels.full(minecraft.getItemRenderer().getModel(
                    figure, minecraft.level, null, 0));
            // measure runs only for a model not yet in the map, using whichever stack first
            // brought that model here.
            Fit fit = FITS.computeIfAbsent(model, ignored -> measure(figure, model));
            poseStack.pushPose();
            // Offsets are in sixteenths of a block. With two rows, slots 0–3 sit at y 1 and slots
            // 4–7 at y 9 (index 5: 1 + 1*8 = 9); a one-row shelf puts every slot at y 3. Columns
            // step about 3.67 leftward from x 13.5, so index % 4 = 3 lands at 13.5 - 11 = 2.5.
            double yPixels = shelf.rows() == 2 ? 1 + (index / 4) * 8 : 3D;
            double xPixels = 13.5D - (index % 4) * (132D / 36D);
            poseStack.translate(xPixels / 16D, yPixels / 16D + 0.001D,
                    shelf.rows() == 2 ? 0.65625D : 0.71875D);
            // Scaling comes before the model offset, so the offset is applied in unscaled model
            // units and the measured bottom-centre ends exactly on the slot point.
            poseStack.scale(fit.scale, fit.scale, fit.scale);
            poseStack.translate(-fit.centerX, -fit.bottom, -fit.centerZ);
            // When DisplayItemMeshes reports it drew nothing, the full baked model is rendered
            // instead.
            if (!DisplayItemMeshes.INSTANCE.render(figure, poseStack, buffers, light, overlay,
                    true, ItemDisplayContext.NONE)) {
                CabinetInventoryModels.renderFull(figure, ItemDisplayContext.NONE, light, overlay,
                        poseStack, buffers, minecraft.level, 0);
            }
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Renders a single copy of the stack with glint forced off and an identity pose into a Bounds
     * consumer. Custom-renderer models are skipped, which leaves the bounds infinite so the
     * fallback fit applies.
     */
    private static Fit measure(ItemStack figure, BakedModel model) {
        Bounds bounds = new Bounds();
        if (!model.isCustomRenderer()) {
            ItemStack sample = figure.copyWithCount(1);
            sample.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
            Minecraft.getInstance().getItemRenderer().render(sample, ItemDisplayContext.NONE, false,
                    new PoseStack(), ignored -> bounds, 0, 0, model);
        }
        // No vertex was recorded. Use a fixed scale of 0.2 and a bottom of -0.5, which lifts the
        // model by half a model unit.
        if (!Float.isFinite(bounds.minX)) {
            return new Fit(0.2F, 0F, -0.5F, 0F);
        }
        // Largest scale, at most 0.6, that fits the box within 0.196875 wide, 0.35625 tall and
        // 0.375 deep. Spans are floored at 0.001 so flat models do not divide by zero. Example: a
        // box 1 by 1 by 0.0625 gives min(0.196875, 0.35625, 6) = 0.196875.
        float fitScale = Math.min(0.6F, Math.min(0.196875F / Math.max(0.001F, bounds.maxX - bounds.minX),
                Math.min(0.35625F / Math.max(0.001F, bounds.maxY - bounds.minY),
                        0.375F / Math.max(0.001F, bounds.maxZ - bounds.minZ))));
        return new Fit(fitScale, (bounds.minX + bounds.maxX) / 2F, bounds.minY, (bounds.minZ + bounds.maxZ) / 2F);
    }

    /**
     * Vertex consumer that keeps only the running min and max of vertex positions, accepting and
     * discarding colour, UV and normal data. Because the bounds start at opposite infinities, an
     * instance that never received a vertex still has an infinite minX, which measure checks.
     */
    private static final class Bounds implements VertexConsumer {

        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
