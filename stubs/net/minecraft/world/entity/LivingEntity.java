// Stand-in for Minecraft's LivingEntity: health, attributes, effects, hand items, plain gravity; hurt posts LivingIncomingDamageEvent.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps attributes, effects and equipment in plain maps; hurt posts the incoming-damage event,
 * then applies the cooldown rule, with no armour or absorption reduction.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    protected float lastHurt;
    public float yBodyRot, yHeadRot;
    public int hurtTime, deathTime, invulnerableTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
        blocksBuilding = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    // attributes
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    /**
     * getAttribute creates any missing attribute at its default value, so this never meets null,
     * whereas Minecraft returns null for attributes the entity lacks.
     */
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(health, getMaxHealth())); }
    public boolean isDeadOrDying() { return health <= 0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0F; }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    public Brain<?> getBrain() { return brain; }

    // effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Always replaces and returns true; Minecraft checks whether the effect applies and merges it
     * with an existing one, and effects here never tick or expire.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) { effects.put(effect.getEffect(), effect); return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    // damage
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        amount = event.getAmount();
        if (invulnerableTime > 10 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            setHealth(health - (amount - lastHurt));
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
            markHurt();
            setHealth(health - amount);
        }
        if (isDeadOrDying()) die(source);
        return true;
    }
    /**
     * Empty here: no loot, experience or death state, unlike Minecraft.
     */
    public void die(DamageSource source) { }
    /**
     * Knockback resistance is not subtracted and no knockback event is posted, unlike Minecraft.
     */
    public void knockback(double strength, double x, double z) {
        if (strength <= 0) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement(), push = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2 - push.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - push.z);
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    /**
     * Does nothing; Minecraft starts the swing animation.
     */
    public void swing(InteractionHand hand) { }

    // rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }

    // riding: leaving a vehicle puts the rider at the vehicle's dismount location
    @Override public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide) dismountVehicle(vehicle);
    }
    public void dismountVehicle(Entity vehicle) {
        if (isRemoved()) return;
        Vec3 at = vehicle.isRemoved() ? position() : vehicle.getDismountLocationForPassenger(this);
        teleportTo(at.x, at.y, at.z);
    }

    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (!level().isClientSide && !isPassenger()) travel();
    }
    /**
     * Fixed gravity and drag only, with no block friction and no fluid or flying movement as in
     * Minecraft.
     */
    protected void travel() {
        if (isNoGravity()) return;
        Vec3 v = getDeltaMovement();
        v = new Vec3(v.x, v.y - 0.08, v.z);
        move(MoverType.SELF, v);
        v = getDeltaMovement();
        setDeltaMovement(v.x * 0.91, v.y * 0.98, v.z * 0.91);
    }

    @Override public CompoundTag saveWithoutId(CompoundTag tag) { tag.putFloat("Health", health); return super.saveWithoutId(tag); }
    @Override public void load(CompoundTag tag) { super.load(tag); if (tag.contains("Health", 99)) health = tag.getFloat("Health"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
}
