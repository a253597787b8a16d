// Stand-in for Minecraft's BiomeSource: a placeholder; flat generators use one fixed biome.
package net.minecraft.world.level.biome;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;

/**
 * A concrete one-biome holder here; Minecraft's BiomeSource is abstract.
 */
public class BiomeSource {
    @Nullable private final Holder<Biome> biome;

    public BiomeSource(@Nullable Holder<Biome> biome) { this.biome = biome; }

    @Nullable public Holder<Biome> getBiome() { return biome; }
}
