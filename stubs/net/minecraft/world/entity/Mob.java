// Stand-in for Minecraft's Mob: a living entity with a no-AI flag; no goals or navigation.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    @Override protected void travel() { if (!noAi) super.travel(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("NoAI", noAi); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); noAi = tag.getBoolean("NoAI"); }
}
