/*
 * Gives each listed arcade item a flat model for GUI display while it keeps its detailed model
 * everywhere else. On the mod event bus, the extra item/gui/ models are registered so they get
 * baked. After baking, each listed item's inventory model is replaced by an InventoryModel, but
 * only when both the detailed model and the icon pass eligible. The wrapper draws the icon when
 * the GUI transform is applied and the detailed model for every other transform. Its overrides
 * hand foil stacks back the plain detailed model. renderFlatIcon and renderFull let other client
 * code draw either form on demand.
 */
package local.japanesearcades.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CabinetInventoryModels {
    /**
     * Item ids that may get a separate GUI icon; ids whose models fail eligible keep their normal
     * inventory model untouched.
     */
    private static final List<ResourceLocation> CABINETS = List.of(
        ResourceLocation.parse("japanesearcades:nostalgia_op3"),
        ResourceLocation.parse("japanesearcades:beatstream"),
        ResourceLocation.parse("japanesearcades:sound_voltex_valkyrie"),
        ResourceLocation.parse("japanesearcades:sound_voltex_nemsys"),
        ResourceLocation.parse("japanesearcades:wacca"), ResourceLocation.parse("japanesearcades:chunithm"),
        ResourceLocation.parse("japanesearcades:ongeki"), ResourceLocation.parse("japanesearcades:groove_coaster"),
        ResourceLocation.parse("japanesearcades:museca"), ResourceLocation.parse("japanesearcades:project_diva"),
        ResourceLocation.parse("japanesearcades:chrono_circle"),
        ResourceLocation.parse("japanesearcades:music_diver"),
        ResourceLocation.parse("japanesearcades:popn_music"), ResourceLocation.parse("japanesearcades:maimai"),
        ResourceLocation.parse("japanesearcades:ddr_supernova"),
        ResourceLocation.parse("japanesearcades:beatmania_iidx_lightning"), ResourceLocation.parse("japanesearcades:taiko"),
        ResourceLocation.parse("japanesearcades:initial_d"), ResourceLocation.parse("japanesearcades:jubeat"),
        ResourceLocation.parse("japanesearcades:arcade_kiosk"), ResourceLocation.parse("japanesearcades:gachapon"),
        ResourceLocation.parse("japanesearcades:hatsune_miku_figure"),
        ResourceLocation.parse("japanesearcades:kasane_teto_figure"),
        ResourceLocation.parse("japanesearcades:sleeping_fox_plush"),
        ResourceLocation.parse("japanesearcades:bombergirl"),
        ResourceLocation.parse("japanesearcades:gitadora_guitarfreaks"), ResourceLocation.parse("japanesearcades:gitadora_drummania"),
        ResourceLocation.parse("japanesearcades:claw_machine"),
        ResourceLocation.parse("japanesearcades:compact_claw_machine"));

    private CabinetInventoryModels() {}

    /**
     * Prefixes the path, so japanesearcades:beatstream maps to the standalone model
     * japanesearcades:item/gui/beatstream.
     */
    private static ModelResourceLocation iconLocation(ResourceLocation cabinet) {
        return ModelResourceLocation.standalone(cabinet.withPrefix("item/gui/"));
    }

    /**
     * The icon models are not referenced by any item, so they must be requested here or they would
     * be absent from the baked map that modelsBaked reads.
     */
    @SubscribeEvent
    public static void additionalModels(ModelEvent.RegisterAdditional event) {
        CABINETS.forEach(id -> event.register(iconLocation(id)));
    }

    @SubscribeEvent
    public static void modelsBaked(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        // The baked missing model is looked up once so eligible can reject any detailed or icon
        // model that failed to load and fell back to it.
        BakedModel missing = models.get(ModelBakery.MISSING_MODEL_VARIANT);
        for (ResourceLocation id : CABINETS) {
            ModelResourceLocation location = ModelResourceLocation.inventory(id);
            BakedModel detailed = models.get(location);
            BakedModel icon = models.get(iconLocation(id));
            // Both models must qualify; if either fails, the original inventory model stays in
            // place and renderFlatIcon later returns false for that item.
            if (eligible(detailed, missing) && eligible(icon, missing)) {
                models.put(location, new InventoryModel(detailed, icon));
            }
        }
    }

    /**
     * Rejects models that could not be wrapped faithfully: null or missing models, custom
     * renderers, and models with their own overrides, which InventoryModel would hide because it
     * replaces getOverrides. It then walks the unculled quads plus the quads for each of the six
     * faces, seven passes in all. It fails on any tinted quad or any quad using the
     * missing-texture sprite, and it requires at least one quad overall.
     */
    private static boolean eligible(@Nullable BakedModel model, @Nullable BakedModel missing) {
        if (model == null || model == missing || model.isCustomRenderer() || model.getOverrides() != ItemOverrides.EMPTY) return false;
        RandomSource random = RandomSource.create(42L);
        int count = 0;
        for (int side = -1; side < Direction.values().length; side++) {
            // Reseeding before every pass makes random-dependent quad lists come out the same on
            // each pass and on each run.
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, side < 0 ? null : Direction.values()[side], random)) {
                if (quad.isTinted() || quad.getSprite().contents().name().equals(MissingTextureAtlasSprite.getLocation())) return false;
                count++;
            }
        }
        return count > 0;
    }

    /**
     * Unwraps an InventoryModel to its detailed model; any other model is returned unchanged.
     */
    public static BakedModel full(BakedModel model) {
        return model instanceof InventoryModel inventory ? inventory.detailedModel() : model;
    }

    /** Renders the GUI icon of a cabinet that has one; returns false when nothing was drawn. */
    static boolean renderFlatIcon(ItemStack stack, int light, int overlay,
        PoseStack pose, MultiBufferSource buffers, @Nullable Level level) {
        // Foil stacks are excluded up front; the wrapper's overrides would resolve them to the
        // detailed model anyway, so they never count as having an icon.
        if (stack.isEmpty() || stack.hasFoil()) return false;
        ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
        // getModel runs the overrides' resolve, so a plain listed stack yields the wrapper itself,
        // while an unlisted or ineligible item yields some other model and the method reports
        // false.
        BakedModel model = renderer.getModel(stack, level, null, 0);
        if (!(model instanceof InventoryModel)) return false;
        // Passing the GUI context makes applyTransform switch to the icon model, so the flat icon
        // is what gets drawn even if the caller is not in a GUI.
        renderer.render(stack, ItemDisplayContext.GUI, false, pose, buffers, light, overlay, model);
        return true;
    }

    /** Renders the detailed model, bypassing the GUI icon. */
    static void renderFull(ItemStack stack, ItemDisplayContext context, int light, int overlay,
        PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int seed) {
        if (stack.isEmpty()) return;
        ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
        // Unwrapping first means applyTransform is the detailed model's own, so even the GUI
        // context shows the detailed model; the seed is passed on to override resolution.
        BakedModel model = full(renderer.getModel(stack, level, null, seed));
        renderer.render(stack, context, false, pose, buffers, light, overlay, model);
    }

    /** Wraps the detailed model and switches to the icon model for GUI transforms and lighting. */
    private static final class InventoryModel extends BakedModelWrapper<BakedModel> {
        /**
         * The flat model used only for the GUI transform and for the lighting flag.
         */
        private final BakedModel icon;
        /**
         * ItemRenderer.getModel calls resolve with the wrapper itself as model, so plain stacks
         * keep the wrapper and foil stacks get the unwrapped detailed model.
         */
        private final ItemOverrides overrides = new ItemOverrides() {
            @Override
            public BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                @Nullable LivingEntity entity, int seed) {
                // Enchanted stacks fall back to the plain detailed model.
                return stack.hasFoil() ? originalModel : model;
            }
        };

        private InventoryModel(BakedModel detailed, BakedModel icon) {
            super(detailed);
            this.icon = icon;
        }

        private BakedModel detailedModel() { return originalModel; }

        @Override public ItemOverrides getOverrides() { return overrides; }

        /**
         * Answered by the icon for every display context, not only GUI.
         */
        @Override public boolean usesBlockLight() { return icon.usesBlockLight(); }

        @Override
        public BakedModel applyTransform(ItemDisplayContext transform, PoseStack pose, boolean applyLeftHand) {
            return (transform == ItemDisplayContext.GUI ? icon : originalModel).applyTransform(transform, pose, applyLeftHand);
        }
    }
}
