// Stand-in for Minecraft's VillagerData: profession and level (1..5); no villager type.
package net.minecraft.world.entity.npc;

public class VillagerData {
    public static final int MIN_VILLAGER_LEVEL = 1, MAX_VILLAGER_LEVEL = 5;
    private final VillagerProfession profession;
    private final int level;
    public VillagerData(VillagerProfession profession, int level) { this.profession = profession; this.level = Math.max(1, level); }
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }
    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(profession, level); }
    public VillagerData setLevel(int level) { return new VillagerData(profession, level); }
}
