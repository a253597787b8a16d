// Stand-in for Minecraft's LevelChunk: a view over a 16x16 column of the level with its unsaved flag.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public boolean isUnsaved() { return unsaved; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    /**
     * Reads through the level at the given position, even outside this chunk; Minecraft's chunk
     * reads its own sections at the position's local coordinates.
     */
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
}
