// Stand-in for Minecraft's ItemRenderer: resolves item models and writes their quads into the buffers (or calls the item's custom renderer).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private final ItemModelShaper itemModelShaper;

    public ItemRenderer(ModelManager modelManager) { this.itemModelShaper = new ItemModelShaper(modelManager); }

    public ItemModelShaper getItemModelShaper() { return itemModelShaper; }

    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        BakedModel model = itemModelShaper.getItemModel(stack);
        BakedModel resolved = model.getOverrides().resolve(model, stack, level instanceof ClientLevel client ? client : null, entity, seed);
        return resolved == null ? itemModelShaper.getModelManager().getMissingModel() : resolved;
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay, BakedModel model) {
        if (stack.isEmpty()) return;
        poseStack.pushPose();
        model = model.applyTransform(displayContext, poseStack, leftHand);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        // Custom-renderer models go to the item's own renderer; other models write every pass and
        // render type, but no enchantment-glint buffer is used, unlike Minecraft.
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        } else {
            for (BakedModel pass : model.getRenderPasses(stack, true))
                for (RenderType type : pass.getRenderTypes(stack, true))
                    renderModelLists(pass, stack, packedLight, packedOverlay, poseStack, bufferSource.getBuffer(type));
        }
        poseStack.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack poseStack, VertexConsumer buffer) {
        RandomSource random = RandomSource.create();
        for (int side = -1; side < 6; side++) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, side < 0 ? null : Direction.values()[side], random))
                buffer.putBulkData(poseStack.last(), quad, 1F, 1F, 1F, 1F, packedLight, packedOverlay, true);
        }
    }
}
