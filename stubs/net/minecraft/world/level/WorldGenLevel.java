// Stand-in for Minecraft's WorldGenLevel: the level view structure placement writes into.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
