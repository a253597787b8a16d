// Stand-in for Minecraft's RandomState: a placeholder for the noise state of a chunk generator.
package net.minecraft.world.level.levelgen;

/**
 * Holds no noise state, unlike Minecraft's.
 */
public final class RandomState {
}
