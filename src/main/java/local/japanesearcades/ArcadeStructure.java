/*
 * Defines a jigsaw structure type that first lays out its pieces and then rejects the layout
 * unless the ground under it is suitable. findGenerationPoint asks JigsawPlacement for pieces from
 * the configured start pool at the chunk's minimum corner. suitableTerrain then samples the base
 * terrain under the resulting bounding box. Nothing generates while ArcadeWorldgenConfig reports
 * standalone generation as disabled.
 */
package local.japanesearcades;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

/**
 * A standalone jigsaw arcade structure that only generates on dry, solid and nearly flat terrain.
 */
public final class ArcadeStructure extends Structure {
    /**
     * start_pool is required. The slope limit defaults to 3 (range 0–12) and the surface offset
     * defaults to -1 (range -16–16); values outside these ranges fail to decode.
     */
    public static final MapCodec<ArcadeStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Structure.settingsCodec(instance),
        StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(s -> s.startPool),
        Codec.intRange(0, 12).optionalFieldOf("max_terrain_height_difference", 3).forGetter(s -> s.maxSlope),
        Codec.intRange(-16, 16).optionalFieldOf("surface_height_offset", -1).forGetter(s -> s.surfaceOffset)
    ).apply(instance, ArcadeStructure::new));

    private final Holder<StructureTemplatePool> startPool;
    private final int maxSlope;
    private final int surfaceOffset;

    public ArcadeStructure(Structure.StructureSettings settings, Holder<StructureTemplatePool> startPool,
                           int maxSlope, int surfaceOffset) {
        super(settings);
        this.startPool = startPool;
        this.maxSlope = maxSlope;
        this.surfaceOffset = surfaceOffset;
    }

    @Override protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext ctx) {
        if (!ArcadeWorldgenConfig.standaloneEnabled()) return Optional.empty();
        // Because a heightmap is passed to JigsawPlacement, this Y is added to the surface height,
        // so the default -1 sinks the start piece by one block.
        BlockPos start = new BlockPos(ctx.chunkPos().getMinBlockX(), surfaceOffset, ctx.chunkPos().getMinBlockZ());
        // Arguments: no start jigsaw name, depth 1, no expansion hack, surface projection, a
        // 32-block distance limit from the centre, two blocks of top padding and waterlogging
        // ignored.
        Optional<GenerationStub> candidate = JigsawPlacement.addPieces(
            ctx, this.startPool, Optional.empty(), 1, start, false, Optional.of(Heightmap.Types.WORLD_SURFACE_WG),
            32, PoolAliasLookup.EMPTY, new DimensionPadding(0, 2), LiquidSettings.IGNORE_WATERLOGGING);
        if (candidate.isEmpty()) return Optional.empty();

        StructurePiecesBuilder pieces = candidate.get().getPiecesBuilder();
        // An empty layout or a failed terrain check yields no stub. Otherwise the stub reuses the
        // pieces already built.
        if (pieces.isEmpty() || !suitableTerrain(ctx, pieces.getBoundingBox(), this.maxSlope)) return Optional.empty();
        return Optional.of(new GenerationStub(candidate.get().position(), Either.right(pieces)));
    }

    /**
     * After the build-height check, nine points of the footprint are sampled: the corners, edge
     * midpoints and centre.
     */
    static boolean suitableTerrain(Structure.GenerationContext ctx, BoundingBox box, int maxSlope) {
        // Keep the full bounds within build height and the sampled floor dry, solid and near flat.
        if (box.minY() < ctx.heightAccessor().getMinBuildHeight() || box.maxY() + 2 >= ctx.heightAccessor().getMaxBuildHeight()) return false;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // Integer halving gives the midpoints; e.g. minX 0 and maxX 15 sample x at 0, 7 and 15.
        int[] xs = {box.minX(), (box.minX() + box.maxX()) / 2, box.maxX()};
        int[] zs = {box.minZ(), (box.minZ() + box.maxZ()) / 2, box.maxZ()};
        for (int x : xs) for (int z : zs) {
            // The first free height is one above the surface, so the block at y - 1 is the ground
            // the structure would rest on.
            int y = ctx.chunkGenerator().getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
            NoiseColumn column = ctx.chunkGenerator().getBaseColumn(x, z, ctx.heightAccessor(), ctx.randomState());
            BlockState ground = column.getBlock(y - 1);
            // Air, any fluid, or a block that does not block motion at any sample rejects the
            // site.
            if (ground.isAir() || !ground.getFluidState().isEmpty() || !ground.blocksMotion()) return false;
            lowest = Math.min(lowest, y);
            highest = Math.max(highest, y);
            // Rejects as soon as the spread exceeds the limit: with maxSlope 3, heights 64, 65 and
            // 67 pass, but a later 68 makes the spread 4 and fails.
            if (highest - lowest > maxSlope) return false;
        }
        return true;
    }

    @Override public StructureType<?> type() {
        return ArcadeWorldgen.ARCADE.get();
    }
}
