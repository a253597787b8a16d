// Stand-in for Minecraft's StructureManager: a placeholder handed to structure placement.
package net.minecraft.world.level;

/**
 * Empty here; Minecraft's StructureManager answers structure lookups.
 */
public class StructureManager {
}
