// Stand-in for Minecraft's SinglePoolElement: names one structure template and keeps its processors; placement uses the template manager.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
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
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    public static final MapCodec<SinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("location").forGetter(e -> e.template),
            StructureProcessorType.SINGLE_CODEC.listOf().fieldOf("processors").forGetter(e -> e.processors),
            StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection)
    ).apply(instance, SinglePoolElement::new));

    protected final ResourceLocation template;
    private final List<StructureProcessor> processors;

    protected SinglePoolElement(ResourceLocation template, StructureTemplatePool.Projection projection) { this(template, List.of(), projection); }

    protected SinglePoolElement(ResourceLocation template, List<StructureProcessor> processors, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
        this.processors = processors;
    }

    public ResourceLocation getTemplateLocation() { return template; }

    private StructureTemplate template(StructureTemplateManager manager) { return manager.getOrCreate(template); }

    @Override public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) { return template(manager).getSize(rotation); }

    @Override public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return template(manager).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            BlockPos offset, BlockPos pos, Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) {
        // Places with the rotation alone: the processors, clipping box, liquid settings and
        // keepJigsaws are ignored, where Minecraft's element feeds them into its place settings.
        return template(manager).placeInWorld(level, offset, pos, new StructurePlaceSettings().setRotation(rotation), random, 18);
    }

    @Override public boolean equals(Object o) { return o instanceof SinglePoolElement s && s.template.equals(template) && s.processors.equals(processors) && s.getProjection() == getProjection(); }
    @Override public int hashCode() { return template.hashCode(); }
    @Override public String toString() { return "Single[" + template + "]"; }
}
