// Stand-in for Minecraft's StructureTemplatePool: weighted pool entries read from the pool files (rawTemplates/templates/maxSize are public, as the access transformer makes them).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * CODEC resolves an id at once through Level.REGISTRY_ACCESS and takes no inline pool, where
 * Minecraft's pool codec also reads an inline pool and resolves ids through the registry lookup in
 * use.
 */
public class StructureTemplatePool {
    /** Holders by id; only resolvable once the pool registry holds the id. */
    public static final Codec<Holder<StructureTemplatePool>> CODEC = ResourceKey.codec(Registries.TEMPLATE_POOL).xmap(
            key -> net.minecraft.world.level.Level.REGISTRY_ACCESS.registryOrThrow(Registries.TEMPLATE_POOL).getHolderOrThrow(key),
            holder -> holder.unwrapKey().orElseThrow());
    private static final Codec<Pair<StructurePoolElement, Integer>> ENTRY_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair::getFirst),
            Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)).apply(instance, Pair::of));
    /** A pool as its data file gives it: a fallback pool by id and weighted elements. */
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CODEC.fieldOf("fallback").forGetter(StructureTemplatePool::getFallback),
            ENTRY_CODEC.listOf().fieldOf("elements").forGetter(pool -> pool.rawTemplates)).apply(instance, StructureTemplatePool::new));

    private final Holder<StructureTemplatePool> fallback;
    public List<Pair<StructurePoolElement, Integer>> rawTemplates;
    public ObjectArrayList<StructurePoolElement> templates;
    public int maxSize = Integer.MIN_VALUE;

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallback = fallback;
        this.rawTemplates = rawTemplates;
        this.templates = new ObjectArrayList<>();
        for (Pair<StructurePoolElement, Integer> p : rawTemplates) for (int i = 0; i < p.getSecond(); i++) templates.add(p.getFirst());
    }

    public int getMaxSize(StructureTemplateManager manager) {
        if (maxSize == Integer.MIN_VALUE) {
            int max = 0;
            // Empty elements count here with a one-block box, so a pool holding only empty
            // elements gives 1; Minecraft's pool skips them and gives 0.
            for (StructurePoolElement e : templates) max = Math.max(max, e.getBoundingBox(manager, BlockPos.ZERO, Rotation.NONE).getYSpan());
            maxSize = max;
        }
        return maxSize;
    }

    public Holder<StructureTemplatePool> getFallback() { return fallback; }
    public StructurePoolElement getRandomTemplate(RandomSource random) { return templates.get(random.nextInt(templates.size())); }

    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> out = new ArrayList<>(templates);
        for (int i = out.size(); i > 1; i--) Collections.swap(out, i - 1, random.nextInt(i));
        return out;
    }

    public int size() { return templates.size(); }

    public enum Projection {
        TERRAIN_MATCHING("terrain_matching"), RIGID("rigid");

        public static final Codec<Projection> CODEC = Codec.STRING.xmap(Projection::byName, Projection::getName);

        private final String name;

        Projection(String name) { this.name = name; }

        public String getName() { return name; }

        /**
         * Maps any name other than rigid, even an unknown one, to terrain matching, where
         * Minecraft's codec rejects unknown names.
         */
        public static Projection byName(String name) { return name.equals("rigid") ? RIGID : TERRAIN_MATCHING; }
    }
}
