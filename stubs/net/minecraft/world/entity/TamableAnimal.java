// Stand-in for Minecraft's TamableAnimal: keeps the tame flag and owner UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Keeps only the tame flag and owner; setTame ignores its second argument, where Minecraft applies
 * taming side effects.
 */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    @Nullable private UUID owner;
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }
    @Nullable @Override public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(@Nullable UUID owner) { this.owner = owner; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (owner != null) tag.putUUID("Owner", owner); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null; tame = owner != null; }
}
