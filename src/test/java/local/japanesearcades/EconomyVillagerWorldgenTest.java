/*
 * Checks three mod features against a started host: the economy config's defaults and its parsing
 * of rank and machine rows, the operator villager's job site and trade hook, and the worldgen
 * listener that adds arcade entries to village house pools on a tag reload. Config tests change
 * live, shared values and restore them in finally blocks. The worldgen tests build a private pool
 * registry with pools(), post TagsUpdatedEvent through reloadTags, and then read back each pool's
 * weighted entries. The pool's size() counts an entry once per point of weight, so an own entry of
 * weight 3 plus an arcade of weight 2 gives 5.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;
import host.Host;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import org.junit.jupiter.api.Test;

/** The economy config, the arcade operator villager and the village-pool worldgen, run from the mod's start. */
class EconomyVillagerWorldgenTest {
    /**
     * Every mod-owned id in these tests goes through this helper, so prize, machine and structure
     * paths are looked up under JapaneseArcades.MOD_ID. The -1 checks after the finally block show
     * that the same path under the default namespace is a different id, and an unpriced one.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(JapaneseArcades.MOD_ID, path);
    }

    // ---- 1. economy config ----

    @Test
    void economyConfigChangesRatesPricesCostAndMachineProfiles() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeLiveConfigRebalancesExchangePrizesAndMachineRankProfiles);
    }

    @Test
    void economyConfigIsTheServerFileAndServesItsDefaults() {
        // Finds the registered config whose spec is ArcadeEconomyConfig.SPEC, compared by
        // identity. orElseThrow fails the test if the mod never registered that config.
        ModConfig config = Host.start().container.getConfigs().stream()
                .filter(c -> c.getSpec() == ArcadeEconomyConfig.SPEC).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.SERVER, config.getType());
        assertEquals("japanesearcades-arcade-economy.toml", config.getFileName());
        assertEquals(List.of(20, 60, 120, 240), ArcadeEconomyConfig.exchangeRates().stream().map(ArcadeEconomyConfig.Exchange::credits).toList());
        ArcadeEconomyConfig.PlayProfile standard = ArcadeEconomyConfig.profile(id("nostalgia_op3"));
        assertEquals(10, standard.credits());
        assertEquals(List.of("C", "B", "A", "S", "SS / Perfect"), standard.ranks().stream().map(ArcadeEconomyConfig.Rank::label).toList());
        assertEquals(2500, ArcadeEconomyConfig.prizePrice(id("hatsune_miku_figure")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void invalidRankAndMachineRowsAreSkippedAndUnknownProfilesFallBackToStandard() {
        Host.start();
        Map<String, ModConfigSpec.ConfigValue<?>> values = ArcadeEconomyConfig.SPEC.getValues();
        // getValues is keyed by the dotted config path. The cast recovers the typed list value
        // that the raw map hides, which is why the unchecked warning is suppressed above.
        var ranks = (ModConfigSpec.ConfigValue<List<? extends String>>) values.get("play.rankProfiles");
        var machines = (ModConfigSpec.ConfigValue<List<? extends String>>) values.get("play.machineOverrides");
        // The old lists are kept so the finally block can put them back. The values are static and
        // shared, and other tests rely on the defaults.
        List<? extends String> oldRanks = ranks.get(), oldMachines = machines.get();
        try {
            // The first field of each row is the profile, the second the label and the last the
            // points. Only standard|A|18|40 and lucky|S|1|80 survive. The rows with an empty last
            // field, a 0 third field, or a profile name with a space are dropped. Once rows are
            // set, the default ranks are gone, so standard keeps only A.
            ranks.set(List.of("standard|C|45|", "standard|B|0|20", "Bad Profile|A|1|5", "standard|A|18|40", "lucky|S|1|80"));
            // Machine rows are id|credits|profile. For initial_d, the 0-credit row and the row
            // with no profile are not used, and 12|lucky is taken over the later 99|standard. That
            // gives 12 credits and lucky's one rank of 80 points. taiko names a missing profile,
            // so it keeps its 7 credits but falls back to standard.
            machines.set(List.of("japanesearcades:initial_d|0|lucky", "japanesearcades:initial_d|15", "japanesearcades:initial_d|12|lucky",
                    "japanesearcades:initial_d|99|standard", "japanesearcades:taiko|7|missing"));
            ArcadeEconomyConfig.PlayProfile initialD = ArcadeEconomyConfig.profile(id("initial_d"));
            assertEquals(List.of(12, 80), List.of(initialD.credits(), initialD.ranks().getFirst().points()));
            assertEquals(1, initialD.ranks().size());
            ArcadeEconomyConfig.PlayProfile taiko = ArcadeEconomyConfig.profile(id("taiko"));
            assertEquals("standard", taiko.name());
            assertEquals(7, taiko.credits());
            assertEquals(List.of("A"), taiko.ranks().stream().map(ArcadeEconomyConfig.Rank::label).toList());
        } finally {
            ranks.set(oldRanks);
            machines.set(oldMachines);
        }
        // These checks run on the restored rows. A path under the default namespace has no price,
        // and neither does a machine id; both are reported as -1.
        assertEquals(-1, ArcadeEconomyConfig.prizePrice(ResourceLocation.withDefaultNamespace("hatsune_miku_figure")));
        assertEquals(-1, ArcadeEconomyConfig.prizePrice(id("initial_d")));
    }

    // ---- 2. arcade operator villager ----

    @Test
    void operatorTradesTwoOffersAtEachLevelAndSavesItsProfession() {
        GameTestRun.run(ArcadeVillagerGameTests::operatorTradesUseRealMerchantPaymentStockAndSaveData);
    }

    @Test
    void kioskLowerHalfIsTheOnlyJobSiteAndBreakingTheKioskRemovesIt() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskPlacer", GameType.SURVIVAL);
        // absolutePos converts the test-relative cell into world coordinates. The kiosk is placed
        // on top of this floor, so its lower half sits one block up.
        BlockPos floor = helper.absolutePos(new BlockPos(3, 0, 3));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.ARCADE_KIOSK_ITEM.get()));
        // Aims at the top face of the floor block, half a block above its centre, which is where a
        // click on the ground lands.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        assertTrue(player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction());
        PoiManager pois = helper.getLevel().getPoiManager();
        BlockPos lower = floor.above();
        // orElseThrow fails the test if the lower half registered no point of interest.
        Holder<PoiType> site = pois.getType(lower).orElseThrow();
        assertTrue(site.is(ArcadeVillagers.ARCADE_KIOSK.getKey()) && site.is(PoiTypeTags.ACQUIRABLE_JOB_SITE));
        assertTrue(ArcadeVillagers.ARCADE_OPERATOR.get().acquirableJobSite().test(site));
        // The upper half must register nothing. The single free ticket on the lower half means
        // only one villager can claim the site at a time.
        assertTrue(pois.getType(lower.above()).isEmpty());
        assertEquals(1, pois.getFreeTickets(lower));
        // Destroying the upper half, without drops, must also clear the point of interest at the
        // lower half, so the kiosk is removed as a whole.
        helper.getLevel().destroyBlock(lower.above(), false);
        assertTrue(pois.getType(lower).isEmpty());
    }

    @Test
    void tradesEventForOtherProfessionsIsLeftAlone() {
        Host.start();
        Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        // Levels 1 to 5 start with empty lists, so any listing a listener added would show up in
        // the check below.
        for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
        // VillagerProfession.NONE is not the operator profession, so the mod's listener must leave
        // every list empty.
        NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, VillagerProfession.NONE));
        assertTrue(trades.values().stream().allMatch(List::isEmpty));
    }

    // ---- 3. worldgen ----

    /** Weight 3 for every entry made here; the shipped arcade entries weigh 1, so the default multiplier 2 gives them 2. */
    private static Pair<StructurePoolElement, Integer> entry(String template) {
        // RIGID is the vanilla projection that keeps the template's blocks as authored instead of
        // fitting them to the terrain.
        return Pair.of(StructurePoolElement.single(template).apply(StructureTemplatePool.Projection.RIGID), 3);
    }

