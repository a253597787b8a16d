// Stand-in for Minecraft's StructurePoolElement: a pool entry, single or empty, coded as the pool files give it; placement is plain.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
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
    private static final String SINGLE = "minecraft:single_pool_element", EMPTY = "minecraft:empty_pool_element";
    /**
     * Accepts only the single and empty element types and fails on any other, such as the list,
     * feature or legacy elements that Minecraft decodes.
     */
    public static final Codec<StructurePoolElement> CODEC = Codec.STRING
            .validate(type -> type.equals(SINGLE) || type.equals(EMPTY) ? DataResult.success(type) : DataResult.error(() -> "Unknown pool element type: " + type))
            .dispatch("element_type", e -> e instanceof SinglePoolElement ? SINGLE : EMPTY,
                    type -> type.equals(SINGLE) ? SinglePoolElement.CODEC : MapCodec.unit(EmptyPoolElement.INSTANCE));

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
}
