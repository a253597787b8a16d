// Stand-in for Minecraft's FeatureFlags: the default flag set (all features on).
package net.minecraft.world.flag;

public class FeatureFlags {
    /**
     * Both sets are empty here; Minecraft's contain the vanilla flag.
     */
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.EMPTY;
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.EMPTY;
}
