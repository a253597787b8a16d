// Stand-in for Minecraft's EmptyPoolElement: the pool entry that places nothing.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class EmptyPoolElement extends StructurePoolElement {
    public static final EmptyPoolElement INSTANCE = new EmptyPoolElement();

    private EmptyPoolElement() { super(StructureTemplatePool.Projection.RIGID); }

    @Override public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) { return Vec3i.ZERO; }

    /**
     * Returns a one-block box at pos; Minecraft's empty element throws here instead.
     */
    @Override public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) { return new BoundingBox(pos); }

    @Override public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            BlockPos offset, BlockPos pos, Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) { return true; }

    @Override public String toString() { return "Empty"; }
}
