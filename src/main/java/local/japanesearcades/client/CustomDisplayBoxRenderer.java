/*
 * Renders the custom display box both as a placed block and as an item. The block path turns the
 * pose to the block's FACING and calls the shared draw. That method paints the shell model tinted
 * by the appearance colour, then the contained item (through DisplayItemMeshes first, with
 * CabinetInventoryModels as fallback), then a scaled text label. The item path tries
 * CustomDisplayBoxGuiCache for top-level GUI stacks before falling back to draw. A static depth
 * counter shared by both paths bounds how deeply draw can nest.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import local.japanesearcades.CustomDisplayBoxBlock;
import local.japanesearcades.CustomDisplayBoxBlockEntity;
import local.japanesearcades.CustomDisplayBoxData;
import local.japanesearcades.JapaneseArcades;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Draws the custom display box: its tinted shell, the contained item and a name label. */
public final class CustomDisplayBoxRenderer implements BlockEntityRenderer<CustomDisplayBoxBlockEntity> {
    public static final ModelResourceLocation SHELL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("japanesearcades",
                    "block/custom_display_box")
    );
    private static final ResourceLocation LABEL_FONT = ResourceLocation.fromNamespaceAndPath("japanesearcades",
            "custom_display_box");
    /**
     * Counts the draw calls currently on the stack across every caller, including the item
     * renderer; draw refuses to start when two are already active, so nesting stops at two levels.
     */
    private static int renderDepth;

    public CustomDisplayBoxRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Limits how far away, in blocks, this renderer is drawn to 32.
     */
    @Override
    public int getViewDistance() {
        return 32;
    }

    @Override
    public void render(CustomDisplayBoxBlockEntity box, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Rotates about the block centre: shift to the centre, turn by facing (SOUTH 180°, EAST
        // -90°, WEST 90°, anything else 0°), then shift back, so the box turns in place inside its
        // block.
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (box.getBlockState()
                .getValue(CustomDisplayBoxBlock.FACING)) {
            case SOUTH -> 180f; case EAST -> -90f; case WEST -> 90f; default -> 0f;
        }));
        pose.translate(-0.5, 0, -0.5);
        // Placed blocks cull faces turned away from the eye; the item renderer passes false
        // instead.
        draw(box.data(), pose, buffers, light, overlay, true);
        pose.popPose();
    }

    static void draw(CustomDisplayBoxData data, PoseStack pose, MultiBufferSource buffers,
                     int light, int overlay, boolean cullFromEye) {
        // Returns before touching the counter, so only calls that pass this check decrement it in
        // finally, and the count stays balanced even when rendering throws.
        if (renderDepth >= 2) return;
        renderDepth++;
        try {
            Minecraft mc = Minecraft.getInstance();
            ItemStack sample = data.retainedItem();
            var look = CustomDisplayBoxAppearance.of(sample, data.straightOn());
            BakedModel shell = mc.getModelManager().getModel(SHELL);
            BlockState shellState = JapaneseArcades.CUSTOM_DISPLAY_BOX.get().defaultBlockState();
            int color = look.color();
            // The shell is drawn once for each render type the model reports for the default
            // state, each through the entity variant of that type.
            for (RenderType type : shell.getRenderTypes(shellState, RandomSource.create(42), ModelData.EMPTY)) {
                // Tint channels come from the packed RGB colour: for 0xFF8040 red is 255/255 =
                // 1.0, green 128/255 ≈ 0.50 and blue 64/255 ≈ 0.25.
                mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(),
                        buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false)),
                        shellState, shell, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f,
                        (color & 255) / 255f, light, overlay, ModelData.EMPTY, type);
            }
            ItemStack contents = data.containedItem();
            // Skips empty slots and any contained stack that is itself a custom display box item.
            if (!contents.isEmpty() && !contents.is(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get())) {
                pose.pushPose();
                pose.translate(0.5, .432, 0.49);
                // A block item counts as standing only if its model has no custom renderer;
                // straight-on boxes leave such items unrotated and turn everything else 180° to
                // face out.
                boolean standingModel = contents.getItem() instanceof BlockItem && !mc.getItemRenderer()
                        .getModel(contents, mc.level, mc.player, 0).isCustomRenderer();
                if (!data.straightOn() || !standingModel) pose.mulPose(Axis.YP.rotationDegrees(180));
                pose.scale(look.scale(), look.scale(), look.scale());
                pose.translate(-look.x(), -look.y(), -look.z());
                // Straight-on boxes draw the item with no display transform, others with the GUI
                // transform; the same context also keys the mesh cache.
                ItemDisplayContext transform = data.straightOn() ? ItemDisplayContext.NONE : ItemDisplayContext.GUI;
                // The mesh cache returns false when it cannot draw the stack, and only then is
                // CabinetInventoryModels.renderFull used.
                if (!DisplayItemMeshes.INSTANCE.render(contents, pose, buffers, light, overlay, cullFromEye, transform))
                    CabinetInventoryModels.renderFull(contents, transform, light, overlay, pose, buffers, mc.level, 0);
                pose.popPose();
            }

            // With no retained item the label falls back to a translatable default name.
            Component name = sample.isEmpty() ? Component.translatable("label.japanesearcades.custom_display_box") : sample.getHoverName();
            String label = name.getString();
            // Counts code points rather than chars, so a surrogate pair is never split: a
            // 60-code-point name becomes its first 47 code points plus the ellipsis, 48 in all.
            if (label.codePointCount(0, label.length()) > 48)
                label = label.substring(0, label.offsetByCodePoints(0, 47)) + "…";
            Component shown = Component.literal(label).setStyle(Style.EMPTY.withFont(LABEL_FONT));
            int width = mc.font.width(shown);
            // Uses at most 0.0045 per font unit but shrinks wider labels to span 0.505 blocks:
            // width 100 gives 0.00505, so 0.0045 wins, while width 200 gives 0.002525. Math.max
            // keeps an empty label's zero width from dividing by zero.
            float textScale = Math.min(0.0045f, 0.505f / Math.max(1, width));
            pose.pushPose();
            pose.translate(0.5, 0.082, 0.75D * 0.6625D / 2D);
            pose.mulPose(Axis.YP.rotationDegrees(180));
            // Negative Y flips the font's downward-growing y axis so the text reads upright.
            pose.scale(textScale, -textScale, textScale);
            // Starting at minus half the width centres the label on the translated point.
            mc.font.drawInBatch(shown, -width / 2f, 0, 0xFFF3F3ED, false, pose.last().pose(),
                    buffers, Font.DisplayMode.NORMAL, 0, light);
            pose.popPose();
        } finally {
            renderDepth--;
        }
    }

    /** Inventory-item renderer; GUI stacks use the cached preview when it is available. */
    static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        ItemRenderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            CustomDisplayBoxData data = CustomDisplayBoxData.from(stack);
            // Nested calls (renderDepth above 0) and non-GUI contexts skip the cache and draw the
            // box directly, as does a GUI call for which the cache returns false.
            if (context == ItemDisplayContext.GUI && renderDepth == 0
                    && CustomDisplayBoxGuiCache.render(stack, data, pose, buffers, light, overlay)) return;
            draw(data, pose, buffers, light, overlay, false);
        }
    }
}
