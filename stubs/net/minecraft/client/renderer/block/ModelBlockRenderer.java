// Stand-in for Minecraft's ModelBlockRenderer: writes a model's quads into the consumer; no lighting or culling.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model, float red, float green, float blue,
                            int packedLight, int packedOverlay, ModelData modelData, @Nullable RenderType renderType) {
        RandomSource random = RandomSource.create();
        for (int side = -1; side < 6; side++) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side < 0 ? null : Direction.values()[side], random, modelData, renderType)) {
                // Tint multipliers pass through unclamped, where Minecraft clamps them to 0..1.
                float r = quad.isTinted() ? red : 1F, g = quad.isTinted() ? green : 1F, b = quad.isTinted() ? blue : 1F;
                consumer.putBulkData(pose, quad, r, g, b, 1F, packedLight, packedOverlay, false);
            }
        }
    }
}
