// Stand-in for Minecraft's FeatureFlagSet: an opaque set of feature flags; every feature counts as enabled.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}
    public static FeatureFlagSet of() { return EMPTY; }
}
