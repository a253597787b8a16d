// Stand-in for Minecraft's ItemEntity: a dropped stack with pickup delay, target, age and pickup by touch (posts ItemEntityPickupEvent).
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    @Nullable private UUID thrower, target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    @Nullable public UUID getTarget() { return target; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }
    /**
     * Always null in this stub, whereas Minecraft resolves the thrower's UUID to an entity.
     */
    @Nullable public Entity getOwner() { return null; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override public void tick() {
        if (item.isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (!isNoGravity()) {
            Vec3 v = getDeltaMovement();
            move(MoverType.SELF, new Vec3(v.x, v.y - 0.04, v.z));
            v = getDeltaMovement();
            // Minecraft takes ground friction from the block below and bounces items that land,
            // but this stub uses a fixed 0.6 with no bounce.
            float friction = onGround() ? 0.6F * 0.98F : 0.98F;
            setDeltaMovement(v.x * friction, v.y * 0.98, v.z * friction);
        }
        if (age != -32768) age++;
        // Minecraft first posts a NeoForge expire event, which may extend the lifespan, but this
        // stub discards the item at once.
        if (!level().isClientSide && age >= lifespan) discard();
    }

    @Override public void playerTouch(Player player) {
        if (level().isClientSide) return;
        ItemEntityPickupEvent.Pre pre = new ItemEntityPickupEvent.Pre(player, this);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.canPickup() == TriState.FALSE) return;
        ItemStack stack = getItem();
        int count = stack.getCount();
        ItemStack copy = stack.copy();
        // Minecraft also lets any player take a targeted item once 200 or fewer ticks of its
        // lifespan remain, but here only the target may take it.
        if ((pickupDelay == 0 || pre.canPickup() == TriState.TRUE) && (target == null || target.equals(player.getUUID())) && player.getInventory().add(stack)) {
            copy.setCount(copy.getCount() - stack.getCount());
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, copy));
            player.take(this, count);
            if (stack.isEmpty()) { discard(); stack.setCount(count); }
        }
    }

    @Override public boolean hurt(DamageSource source, float amount) { if (isInvulnerableTo(source)) return false; markHurt(); return false; }
    @Override public boolean isPickable() { return false; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        item = tag.contains("Item", 10) ? ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}
