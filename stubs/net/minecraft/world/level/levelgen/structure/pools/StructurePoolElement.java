// Stand-in for Minecraft's StructurePoolElement: a pool entry; encoded as a plain string, placement is plain.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    public static final Codec<StructurePoolElement> CODEC = Codec.STRING.xmap(StructurePoolElement::decode, StructurePoolElement::encode);

    private StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) { this.projection = projection; }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return projection -> new SinglePoolElement(ResourceLocation.parse(id), projection);
    }

    public static Function<StructureTemplatePool.Projection, EmptyPoolElement> empty() { return projection -> EmptyPoolElement.INSTANCE; }

    public abstract Vec3i getSize(StructureTemplateManager manager, Rotation rotation);

    public abstract BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation);

    public abstract boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            BlockPos offset, BlockPos pos, Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws);

    public StructureTemplatePool.Projection getProjection() { return projection; }

    public StructurePoolElement setProjection(StructureTemplatePool.Projection projection) { this.projection = projection; return this; }

    private static StructurePoolElement decode(String s) {
        String[] parts = s.split(" ");
        return parts[0].equals("single") ? new SinglePoolElement(ResourceLocation.parse(parts[1]), StructureTemplatePool.Projection.byName(parts[2])) : EmptyPoolElement.INSTANCE;
    }

    private static String encode(StructurePoolElement e) {
        return e instanceof SinglePoolElement s ? "single " + s.getTemplateLocation() + " " + s.getProjection().getName() : "empty";
    }
}
