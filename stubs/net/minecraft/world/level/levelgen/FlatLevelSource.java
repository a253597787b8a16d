// Stand-in for Minecraft's FlatLevelSource: heights and columns from the flat layer list.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new BiomeSource(settings.getBiome()));
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() { return settings; }

    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        List<BlockState> layers = settings.getLayers();
        for (int i = Math.min(layers.size(), level.getMaxBuildHeight() - level.getMinBuildHeight()) - 1; i >= 0; i--) {
            BlockState state = layers.get(i);
            if (state != null && type.isOpaque().test(state)) return level.getMinBuildHeight() + i + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        List<BlockState> layers = settings.getLayers();
        // Pads the column with air up to the full level height, where Minecraft's array stops at
        // the last layer.
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = i < layers.size() && layers.get(i) != null ? layers.get(i) : Blocks.AIR.defaultBlockState();
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
