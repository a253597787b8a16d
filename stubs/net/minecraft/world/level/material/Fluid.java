// Stand-in for Minecraft's Fluid: a fluid kind with its default state.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final FluidState defaultState = new FluidState(this, false);

    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSame(Fluid other) { return other == this; }
    /** Ticks between flow steps; water's 5 for every fluid, since the stand-in's fluids do not flow. */
    public int getTickDelay(LevelReader level) { return 5; }
}
