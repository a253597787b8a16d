/*
 * Draws the front of a gachapon machine: up to nine prize icons in a 3-by-3 grid, the price item
 * with its count as text, and a crank model rotated by crank progress. The pose is first turned to
 * the block's facing, so every offset is written for one orientation. Crank progress blends the
 * server's tick count with local game time between updates. It uses a per-machine sample held in a
 * weak map, which is emptied for a machine whenever that machine stops cranking.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import local.japanesearcades.GachaponBlock;
import local.japanesearcades.GachaponBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class GachaponRenderer implements BlockEntityRenderer<GachaponBlockEntity> {

    public static final ModelResourceLocation CRANK_MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("japanesearcades", "block/gachapon_crank"));

    private final Font font;
    private final DisplayItemMeshes prizeMeshes = DisplayItemMeshes.INSTANCE;
    /**
     * Weak keys let an entry go once its block entity is no longer referenced anywhere else.
     */
    private final Map<GachaponBlockEntity, CrankSample> crankSamples = new WeakHashMap<>();

    public GachaponRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    @Override
    public void render(GachaponBlockEntity machine, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay) {
        poseStack.pushPose();
        Direction facing = machine.getBlockState().getValue(GachaponBlock.FACING);
        poseStack.translate(0.5D, 0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180F;
            case EAST -> -90F;
            case WEST -> 90F;
            default -> 0F;
        }));
        poseStack.translate(-0.5D, 0D, -0.5D);

        // Offsets are in sixteenths. Columns move left by 3.9 from x 11.9 and rows move down by
        // 1.97 from y 13.72, so index 4, the middle, lands at x 8.0, y 11.75.
        for (int index = 0; index < 9; index++) {
            ItemStack prize = machine.getRewardDisplay(index);
            if (prize.isEmpty()) continue;
            double x = (15D - 3.1D - 3.9D * (index % 3)) / 16D;
            double y = (15.8D - 2.08D - 1.97D * (index / 3)) / 16D;
            icon(prize, x, y, 0.0925D, 0.096875D, machine,
                    poseStack, buffers, light, overlay);
        }

        ItemStack price = machine.getPrice();
        if (!price.isEmpty()) {
            icon(price, 0.740625D, 0.4375D, 0.0575D, 0.056875D, machine,
                    poseStack, buffers, light, overlay);
        }

        poseStack.pushPose();
        // Crank pivot at (8.2, 5, 1) in sixteenths. Rotation about Z makes one full turn as
        // progress goes from 0 to 1.
        poseStack.translate(8.2D / 16D, 5D / 16D, 1D / 16D);
        float progress = crankProgress(machine, partialTick);
        poseStack.mulPose(Axis.ZP.rotationDegrees(progress * 360F));
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel crank = minecraft.getModelManager().getModel(CRANK_MODEL);
        // A fixed seed keeps the model's render-type choice the same on every frame. Each type is
        // drawn into its entity render-type buffer.
        for (RenderType renderType : crank.getRenderTypes(
                machine.getBlockState(), RandomSource.create(42L), ModelData.EMPTY)) {
            minecraft.getBlockRenderer().getModelRenderer().renderModel(
                    poseStack.last(), buffers.getBuffer(RenderTypeHelper.getEntityRenderType(renderType, false)),
                    machine.getBlockState(), crank, 1F, 1F, 1F, light, overlay,
                    ModelData.EMPTY, renderType);
        }
        poseStack.popPose();

        if (!price.isEmpty()) {
            // Count text such as "3 X", centred at (13.66, 7) sixteenths. It is drawn after the
            // crank pose has been popped, so it does not rotate.
            text(Component.literal(price.getCount() + " X"), 13.66D / 16D, 7D / 16D,
                    0.058125D, 0.0067F, 0xFFFFFF, poseStack, buffers, light);
        }
        poseStack.popPose();
    }

    /**
     * Returns crank rotation as a fraction from 0 to 1, built from the server's crank ticks plus
     * up to two ticks of local interpolation.
     */
    private float crankProgress(GachaponBlockEntity machine, float partialTick) {
        int serverTicks = machine.getCrankTicks();
        // Nothing to animate: the cached sample is dropped and the crank rests at 0.
        if (serverTicks <= 0 || machine.getLevel() == null) {
            crankSamples.remove(machine);
            return 0F;
        }
        // Ticks remain but cranking has stopped, so the server value is shown as-is without
        // interpolation.
        if (!machine.isCranking()) {
            crankSamples.remove(machine);
            return serverTicks / (float) GachaponBlockEntity.CRANK_DURATION;
        }

        long now = machine.getLevel().getGameTime();
        CrankSample sample = crankSamples.get(machine);
        // A changed server tick count restarts the sample at the current game time, so local
        // advance is measured from the moment this client saw the new value.
        if (sample == null || sample.ticks != serverTicks) {
            sample = new CrankSample(serverTicks, now);
            crankSamples.put(machine, sample);
        }
        // Local advance is clamped to between 0 and 2 ticks, so if updates stop the crank runs at
        // most two ticks ahead. Example: ticks 10, seen 1.5 game ticks ago, with partialTick 0.5,
        // gives rendered = 2 and progress (10 + 2) / CRANK_DURATION, capped at 1.
        float rendered = Math.min(2F,
                Math.max(0F, now - sample.receivedAt + partialTick));
        return Math.min(1F, (sample.ticks + rendered) / GachaponBlockEntity.CRANK_DURATION);
    }

    /**
     * The last server tick count seen, and the game time when it was first seen.
     */
    private record CrankSample(int ticks, long receivedAt) {}

    /**
     * Draws an item as a thin icon, turned 180 degrees to face outward and squashed to a depth of
     * 0.005. It tries a flat icon first, then a prize mesh, and finally the full model in the GUI
     * context.
     */
    private void icon(ItemStack item, double x, double y, double z, double size,
                      GachaponBlockEntity machine, PoseStack poseStack,
                      MultiBufferSource buffers, int light, int overlay) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        poseStack.scale((float) size, (float) size, 0.005F);
        if (!CabinetInventoryModels.renderFlatIcon(item, light, overlay,
                poseStack, buffers, machine.getLevel())
                && !prizeMeshes.render(item, poseStack, buffers, light, overlay)) {
            CabinetInventoryModels.renderFull(item, ItemDisplayContext.GUI, light, overlay,
                    poseStack, buffers, machine.getLevel(), 0);
        }
        poseStack.popPose();
    }

    private void text(Component value, double x, double y, double z, float scale,
                      int color, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        // The negative Y scale flips the font's downward Y axis so the text is upright. The
        // half-width and half-line-height offsets then centre it on (x, y).
        poseStack.scale(scale, -scale, scale);
        font.drawInBatch(value, -font.width(value) / 2F, -font.lineHeight / 2F,
                color, false, poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
        poseStack.popPose();
    }
}
