// Stand-in for Minecraft's ServerChunkCache: only hands out the chunk generator and its random state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class ServerChunkCache {
    private final ChunkGenerator generator = new FlatLevelSource(new FlatLevelGeneratorSettings(java.util.Optional.empty(), null, java.util.List.of()));
    private final RandomState randomState = new RandomState();

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
}
