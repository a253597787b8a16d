// Stand-in for Minecraft's FlatLevelGeneratorSettings: the biome and layer list of a flat world.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layersInfo = new ArrayList<>();
    private final List<BlockState> layers = new ArrayList<>();

    /**
     * Ignores the structure overrides and lakes, which Minecraft's settings keep; the layer list
     * stays empty until updateLayers runs.
     */
    public FlatLevelGeneratorSettings(Optional<?> structureOverrides, Holder<Biome> biome, List<?> lakes) { this.biome = biome; }

    public Holder<Biome> getBiome() { return biome; }
    public List<FlatLayerInfo> getLayersInfo() { return layersInfo; }
    public List<BlockState> getLayers() { return layers; }

    public void updateLayers() {
        layers.clear();
        for (FlatLayerInfo info : layersInfo) for (int i = 0; i < info.getHeight(); i++) layers.add(info.getBlockState());
    }
}
