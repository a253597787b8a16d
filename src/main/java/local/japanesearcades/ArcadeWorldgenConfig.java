/*
 * Declares the world-generation config spec for the arcade mod. The spec has one switch for
 * village-pool integration, one for standalone arcades, and a village weight multiplier, and each
 * value requires a world restart. Other code reads the values through the two static accessors,
 * which only work after NeoForge has loaded SPEC.
 */
package local.japanesearcades;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Keeps village integration and the standalone structure independently tunable. */
public final class ArcadeWorldgenConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue VILLAGES;
    private static final ModConfigSpec.BooleanValue STANDALONE;
    private static final ModConfigSpec.IntValue VILLAGE_WEIGHT;
    static {
        // All three values must be defined on the builder before build() runs, because SPEC only
        // contains values defined up to that point.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Arcade generation in new chunks. Restart the world/server after changes.",
                "Standalone spacing, biome eligibility and terrain tolerance are also editable by datapack.");
        VILLAGES = builder.comment("Add the arcade to vanilla and supported Integrated Villages house pools, preserving existing entries.")
                .worldRestart().define("villageArcades", true);
        STANDALONE = builder.comment("Generate independent arcades, including with village overhaul mods.")
                .worldRestart().define("standaloneArcades", true);
        VILLAGE_WEIGHT = builder.comment("Relative weight multiplier for arcade entries in vanilla and supported village-overhaul pools.")
                .worldRestart().defineInRange("villageWeight", 2, 1, 10);
        SPEC = builder.build();
    }
    private ArcadeWorldgenConfig() {}
    public static boolean standaloneEnabled() {
        return STANDALONE.get();
    }
    public static int villageWeight() {
        // Folds the village switch into the weight, so callers need only one value: with
        // integration off it returns 0 whatever the multiplier is, otherwise 1 to 10.
        return VILLAGES.get() ? VILLAGE_WEIGHT.get() : 0;
    }
}
