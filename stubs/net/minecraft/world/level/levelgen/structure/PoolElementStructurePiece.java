// Stand-in for Minecraft's PoolElementStructurePiece: a pool element placed at a position and rotation.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    protected final Rotation rotation;
    private final StructureTemplateManager structureTemplateManager;
    private final LiquidSettings liquidSettings;

    /**
     * Drops groundLevelDelta, which Minecraft's piece stores and returns from getGroundLevelDelta;
     * no junctions are kept either.
     */
    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position, int groundLevelDelta, Rotation rotation, BoundingBox box, LiquidSettings liquidSettings) {
        super(box);
        this.structureTemplateManager = manager; this.element = element; this.position = position; this.rotation = rotation; this.liquidSettings = liquidSettings;
    }

    public void place(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox box, BlockPos pos, boolean keepJigsaws) {
        element.place(structureTemplateManager, level, structureManager, generator, position, pos, rotation, box, random, liquidSettings, keepJigsaws);
    }

    @Override public void move(int x, int y, int z) { super.move(x, y, z); position = position.offset(x, y, z); }

    public BlockPos getPosition() { return position; }
    public Rotation getRotation() { return rotation; }
}
