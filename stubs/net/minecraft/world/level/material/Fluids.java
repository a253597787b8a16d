// Stand-in for Minecraft's Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final FlowingFluid WATER = new FlowingFluid();
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid().link(WATER);
    public static final FlowingFluid LAVA = new FlowingFluid();
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid().link(LAVA);
}
