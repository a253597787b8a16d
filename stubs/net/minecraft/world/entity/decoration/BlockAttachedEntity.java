// Stand-in for Minecraft's BlockAttachedEntity: an entity fixed to a block position, broken by damage or movement.
package net.minecraft.world.entity.decoration;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class BlockAttachedEntity extends Entity {
    private int checkInterval;
    protected BlockPos pos;

    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) { super(type, level); }
    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level, BlockPos pos) { this(type, level); this.pos = pos; }

    protected abstract void recalculateBoundingBox();
    public abstract boolean survives();
    public abstract void dropItem(@Nullable Entity breaker);

    @Override public void tick() {
        // Minecraft also runs its below-the-world removal check on each server tick here, but this
        // stub only runs the periodic survival check.
        if (!level().isClientSide && checkInterval++ == 100) {
            checkInterval = 0;
            if (!isRemoved() && !survives()) { discard(); dropItem(null); }
        }
    }
    @Override public boolean isPickable() { return true; }
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (!isRemoved() && !level().isClientSide) { kill(); markHurt(); dropItem(source.getEntity()); }
        return true;
    }
    @Override public void move(MoverType type, Vec3 motion) { if (!level().isClientSide && !isRemoved() && motion.lengthSqr() > 0) { kill(); dropItem(null); } }
    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("TileX", pos.getX()); tag.putInt("TileY", pos.getY()); tag.putInt("TileZ", pos.getZ()); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ")); }
    @Override public void setPos(double x, double y, double z) { pos = BlockPos.containing(x, y, z); recalculateBoundingBox(); hasImpulse = true; }
    public BlockPos getPos() { return pos; }
}
