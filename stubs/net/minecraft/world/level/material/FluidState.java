// Stand-in for Minecraft's FluidState: a fluid and whether it is a source.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) { this.type = type; this.source = source; }
    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSourceOfType(Fluid f) { return source && type == f; }
    public boolean is(Fluid f) { return type == f; }
    /**
     * Flowing states always give 7 here; Minecraft's report their real level.
     */
    public int getAmount() { return isEmpty() ? 0 : source ? 8 : 7; }
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() { return (type == Fluids.WATER || type == Fluids.FLOWING_WATER ? net.minecraft.world.level.block.Blocks.WATER : type == Fluids.LAVA || type == Fluids.FLOWING_LAVA ? net.minecraft.world.level.block.Blocks.LAVA : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(); }
}
