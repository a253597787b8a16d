// Stand-in for Minecraft's Biome: an empty value named by its registry key.
package net.minecraft.world.level.biome;

/**
 * Empty here; Minecraft's Biome holds climate and generation settings.
 */
public final class Biome {
}
