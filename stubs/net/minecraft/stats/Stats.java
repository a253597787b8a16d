// Stand-in for Minecraft's Stats: the custom statistic ids the files award.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final ResourceLocation PLAY_RECORD = ResourceLocation.withDefaultNamespace("play_record");

    private Stats() {}
}
