// Stand-in for Minecraft's DimensionPadding: blocks kept free below and above a jigsaw structure.
package net.minecraft.world.level.levelgen.structure.pools;

public record DimensionPadding(int bottom, int top) {
    public static final DimensionPadding ZERO = new DimensionPadding(0);

    public DimensionPadding(int value) { this(value, value); }
}