    /** The server's pools: the mod's two arcade pools as its data ships them, and every house pool they feed, made here as the host's data with one entry each. */
    private static RegistryAccess pools(Map<ResourceLocation, StructureTemplatePool> out) {
        // The shipped pools come from the running level, so the arcade pools used here are the
        // ones the mod's data actually loads.
        Registry<StructureTemplatePool> shipped = GameTestRun.helper().getLevel().registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        // A separate registry means the listener edits only these pools and never the live
        // server's house pools.
        MappedRegistry<StructureTemplatePool> pools = new MappedRegistry<>(Registries.TEMPLATE_POOL);
        // The vanilla empty pool is the fallback for every house pool made below.
        Holder<StructureTemplatePool> empty = shipped.getHolderOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("empty")));
        for (ResourceLocation poolId : List.of(ArcadeWorldgen.VILLAGE_POOL, ArcadeWorldgen.INTEGRATED_VILLAGE_POOL)) {
            StructureTemplatePool pool = shipped.get(poolId);
            // The shipped arcade pool objects go in as they are, not as copies. The tests here
            // only read elements from them.
            pools.register(ResourceKey.create(Registries.TEMPLATE_POOL, poolId), pool);
            out.put(poolId, pool);
        }
        List<ResourceLocation> ids = new ArrayList<>(ArcadeWorldgen.VILLAGE_HOUSES);
        ids.addAll(ArcadeWorldgen.INTEGRATED_VILLAGE_HOUSES);
        for (ResourceLocation poolId : ids) {
            // Wrapping in an ArrayList makes the raw list mutable, because the listener and the
            // tests themselves append to it. The pool expands the weight-3 entry into three
            // copies, so a fresh house pool has size 3.
            StructureTemplatePool pool = new StructureTemplatePool(empty, new ArrayList<>(List.of(entry(poolId + "_1"))));
            pools.register(ResourceKey.create(Registries.TEMPLATE_POOL, poolId), pool);
            out.put(poolId, pool);
        }
        MappedRegistry<Registry<?>> root = new MappedRegistry<>(BuiltInRegistries.REGISTRY.key());
        // The root holds only the pool registry, so the access built from it exposes no other
        // registries.
        root.register(ResourceKey.create(root.key(), Registries.TEMPLATE_POOL.location()), pools);
        return RegistryAccess.fromRegistryOfRegistries(root);
    }

    private static void reloadTags(RegistryAccess access, boolean villages) {
        // villageArcades is the worldgen switch. With false, the posted reload strips the arcade
        // entries instead of adding them.
        var villageArcades = (ModConfigSpec.BooleanValue) ArcadeWorldgenConfig.SPEC.getValues().get("villageArcades");
        try {
            villageArcades.set(villages);
            // Both flags false mark a server-side reload. The client-sync test posts the event
            // with the first flag true instead.
            NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(access, false, false));
        } finally {
            // The switch is always set back to true, not to its previous value, so later tests
            // start with the arcades on.
            villageArcades.set(true);
        }
    }

    @Test
    void tagsReloadAddsTheArcadeToVillageHousePoolsOnceAndWeightZeroRemovesIt() {
        Host.start();
        assertTrue(BuiltInRegistries.STRUCTURE_TYPE.containsKey(id("japanese_arcade")));
        assertTrue(BuiltInRegistries.STRUCTURE_PROCESSOR.containsKey(id("arcade_painting_anchor")));
        Map<ResourceLocation, StructureTemplatePool> pools = new HashMap<>();
        RegistryAccess access = pools(pools);
        // Three reloads in a row must still leave exactly one arcade entry in each house pool.
        for (int reload = 0; reload < 3; reload++) reloadTags(access, true);
        // The arcade element is taken from the shipped pool itself, so the expected pairs compare
        // against that exact element.
        StructurePoolElement arcade = pools.get(ArcadeWorldgen.VILLAGE_POOL).rawTemplates.getFirst().getFirst();
        StructurePoolElement integrated = pools.get(ArcadeWorldgen.INTEGRATED_VILLAGE_POOL).rawTemplates.getFirst().getFirst();
        assertEquals(id("arcade/japanese_arcade_village"), ((SinglePoolElement) arcade).getTemplateLocation());
        for (ResourceLocation house : ArcadeWorldgen.VILLAGE_HOUSES) {
            // The own entry has weight 3. The arcade adds its shipped weight 1 times the default
            // multiplier 2. That gives 3 + 2 = 5 expanded entries.
            assertEquals(List.of(entry(house + "_1"), Pair.of(arcade, 2)), pools.get(house).rawTemplates);
            assertEquals(5, pools.get(house).size());
        }
        for (ResourceLocation house : ArcadeWorldgen.INTEGRATED_VILLAGE_HOUSES)
            assertEquals(List.of(entry(house + "_1"), Pair.of(integrated, 2)), pools.get(house).rawTemplates);
        // With villageArcades false, a single reload removes the arcade again, leaving only the
        // own entry and a size of 3.
        reloadTags(access, false);
        for (ResourceLocation house : ArcadeWorldgen.VILLAGE_HOUSES) {
            assertEquals(List.of(entry(house + "_1")), pools.get(house).rawTemplates);
            assertEquals(3, pools.get(house).size());
        }
    }

    @Test
    void reloadKeepsOtherModsEntriesAndNeverDuplicatesAnAuthoredArcade() {
        Host.start();
        Map<ResourceLocation, StructureTemplatePool> pools = new HashMap<>();
        RegistryAccess access = pools(pools);
        StructureTemplatePool plains = pools.get(ArcadeWorldgen.VILLAGE_HOUSES.getFirst());
        // The desert pool's own data already holds the arcade, as a datapack might author it.
        StructureTemplatePool desert = pools.get(ArcadeWorldgen.VILLAGE_HOUSES.get(1));
        // Weight 3 differs from the 2 the listener uses, which lets the test tell this authored
        // entry apart from an added one.
        Pair<StructurePoolElement, Integer> authored = Pair.of(pools.get(ArcadeWorldgen.VILLAGE_POOL).rawTemplates.getFirst().getFirst(), 3);
        desert.rawTemplates.add(authored);
        // templates is the expanded list that size() counts. Each raw entry added by hand
        // therefore needs as many copies there as its weight, three in this case.
        for (int i = 0; i < 3; i++) desert.templates.add(authored.getFirst());
        reloadTags(access, true);
        // Another mod adds to the plains pool after the arcade went in.
        Pair<StructurePoolElement, Integer> other = entry("othermod:plains_shop");
        plains.rawTemplates.add(other);
        for (int i = 0; i < 3; i++) plains.templates.add(other.getFirst());
        reloadTags(access, true);
        // 8 = own 3 + other mod's 3 + arcade 2. The other mod's entry sits at index 1, so the
        // reload took the arcade entry out and appended it again after the other entry instead of
        // duplicating it.
        assertEquals(8, plains.size());
        assertEquals(other, plains.rawTemplates.get(1));
        // 6 = own 3 + authored 3, so no listener entry was added beside the authored arcade.
        assertEquals(6, desert.size());
        reloadTags(access, false);
        // Switching off removes only the arcade's 2, which leaves own 3 + other 3 = 6.
        assertEquals(6, plains.size());
        assertTrue(plains.rawTemplates.contains(other));
        assertEquals(6, desert.size());
        // This is an identity check. The authored pair is still the same object at the same place,
        // so switching off leaves alone entries it did not add.
        assertTrue(desert.rawTemplates.get(1) == authored);
    }

    @Test
    void clientTagSyncLeavesPoolsAlone() {
        Host.start();
        Map<ResourceLocation, StructureTemplatePool> pools = new HashMap<>();
        RegistryAccess access = pools(pools);
        // The first flag true marks a tag sync from a client packet. Each house pool must keep its
        // size of 3, with no arcade entry added.
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(access, true, false));
        for (ResourceLocation house : ArcadeWorldgen.VILLAGE_HOUSES) assertEquals(3, pools.get(house).size());
    }

    @Test
    void shippedStructureIsAnArcadeStartingFromTheShippedStartPool() {
        RegistryAccess access = GameTestRun.helper().getLevel().registryAccess();
        // The structure comes from the live registry, so this checks the shipped data rather than
        // values built in code.
        ArcadeStructure arcade = assertInstanceOf(ArcadeStructure.class, access.registryOrThrow(Registries.STRUCTURE).get(id("japanese_arcade")));
        assertEquals(ArcadeWorldgen.ARCADE.get(), arcade.type());
        // Encodes the structure through its codec to read start_pool as a JSON field.
        JsonObject json = ArcadeStructure.CODEC.codec().encodeStart(JsonOps.INSTANCE, arcade).getOrThrow().getAsJsonObject();
        assertEquals("japanesearcades:arcade/start", json.get("start_pool").getAsString());
        // This is the first raw entry of the shipped start pool. Its template is the full arcade,
        // not the village variant that goes into the house pools.
        StructurePoolElement start = access.registryOrThrow(Registries.TEMPLATE_POOL).get(id("arcade/start")).rawTemplates.getFirst().getFirst();
        assertEquals(id("arcade/japanese_arcade"), ((SinglePoolElement) start).getTemplateLocation());
    }
}
