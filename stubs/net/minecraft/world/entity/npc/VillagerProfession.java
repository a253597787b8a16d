// Stand-in for Minecraft's VillagerProfession: name, job-site predicates, items and work sound.
package net.minecraft.world.entity.npc;

import com.google.common.collect.ImmutableSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
        ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, @Nullable SoundEvent workSound) {
    /**
     * Always false here, whereas in Minecraft it matches points of interest in the acquirable job
     * site tag.
     */
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = poi -> false;
    public static final VillagerProfession NONE = Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, "none",
            new VillagerProfession("none", poi -> false, poi -> false, ImmutableSet.of(), ImmutableSet.of(), null));
    @Override public String toString() { return name; }
}
