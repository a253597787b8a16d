/*
 * Game tests that drive the mod's real worldgen code against a live server level. One test checks
 * that pool injection keeps other entries, stays idempotent and can be undone. Four tests place
 * the arcade in each rotation and compare blocks, block entities, paintings and surrounding ground
 * with the template through the shared checkContents routine. A further test builds a
 * road-plus-arcade jigsaw structure natively. The last test runs the standalone structure's
 * placement search on synthetic flat generators built by the flat and context helpers.
 */
package local.japanesearcades;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** NeoForge game tests for arcade worldgen. */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadeWorldgenGameTests {
    /**
     * The standalone template, loaded only by the rotation tests; the road test loads the village
     * variant instead.
     */
    private static final String TEMPLATE = "arcade/japanese_arcade";

    @GameTest(template = "nostalgia_test")
    public static void poolReloadPreservesOtherEntriesAndNeverDuplicates(GameTestHelper helper) {
        Registry<StructureTemplatePool> pools = helper.getLevel().registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        Holder.Reference<StructureTemplatePool> fallback = pools.getHolderOrThrow(ResourceKey.create(
                Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("empty")));
        // A pre-existing entry with weight 7; later asserts compare it by identity to prove it was
        // not rebuilt.
        Pair<StructurePoolElement, Integer> other = Pair.of(EmptyPoolElement.INSTANCE, 7);
        StructureTemplatePool pool = new StructureTemplatePool(fallback, List.of(other));
        SinglePoolElement arcade = StructurePoolElement
                .single("japanesearcades:arcade/japanese_arcade_village")
                .apply(StructureTemplatePool.Projection.RIGID);
        List<Pair<StructurePoolElement, Integer>> additions = List.of(Pair.of(arcade, 1));
        RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);

        // Computes the pool's max-size cache while it holds only the empty element, so the check
        // after the update proves that updatePool refreshed the cache.
        pool.getMaxSize(helper.getLevel().getStructureManager());
        ArcadeWorldgen.updatePool(pool, additions, 2, ops);
        helper.assertTrue(pool.size() == 9 && pool.rawTemplates.getFirst() == other,
                "Village injection changed pre-existing entries or their weights");
        // The arcade is at least 18 blocks tall, so a refreshed cache must report at least that.
        helper.assertTrue(pool.getMaxSize(helper.getLevel().getStructureManager()) >= 18,
                "Pool height cache did not include the tall arcade");

        // A repeat call with the same weight, as on a reload, must leave 9 copies and only two raw
        // entries.
        ArcadeWorldgen.updatePool(pool, additions, 2, ops);
        helper.assertTrue(pool.size() == 9 && pool.rawTemplates.size() == 2,
                "A resource reload duplicated the arcade weight");

        // Another mod may add to the same pool after our previous edit; changing
        // the weight must keep that mod's raw and runtime entries intact.
        SinglePoolElement otherVillageMod = StructurePoolElement
                .single("minecraft:village/plains/houses/plains_small_house_1")
                .apply(StructureTemplatePool.Projection.RIGID);
        Pair<StructurePoolElement, Integer> otherRaw = Pair.of(otherVillageMod, 3);
        // Raw and runtime lists are kept in step by hand (weight 3 raw, three runtime copies),
        // imitating a mod that edits the pool directly.
        pool.rawTemplates.add(otherRaw);
        for (int i = 0; i < 3; i++) pool.templates.add(otherVillageMod);
        // Re-weighting to 4 must give 7 + 3 + 4 = 14 copies and keep the other mod's raw pair.
        ArcadeWorldgen.updatePool(pool, additions, 4, ops);
        helper.assertTrue(pool.size() == 14 && pool.rawTemplates.contains(otherRaw),
                "Changing arcade weight discarded another mod's subsequent pool entry");

        // A multiplier of 0 strips only our addition: 7 + 3 = 10 copies, and the raw list is back
        // to the two foreign pairs in their order.
        ArcadeWorldgen.updatePool(pool, additions, 0, ops);
        helper.assertTrue(pool.size() == 10 && pool.rawTemplates.equals(List.of(other, otherRaw)),
                "Disabling village integration removed something other than our own addition");
        // Shuffling with a fixed seed must still yield exactly three copies of the foreign
        // element, so its runtime weight survived the removal.
        helper.assertTrue(pool.getShuffledTemplates(RandomSource.create(1L)).stream()
                .filter(element -> element == otherVillageMod).count() == 3,
                "Other mod's weighted runtime selection changed");

        Pair<StructurePoolElement, Integer> existing = Pair.of(arcade, 5);
        // A pool that already lists the arcade with weight 5 totals 12 copies. Adding and then
        // removing must return to 12 with that pair still at index 1, so the update only removes
        // what it added.
        StructureTemplatePool authored = new StructureTemplatePool(fallback, List.of(other, existing));
        ArcadeWorldgen.updatePool(authored, additions, 2, ops);
        ArcadeWorldgen.updatePool(authored, additions, 0, ops);
        helper.assertTrue(authored.size() == 12 && authored.rawTemplates.get(1) == existing,
                "An independently authored arcade entry was duplicated or removed");
        helper.succeed();
    }

    /**
     * The four rotation tests differ only in the rotation they pass, and each has 120 ticks to
     * finish, including the delayed recheck.
     */
    @GameTest(template = "arcade_test", timeoutTicks = 120)
    public static void northArcadePlacesUsableMachinesAndSupportedDecor(GameTestHelper helper) {
        placeAndCheck(helper, Rotation.NONE);
    }

    @GameTest(template = "arcade_test", timeoutTicks = 120)
    public static void eastArcadePlacesUsableMachinesAndSupportedDecor(GameTestHelper helper) {
        placeAndCheck(helper, Rotation.CLOCKWISE_90);
    }

    @GameTest(template = "arcade_test", timeoutTicks = 120)
    public static void southArcadePlacesUsableMachinesAndSupportedDecor(GameTestHelper helper) {
        placeAndCheck(helper, Rotation.CLOCKWISE_180);
    }

    @GameTest(template = "arcade_test", timeoutTicks = 120)
    public static void westArcadePlacesUsableMachinesAndSupportedDecor(GameTestHelper helper) {
        placeAndCheck(helper, Rotation.COUNTERCLOCKWISE_90);
    }

    /**
     * Places the arcade-start pool's element at test-relative (4, 2, 4) in the given rotation. It
     * surrounds the footprint with deepslate probes, checks that those probes survive and that the
     * contents match the template, then pokes neighbours and checks again four ticks later.
     */
    private static void placeAndCheck(GameTestHelper helper, Rotation rotation) {
        ServerLevel level = helper.getLevel();
        StructureTemplateManager templates = level.getStructureManager();
        StructureTemplate template = templates.get(ArcadeWorldgen.id(TEMPLATE)).orElseThrow();
        StructureTemplatePool village = level.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL)
                .get(ArcadeWorldgen.id("arcade/start"));
        // A fixed seed makes the element choice repeatable from run to run.
        StructurePoolElement element = village.getRandomTemplate(RandomSource.create(42L));
        // Shifts the origin so the rotated template still starts at the same test-space corner
        // rather than swinging out of the test area.
        BlockPos origin = template.getZeroPositionWithTransform(helper.absolutePos(new BlockPos(4, 2, 4)),
                Mirror.NONE, rotation);
        BoundingBox bounds = element.getBoundingBox(templates, origin, rotation);
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
        // Template-space corners at x and z of 0 and 18, at heights 0 and 1, mapped through the
        // same rotation and origin so that they track the rotated footprint.
        List<BlockPos> ground = List.of(new BlockPos(0, 0, 0), new BlockPos(0, 1, 0),
                new BlockPos(18, 0, 0), new BlockPos(18, 1, 0),
                new BlockPos(0, 0, 18), new BlockPos(0, 1, 18),
                new BlockPos(18, 0, 18), new BlockPos(18, 1, 18)).stream()
                .map(pos -> StructureTemplate.calculateRelativePosition(settings, pos).offset(origin)).toList();
        // Sent to clients but without neighbour reactions, so the probes are
        // not disturbed before placement.
        for (BlockPos pos : ground) level.setBlock(pos, Blocks.DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);

        // element.place reports false when placement fails. The origin is passed both as position
        // and pivot, which matches how the zero position was derived.
        helper.assertTrue(element.place(templates, level, level.structureManager(),
                level.getChunkSource().getGenerator(), origin, origin, rotation, bounds,
                RandomSource.create(42L), LiquidSettings.IGNORE_WATERLOGGING, false),
                "Native single-pool element failed to place the arcade");
        // The ground around the footprint must survive placement untouched.
        for (BlockPos pos : ground) helper.assertTrue(level.getBlockState(pos).is(Blocks.DEEPSLATE),
                "Arcade excavated surrounding ground instead of preserving it at " + pos);

        // The first check runs right after placement, before any block updates have run.
        checkContents(helper, template, origin, rotation);

        // Post neighbor updates at every placed content block.
        for (Block block : contentBlocks()) {
            // Every content block re-notifies its neighbours, so blocks that depend on support or
            // shape would change or break before the delayed recheck.
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(origin, new StructurePlaceSettings().setRotation(rotation), block))
                level.updateNeighborsAt(info.pos(), block);
        }
        // Re-check once the neighbor updates have had a few ticks to settle.
        helper.runAfterDelay(4, () -> {
            checkContents(helper, template, origin, rotation);
            helper.succeed();
        });
    }

    /**
     * The seven blocks every arcade must contain; checkContents fails if any is absent from the
     * template.
     */
    private static List<Block> contentBlocks() {
        return List.of(JapaneseArcades.JUBEAT.get(), JapaneseArcades.WACCA.get(),
                JapaneseArcades.CHUNITHM.get(), JapaneseArcades.TAIKO.get(),
                JapaneseArcades.PROJECT_DIVA.get(), JapaneseArcades.NOSTALGIA_OP3.get(),
                JapaneseArcades.ARCADE_KIOSK.get());
    }

    /**
     * Compares the world with the template transformed by rotation around origin. Every template
     * occurrence of a content block must match its rotated state exactly. Those carrying NBT must
     * have a block entity of the same id, and exactly six such entities must exist. It also checks
     * the paintings, a villager and the absence of jigsaw blocks.
     */
    static void checkContents(GameTestHelper helper, StructureTemplate template, BlockPos origin, Rotation rotation) {
        ServerLevel level = helper.getLevel();
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
        int machines = 0;
        for (Block block : contentBlocks()) {
            List<StructureTemplate.StructureBlockInfo> occurrences = template.filterBlocks(origin, settings, block);
            helper.assertFalse(occurrences.isEmpty(), "Arcade is missing " + BuiltInRegistries.BLOCK.getKey(block));
            for (StructureTemplate.StructureBlockInfo occurrence : occurrences) {
                helper.assertTrue(level.getBlockState(occurrence.pos()).equals(occurrence.state()),
                        "Missing/incorrect rotated machine section at " + occurrence.pos() + ": " + occurrence.state());
                if (occurrence.nbt() != null) {
                    BlockEntity entity = level.getBlockEntity(occurrence.pos());
                    helper.assertTrue(entity != null, "Generated machine did not create its functional block entity");
                    // Compares only the saved "id" string, so inventory contents may differ from
                    // the template.
                    helper.assertTrue(entity.saveWithFullMetadata(level.registryAccess()).getString("id")
                            .equals(occurrence.nbt().getString("id")), "Template's machine block entity type was lost");
                    machines += 1;
                }
            }
        }
        helper.assertTrue(machines == 6, "Arcade did not initialize its six rhythm machine inventories");
        // Counts paintings in the whole test area, so a stray painting from elsewhere in the area
        // would also fail this.
        helper.assertTrue(helper.getEntities(EntityType.PAINTING).size() == 4,
                "Arcade's four wall artworks did not spawn");
        // Reads the template's authored entity list straight from its saved NBT so that each
        // spawned painting can be matched to its source.
        ListTag authoredEntities = template.save(new CompoundTag()).getList("entities", Tag.TAG_COMPOUND);
        for (Painting painting : helper.getEntities(EntityType.PAINTING)) {
            ResourceLocation variant = painting.getVariant().unwrapKey().orElseThrow().location();
            helper.assertTrue(painting.survives(), "Painting " + variant + " at "
                    + painting.getPos() + " facing " + painting.getDirection()
                    + " lacks support or overlaps another entity; collision-free="
                    + level.noCollision(painting) + ", bounds=" + painting.getBoundingBox());
            helper.assertTrue(variant.getNamespace().equals("japanesearcades"),
                    "Structure lost its custom wall artwork variant");
            boolean foundAuthoredPainting = false;
            for (int i = 0; i < authoredEntities.size(); i++) {
                CompoundTag authored = authoredEntities.getCompound(i);
                CompoundTag paintingNbt = authored.getCompound("nbt");
                // Paintings are matched to authored entries by variant id; entries with another
                // variant are skipped.
                if (!variant.toString().equals(paintingNbt.getString("variant"))) continue;
                ListTag coordinates = authored.getList("blockPos", Tag.TAG_INT);
                BlockPos template_pos = new BlockPos(coordinates.getInt(0), coordinates.getInt(1), coordinates.getInt(2));
                // The authored blockPos goes through the same rotation and origin as the blocks. A
                // spawned painting's anchor must equal it, which catches anchors left in
                // template-local coordinates.
                BlockPos anchor = StructureTemplate.calculateRelativePosition(settings, template_pos).offset(origin);
                helper.assertTrue(painting.getPos().equals(anchor),
                        "Painting's native attachment anchor shifted after template rotation");
                // The authored facing is stored as a 2D data value byte. Rotating it with the
                // placement rotation must give the live direction.
                helper.assertTrue(painting.getDirection() == rotation.rotate(Direction.from2DDataValue(paintingNbt.getByte("facing"))),
                        "Painting facing was transformed incorrectly");
                CompoundTag saved = new CompoundTag();
                painting.save(saved);
                // Saving and reading TileX/Y/Z checks the persisted anchor as well as the
                // in-memory one.
                helper.assertTrue(saved.getInt("TileX") == anchor.getX()
                        && saved.getInt("TileY") == anchor.getY()
                        && saved.getInt("TileZ") == anchor.getZ(),
                        "Painting persisted a local rather than world-space attachment");
                foundAuthoredPainting = true;
            }
            helper.assertTrue(foundAuthoredPainting, "Spawned painting is not one of the template's authored entities");
        }
        helper.assertEntityPresent(EntityType.VILLAGER);
        // Every template jigsaw position must have been replaced in the world.
        for (StructureTemplate.StructureBlockInfo jigsaw : template.filterBlocks(origin, settings, Blocks.JIGSAW)) {
            helper.assertFalse(level.getBlockState(jigsaw.pos()).is(Blocks.JIGSAW),
                    "Worldgen left an exposed jigsaw block");
        }
    }

    /**
     * Builds a structure from the test road pool with the vanilla jigsaw algorithm and expects
     * exactly the road and one arcade child. It moves both so that their combined box starts at
     * (4, 2, 4), places them, and checks the arcade and its path connection.
     */
    @GameTest(template = "arcade_test", timeoutTicks = 120)
    public static void nativeRoadJigsawActuallyAttachesTheFullArcade(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<StructureTemplatePool> pools = level.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        Holder.Reference<StructureTemplatePool> road = pools.getHolderOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, ArcadeWorldgen.id("arcade/test_road")));
        Structure.GenerationContext context = context(helper, level.getChunkSource().getGenerator(), level, 7331L);
        // Uses depth 1 and a horizontal range of 32, starting at test-relative (15, 3, 15), with
        // no aliases or padding. Depth 1 allows a single attachment step beyond the road.
        Optional<Structure.GenerationStub> result = JigsawPlacement.addPieces(context, road, Optional.empty(),
                1, helper.absolutePos(new BlockPos(15, 3, 15)), false, Optional.empty(), 32,
                PoolAliasLookup.EMPTY, DimensionPadding.ZERO, LiquidSettings.IGNORE_WATERLOGGING);
        StructurePiecesBuilder builder = result.orElseThrow().getPiecesBuilder();
        List<StructurePiece> pieces = builder.build().pieces();
        helper.assertTrue(pieces.size() == 2, "Native road generation did not attach the village arcade as its child");

        BoundingBox bounds = builder.getBoundingBox();
        BlockPos origin = helper.absolutePos(new BlockPos(4, 2, 4));
        // Shifts every piece by the same offset, which takes the combined box's minimum corner to
        // the origin and keeps road and arcade aligned.
        for (StructurePiece piece : pieces) piece.move(origin.getX() - bounds.minX(), origin.getY() - bounds.minY(), origin.getZ() - bounds.minZ());
        // Read again after the move, because the builder's box is derived from the now-shifted
        // pieces.
        BoundingBox moved = builder.getBoundingBox();
        PoolElementStructurePiece placedArcade = null;
        for (StructurePiece piece : pieces) {
            PoolElementStructurePiece jigsawPiece = (PoolElementStructurePiece) piece;
            // Each piece is placed with the whole moved box as its clip box, so neither piece is
            // cut off.
            jigsawPiece.place(level, level.structureManager(), level.getChunkSource().getGenerator(),
                    RandomSource.create(3L), moved, jigsawPiece.getPosition(), false);
            // Tells the arcade apart from the road by height: only a box with a Y span of at least
            // 18 counts.
            if (jigsawPiece.getBoundingBox().getYSpan() >= 18) placedArcade = jigsawPiece;
        }
        helper.assertTrue(placedArcade != null, "Jigsaw child was not the full-height arcade");
        StructureTemplate template = level.getStructureManager().get(ArcadeWorldgen.id("arcade/japanese_arcade_village")).orElseThrow();
        PoolElementStructurePiece arcade = placedArcade;
        checkContents(helper, template, arcade.getPosition(), arcade.getRotation());
        // The village template's first jigsaw, rotated to the placed arcade, marks the entrance
        // connector.
        StructureTemplate.StructureBlockInfo jigsaw = template.filterBlocks(arcade.getPosition(),
                new StructurePlaceSettings().setRotation(arcade.getRotation()), Blocks.JIGSAW).getFirst();
        helper.assertTrue(level.getBlockState(jigsaw.pos()).is(Blocks.DIRT_PATH),
                "Entrance connector did not become a walkable path");
        // The block one step along the jigsaw's front facing must also be path, which shows that
        // the road sits at the arcade's floor height.
        helper.assertTrue(level.getBlockState(jigsaw.pos().relative(JigsawBlock.getFrontFacing(jigsaw.state()))).is(Blocks.DIRT_PATH),
                "Arcade's floor-height connector did not align with its neighboring road");
        helper.runAfterDelay(4, () -> {
            checkContents(helper, template, arcade.getPosition(), arcade.getRotation());
            helper.succeed();
        });
    }

    /**
     * Runs the standalone structure's placement search on flat generators: grass must succeed for
     * seeds 1 to 4, with a single piece and the floor at ground level, and water must fail. It
     * also checks that a world topping out at the building's height is rejected.
     */
    @GameTest(template = "nostalgia_test")
    public static void standaloneUsesDryGroundAndRejectsWaterAndLowCeilings(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ArcadeStructure structure = (ArcadeStructure) registry.get(ArcadeWorldgen.id("japanese_arcade"));
        FlatLevelSource dryGenerator = flat(helper, Blocks.GRASS_BLOCK);
        // Seeds 1 to 4 vary the random input of the search while the terrain stays the same.
        for (long seed = 1; seed <= 4; seed++) {
            Structure.GenerationContext context = context(helper, dryGenerator, level, seed);
            Optional<Structure.GenerationStub> generated = structure.findValidGenerationPoint(context);
            helper.assertTrue(generated.isPresent(), "Standalone arcade rejected valid flat dry terrain");
            StructurePiecesBuilder pieces = generated.orElseThrow().getPiecesBuilder();
            helper.assertTrue(pieces.build().pieces().size() == 1,
                    "Standalone did not generate exactly its own full building");
            BoundingBox bounds = pieces.getBoundingBox();
            int groundY = dryGenerator.getFirstFreeHeight(bounds.getCenter().getX(), bounds.getCenter().getZ(),
                    Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
            // The flat world's first free height lies two blocks above the building's minimum Y,
            // so the walking floor matches the surface.
            helper.assertTrue(bounds.minY() + 2 == groundY, "Walking floor was buried or raised above the projected ground");
            // The height is maxY minus the minimum plus 1, so the build limit ends right after the
            // building's top block and leaves no space above it.
            LevelHeightAccessor shortHeight = LevelHeightAccessor.create(level.getMinBuildHeight(), bounds.maxY() - level.getMinBuildHeight() + 1);
            helper.assertFalse(ArcadeStructure.suitableTerrain(context(helper, dryGenerator, shortHeight, seed), bounds, 3),
                    "Arcade accepted a site without enough upward build clearance");
        }
        // Same layer stack with water as the top layer, using a fifth seed.
        helper.assertTrue(structure.findValidGenerationPoint(context(helper, flat(helper, Blocks.WATER), level, 5L)).isEmpty(),
                "Standalone arcade accepted a water surface");
        helper.succeed();
    }

    /**
     * Plains world with, from the bottom up, 1 bedrock, 2 dirt and 1 layer of the given surface
     * block, making the surface the fourth layer.
     */
    private static FlatLevelSource flat(GameTestHelper helper, Block surface) {
        Holder.Reference<Biome> biome = helper.getLevel().registryAccess()
                .registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(Optional.empty(), biome, List.of());
        settings.getLayersInfo().add(new FlatLayerInfo(1, Blocks.BEDROCK));
        settings.getLayersInfo().add(new FlatLayerInfo(2, Blocks.DIRT));
        settings.getLayersInfo().add(new FlatLayerInfo(1, surface));
        // Applies the layers just appended to the settings' list; without this call the generator
        // would be built from stale layers.
        settings.updateLayers();
        return new FlatLevelSource(settings);
    }

    /**
     * Places the search at the chunk that contains test-relative (8, 1, 8) and lets the caller
     * swap the generator, height limits and seed.
     */
    private static Structure.GenerationContext context(GameTestHelper helper, ChunkGenerator generator,
            net.minecraft.world.level.LevelHeightAccessor heightAccessor, long seed) {
        var level = helper.getLevel();
        // The biome predicate accepts every holder, so biome checks never reject a site in these
        // tests.
        return new Structure.GenerationContext(level.registryAccess(), generator,
                generator.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
                seed, new ChunkPos(helper.absolutePos(new BlockPos(8, 1, 8))), heightAccessor, holder -> true);
    }
}
