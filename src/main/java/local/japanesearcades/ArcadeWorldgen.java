/*
 * Registers the arcade structure type and its painting processor, together with a common config
 * file. On each server data load it copies the entries of the mod's two arcade template pools into
 * the house pools of vanilla villages and of the integrated_villages namespace, scaling their
 * weights by the configured multiplier. updatePool records what it added to each pool in a weak
 * map. On a later reload those exact entries are removed before new ones are added, so repeated
 * reloads do not stack copies.
 */
package local.japanesearcades;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcadeWorldgen {
    private static final DeferredRegister<StructureType<?>> TYPES =
        DeferredRegister.create(Registries.STRUCTURE_TYPE, "japanesearcades");

    /**
     * The structure type only supplies its codec, so the registry entry is a supplier of a lambda
     * that returns ArcadeStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ArcadeStructure>> ARCADE =
        TYPES.register("japanese_arcade", () -> () -> ArcadeStructure.CODEC);

    private static final DeferredRegister<StructureProcessorType<?>> PROCESSORS =
        DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "japanesearcades");

    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<ArcadePaintingProcessor>>
        PAINTING_ANCHOR = PROCESSORS.register(
        "arcade_painting_anchor",
        () -> () -> ArcadePaintingProcessor.CODEC
    );

    public static final ResourceLocation VILLAGE_POOL = id("arcade/village");
    public static final ResourceLocation INTEGRATED_VILLAGE_POOL = id("arcade/integrated_village");
    /**
     * House pools for the five vanilla village styles.
     */
    static final List<ResourceLocation> VILLAGE_HOUSES = List.of("plains", "desert", "savanna", "snowy", "taiga")
        .stream()
        .map(style -> ResourceLocation.withDefaultNamespace("village/" + style + "/houses"))
        .toList();
    /**
     * Pools from the integrated_villages namespace; if one is not registered, injectVillagePools
     * skips it.
     */
    static final List<ResourceLocation> INTEGRATED_VILLAGE_HOUSES = List.of(
        "tavern_village/house",
        "cabin_village/house/house",
        "clockwork_village/house/house1",
        "clockwork_village/house/house2",
        "kutcha_village/house/house",
        "marketstead_village/house/house1",
        "marketstead_village/house/house2",
        "mediterranean_village/house/house"
    ).stream()
        .map(path -> ResourceLocation.fromNamespaceAndPath("integrated_villages", path))
        .toList();
    // Entries this class added to each pool, so a reload can take them back out before re-adding.
    private static final WeakHashMap<StructureTemplatePool, List<Pair<StructurePoolElement, Integer>>> INSERTED =
        new WeakHashMap<>();

    private ArcadeWorldgen() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("japanesearcades", path);
    }

    public static void register(IEventBus modBus, ModContainer container) {
        TYPES.register(modBus);
        PROCESSORS.register(modBus);
        container.registerConfig(ModConfig.Type.COMMON, ArcadeWorldgenConfig.SPEC,
            "japanesearcades-arcade-worldgen.toml");
        NeoForge.EVENT_BUS.addListener(ArcadeWorldgen::tagsUpdated);
    }

    private static void tagsUpdated(TagsUpdatedEvent event) {
        // Only a server data load triggers injection; tag syncs on the client are ignored.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            injectVillagePools(event.getRegistryAccess(), ArcadeWorldgenConfig.villageWeight());
        }
    }

    static void injectVillagePools(RegistryAccess access, int weight) {
        injectVillagePools(access, weight, VILLAGE_POOL, VILLAGE_HOUSES);
        injectVillagePools(access, weight, INTEGRATED_VILLAGE_POOL, INTEGRATED_VILLAGE_HOUSES);
    }

    private static void injectVillagePools(
        RegistryAccess access, int weight, ResourceLocation sourceId, List<ResourceLocation> targets
    ) {
        Registry<StructureTemplatePool> pools = access.registryOrThrow(Registries.TEMPLATE_POOL);
        // A missing source pool yields no additions, but the targets are still updated, so entries
        // from an earlier load are still removed.
        StructureTemplatePool source = pools.get(sourceId);
        List<Pair<StructurePoolElement, Integer>> additions =
            source == null ? List.of() : List.copyOf(source.rawTemplates);
        // The ops carry registry context, so holder references inside elements can encode to JSON
        // for comparison.
        DynamicOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        for (ResourceLocation target : targets) {
            StructureTemplatePool pool = pools.get(target);
            if (pool != null) {
                updatePool(pool, additions, weight, ops);
            }
        }
    }

    /**
     * Synchronized because every call reads and writes the shared INSERTED map.
     */
    static synchronized void updatePool(
        StructureTemplatePool pool,
        List<Pair<StructurePoolElement, Integer>> additions,
        int multiplier,
        DynamicOps<JsonElement> ops
    ) {
        // Changes go into copies, and the pool's fields are replaced only at the end.
        List<Pair<StructurePoolElement, Integer>> raw = new ArrayList<>(pool.rawTemplates);
        ObjectArrayList<StructurePoolElement> weighted = new ObjectArrayList<>(pool.templates);
        List<Pair<StructurePoolElement, Integer>> previous = INSERTED.remove(pool);
        if (previous != null) {
            // An identity set removes only the exact Pair objects this class inserted, not equal
            // entries the pool's own data already held.
            Set<Pair<StructurePoolElement, Integer>> owned =
                Collections.newSetFromMap(new IdentityHashMap<>());
            owned.addAll(previous);
            raw.removeIf(owned::contains);
            for (Pair<StructurePoolElement, Integer> entry : previous) {
                // The templates list repeats each element once per unit of weight. Here that many
                // references are removed by identity, scanning from the end. For example, a weight
                // of 3 removes the last three references to that element.
                int remaining = entry.getSecond();
                for (int i = weighted.size() - 1; i >= 0 && remaining > 0; i--) {
                    if (weighted.get(i) == entry.getFirst()) {
                        weighted.remove(i);
                        remaining--;
                    }
                }
            }
        }

        List<Pair<StructurePoolElement, Integer>> inserted = new ArrayList<>();
        // A multiplier of zero or less adds nothing, so the call only removes the earlier
        // insertions.
        if (multiplier > 0) {
            for (Pair<StructurePoolElement, Integer> addition : additions) {
                // Elements are compared by their JSON form. An element that fails to encode gives
                // null and is always added.
                JsonElement encoded = encode(addition.getFirst(), ops);
                // Skip elements the pool already contains in identical form.
                if (encoded != null && raw.stream().anyMatch(existing ->
                    encoded.equals(encode(existing.getFirst(), ops)))) {
                    continue;
                }
                // For example, a source weight of 2 with a multiplier of 3 gives 6. The weight is
                // capped at 150, and multiplyExact throws on int overflow.
                int weight = Math.min(150, Math.multiplyExact(addition.getSecond(), multiplier));
                Pair<StructurePoolElement, Integer> entry =
                    Pair.of(addition.getFirst(), weight);
                raw.add(entry);
                inserted.add(entry);
                // Weighted picking draws from this list, so an element appears once per unit of
                // weight.
                for (int i = 0; i < weight; i++) {
                    weighted.add(entry.getFirst());
                }
            }
        }

        // The pool is written back only if something was removed or added. Resetting maxSize
        // forces a recompute.
        if (previous != null || !inserted.isEmpty()) {
            pool.rawTemplates = raw;
            pool.templates = weighted;
            // Invalidates the cached maximum size so the pool recomputes it.
            pool.maxSize = Integer.MIN_VALUE;
        }
        // With nothing inserted, no entry is kept, so the next call skips the removal step.
        if (!inserted.isEmpty()) {
            INSERTED.put(pool, inserted);
        }
    }

    private static JsonElement encode(StructurePoolElement element, DynamicOps<JsonElement> ops) {
        // Returns null when the codec reports an error.
        return StructurePoolElement.CODEC.encodeStart(ops, element).result().orElse(null);
    }
}
