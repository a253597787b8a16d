// Stand-in for Minecraft's FlowingFluid: a fluid with a source state and a flowing variant.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final FluidState source = new FluidState(this, true);
    private Fluid flowing = this, sourceFluid = this;

    FlowingFluid link(FlowingFluid sourceFluid) { this.sourceFluid = sourceFluid; sourceFluid.flowing = this; return this; }
    public Fluid getFlowing() { return flowing; }
    public Fluid getSource() { return sourceFluid; }
    public FluidState getSource(boolean falling) { return ((FlowingFluid) sourceFluid).source; }
    /**
     * Ignores amount and falling, unlike Minecraft, which sets the state's level and falling flag.
     */
    public FluidState getFlowing(int amount, boolean falling) { return flowing.defaultFluidState(); }
    @Override public FluidState defaultFluidState() { return sourceFluid == this ? source : super.defaultFluidState(); }
    @Override public boolean isSame(Fluid other) { return other == sourceFluid || other == flowing; }
}
