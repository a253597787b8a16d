// Stand-in for Minecraft's MemoryModuleType: keys for brain memories.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

/**
 * Keys are not registered and have no save codec, unlike Minecraft's.
 */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");
    public static final MemoryModuleType<Long> LAST_WORKED_AT_POI = new MemoryModuleType<>("last_worked_at_poi");
    private final String name;
    public MemoryModuleType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
