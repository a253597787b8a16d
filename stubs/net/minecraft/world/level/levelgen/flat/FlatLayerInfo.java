// Stand-in for Minecraft's FlatLayerInfo: a layer of one block, some blocks thick.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLayerInfo {
    private final Block block;
    private final int height;

    public FlatLayerInfo(int height, Block block) { this.height = height; this.block = block; }

    public int getHeight() { return height; }
    public BlockState getBlockState() { return block.defaultBlockState(); }
}
