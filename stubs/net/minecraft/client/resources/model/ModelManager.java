// Stand-in for Minecraft's ModelManager: a map of baked models by location; unknown locations give the (empty) missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    /** Baked models by location; the host or a test may fill it. */
    public final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    /**
     * An empty model with no quads, where Minecraft's missing model is a cube textured with the
     * missing texture.
     */
    private final BakedModel missingModel = new BakedModel() {
        private final TextureAtlasSprite particle = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
                new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16), 16, 16, 0, 0);
        @Override public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction direction, RandomSource random) { return List.of(); }
        @Override public boolean useAmbientOcclusion() { return true; }
        @Override public boolean isGui3d() { return false; }
        @Override public boolean usesBlockLight() { return true; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return particle; }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    };

    public ModelManager() { bakedRegistry.put(ModelBakery.MISSING_MODEL_VARIANT, missingModel); }

    public BakedModel getModel(ModelResourceLocation location) { return bakedRegistry.getOrDefault(location, missingModel); }
    public BakedModel getMissingModel() { return missingModel; }
}
