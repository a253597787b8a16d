/*
 * Implements a rideable mech suit that is simulated on the server, together with event handlers
 * that shield and restrict its pilot. A player mounts it by interacting with it. Each tick, the
 * server drives movement, turning, flight and sword slashes from the latest input passed to
 * acceptInput. Input older than a few ticks is replaced by an idle one. Hull health, the flying
 * flag, both swing countdowns and the owner live in synced entity data, so clients see them. On
 * the client, tick only interpolates toward the positions given to lerpTo. Damage aimed at the
 * pilot is redirected into the suit's hull. After dismounting, a timed persistent-data flag keeps
 * the player from taking fall damage.
 */
package local.japanesearcades;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "japanesearcades")
public final class MechSuitEntity extends Entity {
    /**
     * Caps repairs, loading and configure. Also the minimum amount at which
     * invulnerability-bypassing damage deletes the suit outright in hurt.
     */
    public static final float MAX_HULL = 120F;
    /**
     * Length of the synced swing countdowns. It is shorter than ATTACK_COOLDOWN, so each swing
     * finishes before the same arm can slash again.
     */
    public static final int SWING_TICKS = 10;
    public static final int ATTACK_COOLDOWN = 14;
    /**
     * Ticks an input may age before tick treats the pilot as idle. For example, input stored at
     * tick 100 keeps the suit active through tick 106.
     */
    private static final int INPUT_TIMEOUT = 6;
    private static final double SWORD_REACH = 5.5D;
    /**
     * Persistent-data key on the player. It holds the game time at which post-dismount fall
     * protection expires.
     */
    private static final String EXIT_PROTECTION = "JapaneseArcadesMechExitUntil";
    private static final EntityDataAccessor<Float> HULL = SynchedEntityData.defineId(MechSuitEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> FLYING = SynchedEntityData.defineId(MechSuitEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LEFT_SWING = SynchedEntityData.defineId(MechSuitEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RIGHT_SWING = SynchedEntityData.defineId(MechSuitEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(MechSuitEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Server-side copy of the pilot's last sanitized controls. It is reset to idle on timeout,
     * dismount and load.
     */
    private MechSuitNetwork.InputPayload input = idleInput();
    /**
     * Starts far in the past so the suit is inactive until the first input arrives.
     */
    private int lastInputTick = -100;
    private int leftCooldown;
    private int rightCooldown;
    private int hurtCooldown;
    /**
     * Client-only interpolation target written by lerpTo. tick consumes one step per tick.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYaw;
    private float lerpPitch;

    public MechSuitEntity(EntityType<? extends MechSuitEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        blocksBuilding = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HULL, MAX_HULL);
        builder.define(FLYING, false);
        builder.define(LEFT_SWING, 0);
        builder.define(RIGHT_SWING, 0);
        builder.define(OWNER, Optional.empty());
    }

    private static MechSuitNetwork.InputPayload idleInput() { return new MechSuitNetwork.InputPayload(0,0,false,false,false,false,0,0); }
    /**
     * Clamps the given hull into range, so 150 becomes 120 and -5 becomes 0.
     */
    void configure(UUID owner, float hull) { entityData.set(OWNER, Optional.of(owner)); entityData.set(HULL, Mth.clamp(hull,0,MAX_HULL)); }
    public boolean isFlying() { return entityData.get(FLYING); }
    public int getLeftSwingTicks() { return entityData.get(LEFT_SWING); }
    public int getRightSwingTicks() { return entityData.get(RIGHT_SWING); }
    public float getHullHealth() { return entityData.get(HULL); }
    public float getMaxHullHealth() { return MAX_HULL; }
    @Nullable public UUID getOwnerUUID() { return entityData.get(OWNER).orElse(null); }
    /**
     * Only a Player in the first passenger slot counts as pilot.
     */
    @Nullable public Player getPilot() { return getFirstPassenger() instanceof Player p ? p : null; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return !isRemoved(); }
    @Override public boolean isPushable() { return false; }
    /**
     * Admits a single player rider and no other entities.
     */
    @Override protected boolean canAddPassenger(Entity passenger) { return passenger instanceof Player && getPassengers().isEmpty() && !isRemoved(); }

    /**
     * The client answers SUCCESS before the server-only checks run, so owner, reach and occupancy
     * are enforced only on the server. Creative players skip the owner lock.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (isRemoved() || !player.isAlive() || player.isSpectator() || player.isPassenger()) return InteractionResult.FAIL;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!canInteract(player)) return InteractionResult.FAIL;
        if (getOwnerUUID() != null && !getOwnerUUID().equals(player.getUUID()) && !player.getAbilities().instabuild) { player.displayClientMessage(Component.translatable("message.japanesearcades.mech.owner"), true); return InteractionResult.FAIL; }
        if (isVehicle()) { player.displayClientMessage(Component.translatable("message.japanesearcades.mech.occupied"), true); return InteractionResult.FAIL; }
        // Sneaking packs the suit into an item instead of mounting it. This can happen only while
        // nobody rides it.
        if (player.isShiftKeyDown()) return recover(player) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        // Repair is checked before the wrecked test, so a suit at 0 hull can still be repaired.
        // Each ingot adds 20, capped: 110 becomes 120.
        if (player.getItemInHand(hand).is(Items.IRON_INGOT) && getHullHealth() < MAX_HULL) { entityData.set(HULL, Math.min(MAX_HULL, getHullHealth() + 20F)); if (!player.getAbilities().instabuild) player.getItemInHand(hand).shrink(1); level().playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, 1F, 1F); return InteractionResult.CONSUME; }
        if (getHullHealth() <= 0) { player.displayClientMessage(Component.translatable("message.japanesearcades.mech.wrecked"), true); return InteractionResult.FAIL; }
        // An unowned suit is claimed by the first player to mount it.
        if (getOwnerUUID() == null) entityData.set(OWNER, Optional.of(player.getUUID()));
        if (!player.startRiding(this)) return InteractionResult.FAIL;
        player.resetFallDistance();
        positionRider(player);
        player.displayClientMessage(Component.translatable("message.japanesearcades.mech.mounted"), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Measures from the eye to the nearest point on the suit's box, not to its centre. With an
     * interaction range of 3, reach is 3.5, compared squared as 12.25. Blocks must not stand in
     * the way.
     */
    private boolean canInteract(Player player) {
        Vec3 eye = player.getEyePosition(); AABB box = getBoundingBox();
        Vec3 nearest = new Vec3(Mth.clamp(eye.x,box.minX,box.maxX),Mth.clamp(eye.y,box.minY,box.maxY),Mth.clamp(eye.z,box.minZ,box.maxZ));
        double reach = player.entityInteractionRange() + .5D;
        return eye.distanceToSqr(nearest) <= reach*reach && clearLine(eye,nearest,player);
    }

    /**
     * The entity is discarded before the item is placed, so the suit never exists as both. The
     * item keeps the current hull and any custom name.
     */
    private boolean recover(Player player) {
        if (isRemoved() || isVehicle()) return false;
        int slot = player.getInventory().getFreeSlot();
        if (slot < 0) { player.displayClientMessage(Component.translatable("message.japanesearcades.mech.inventory_full"), true); return false; }
        ItemStack packed = MechSuitItem.packed(getHullHealth());
        if (getCustomName() != null) packed.set(DataComponents.CUSTOM_NAME, getCustomName());
        discard(); player.getInventory().setItem(slot, packed);
        level().playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, .8F, 1.2F);
        return true;
    }

    /**
     * Ignores anyone but the current pilot and rejects NaN or infinite axes. It clamps the rest:
     * forward 3 becomes 1, yaw 370 wraps to 10, pitch -90 becomes -85.
     */
    void acceptInput(Player player, MechSuitNetwork.InputPayload data) {
        if (level().isClientSide || isRemoved() || getHullHealth() <= 0 || getPilot() != player || !player.isAlive() || player.isSpectator() || !Float.isFinite(data.forward()) || !Float.isFinite(data.strafe()) || !Float.isFinite(data.yaw()) || !Float.isFinite(data.pitch())) return;
        input = new MechSuitNetwork.InputPayload(Mth.clamp(data.forward(),-1,1),Mth.clamp(data.strafe(),-1,1),data.ascend(),data.descend(),data.leftAttack(),data.rightAttack(),Mth.wrapDegrees(data.yaw()),Mth.clamp(data.pitch(),-85,85));
        lastInputTick = tickCount;
    }

    @Override public void tick() {
        super.tick();
        // Clients only interpolate and return. All simulation below runs on the server.
        if (level().isClientSide) { if (lerpSteps > 0) lerpPositionAndRotationStep(lerpSteps--, lerpX, lerpY, lerpZ, lerpYaw, lerpPitch); return; }
        if (hurtCooldown > 0) hurtCooldown--; if (leftCooldown > 0) leftCooldown--; if (rightCooldown > 0) rightCooldown--;
        if (getLeftSwingTicks() > 0) entityData.set(LEFT_SWING, getLeftSwingTicks()-1); if (getRightSwingTicks() > 0) entityData.set(RIGHT_SWING, getRightSwingTicks()-1);
        Player pilot = getPilot();
        // Sneaking, death, spectator mode or a wrecked hull force the pilot off before any
        // movement is computed.
        if (pilot != null && (!pilot.isAlive() || pilot.isRemoved() || pilot.isSpectator() || pilot.isShiftKeyDown() || getHullHealth() <= 0)) { pilot.stopRiding(); pilot = null; }
        boolean active = pilot != null && tickCount - lastInputTick <= INPUT_TIMEOUT;
        if (!active) input = idleInput();
        // Turns at most 18 degrees per tick toward the requested yaw, while pitch follows
        // immediately.
        if (active) { setYRot(Mth.approachDegrees(getYRot(), input.yaw(), 18F)); setXRot(input.pitch()); }
        if (pilot != null && input.ascend() && !input.descend()) entityData.set(FLYING, true);
        Vec3 movement;
        if (pilot != null) {
            double speed = isFlying() ? .46D : .24D;
            Vec3 local = new Vec3(input.strafe(),0,input.forward());
            // Normalizing only when longer than 1 stops diagonal input from being faster. Forward
            // 1 with strafe 1 becomes about 0.707 on each axis, then 0.17 at walking speed.
            if (local.lengthSqr() > 1) local = local.normalize();
            Vec3 horizontal = local.yRot(-getYRot() * Mth.DEG_TO_RAD).scale(speed);
            // In flight, ascend and descend cancel each other to a hover. Walking applies gravity
            // of 0.08 per tick down to a terminal speed of -0.8.
            double y = isFlying() ? (input.ascend() == input.descend() ? 0 : input.ascend() ? .32D : -.32D) : Math.max(getDeltaMovement().y - .08D, -.8D);
            movement = new Vec3(horizontal.x,y,horizontal.z);
        } else movement = new Vec3(0,Math.max(getDeltaMovement().y - .04D, -.3D),0);
        AABB next = getBoundingBox().expandTowards(movement);
        // If the swept box would leave the build height, the world border or loaded chunks, the
        // whole move is dropped for this tick.
        if (!loadedAndWithinBounds(level(), next)) movement = Vec3.ZERO;
        setDeltaMovement(movement);
        move(MoverType.SELF, movement);
        // An unpiloted suit in the air is marked flying, which also makes it emit jet particles.
        if (onGround()) entityData.set(FLYING, false); else if (pilot == null) entityData.set(FLYING, true);
        resetFallDistance();
        if (pilot != null) {
            positionRider(pilot); pilot.resetFallDistance();
            boolean left = active && input.leftAttack() && leftCooldown == 0;
            boolean right = active && input.rightAttack() && rightCooldown == 0;
            // Pressing both arms makes one left slash at double damage and starts the right swing
            // and cooldown with it, so no second slash follows.
            if (left && right) { slash(pilot,true,24F); startSwing(false); } else if (left) slash(pilot,true,12F); else if (right) slash(pilot,false,12F);
        }
        // Jet particles are sent every fourth tick from a point 2.6 up and 0.55 along the suit's
        // facing.
        if (getHullHealth() > 0 && isFlying() && tickCount % 4 == 0 && level() instanceof ServerLevel server) {
            Vec3 jet = new Vec3(0,2.6D,0.55D).yRot(-getYRot()*Mth.DEG_TO_RAD).add(position());
            server.sendParticles(ParticleTypes.END_ROD,jet.x,jet.y,jet.z,2,.2D,.2D,.2D,.015D);
        }
    }

    /**
     * Shared by movement and dismount placement. Shifting a floored coordinate right by 4 gives
     * its chunk: a box from x -3.2 to 17 spans chunks -1 through 1.
     */
    static boolean loadedAndWithinBounds(Level level, AABB box) {
        if (box.minY < level.getMinBuildHeight() || box.maxY > level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(box)) return false;
        for (int cx = Mth.floor(box.minX) >> 4; cx <= Mth.floor(box.maxX) >> 4; cx++) for (int cz = Mth.floor(box.minZ) >> 4; cz <= Mth.floor(box.maxZ) >> 4; cz++) if (!level.hasChunk(cx,cz)) return false;
        return true;
    }

    /**
     * Tests block collision shapes only and ignores fluids. A MISS means nothing blocks the line.
     */
    private boolean clearLine(Vec3 start, Vec3 end, Entity context) { return level().clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,context)).getType() == HitResult.Type.MISS; }
    private void startSwing(boolean left) { if (left) { leftCooldown = ATTACK_COOLDOWN; entityData.set(LEFT_SWING, SWING_TICKS); } else { rightCooldown = ATTACK_COOLDOWN; entityData.set(RIGHT_SWING, SWING_TICKS); } }

    /**
     * Swings from a point 3.5 above the suit's origin along its pitch and yaw. It collects living
     * entities within 5.5 of its box, then filters them by reach, angle and line of sight.
     */
    private void slash(Player pilot, boolean left, float damage) {
        startSwing(left);
        Vec3 start = position().add(0,3.5D,0); Vec3 facing = Vec3.directionFromRotation(getXRot(), getYRot());
        level().playSound(null,start.x,start.y,start.z,SoundEvents.PLAYER_ATTACK_SWEEP,SoundSource.PLAYERS,1.4F,left?.6F:.8F);
        if (level() instanceof ServerLevel server) { Vec3 arc = start.add(facing.scale(2)); server.sendParticles(ParticleTypes.SWEEP_ATTACK,arc.x,arc.y,arc.z,2,.5D,.6D,.5D,0D); }
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class,getBoundingBox().inflate(SWORD_REACH),entity -> entity.isAlive())) {
            // Skips the pilot, spectators, fellow riders, allies, the pilot's own tamed animals
            // and players the pilot may not harm.
            if (target == pilot || target.isSpectator() || target.isPassengerOfSameVehicle(this) || pilot.isAlliedTo(target) || target instanceof TamableAnimal tame && pilot.getUUID().equals(tame.getOwnerUUID()) || target instanceof Player other && !pilot.canHarmPlayer(other)) continue;
            // Aims at the nearest point of the target's box, kept 0.1 inside its top and bottom.
            AABB box = target.getBoundingBox(); Vec3 point = new Vec3(Mth.clamp(start.x,box.minX,box.maxX),Mth.clamp(start.y,box.minY+.1D,box.maxY-.1D),Mth.clamp(start.z,box.minZ,box.maxZ));
            // A dot product of at least 0.25 keeps targets within about 75 degrees of the facing
            // direction.
            Vec3 offset = point.subtract(start); if (offset.lengthSqr() > SWORD_REACH*SWORD_REACH || offset.normalize().dot(facing) < .25D || !clearLine(start,point,pilot)) continue;
            // Knockback is applied only when damage landed. The negated offset pushes the target
            // away from the suit.
            if (target.hurt(damageSources().playerAttack(pilot), damage)) { Vec3 push = target.position().subtract(position()); target.knockback(.6D,-push.x,-push.z); }
        }
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // Invulnerability-bypassing damage of 120 or more removes the suit at once, ejecting the
        // pilot and leaving no wreck.
        if (!level().isClientSide && source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && amount >= MAX_HULL) { ejectPassengers(); discard(); return true; }
        // Fall damage, the pilot's own hits and any damage to an already wrecked hull are refused.
        if (level().isClientSide || getHullHealth() <= 0 || isInvulnerableTo(source) || !Float.isFinite(amount) || amount <= 0 || source.is(DamageTypeTags.IS_FALL) || getPilot() != null && source.getEntity() == getPilot()) return false;
        if (source.getEntity() instanceof Player attacker && getPilot() != null && !attacker.canHarmPlayer(getPilot())) return false;
        // Gives 8 ticks of immunity after each hit, unless the damage bypasses invulnerability.
        if (hurtCooldown > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        hurtCooldown = 8;
        // Hull 120 hit for 30 leaves 90. Hull 10 hit for 30 clamps to 0.
        float remaining = Math.max(0,getHullHealth()-amount); entityData.set(HULL,remaining); markHurt();
        level().playSound(null,blockPosition(),SoundEvents.IRON_GOLEM_HURT,SoundSource.PLAYERS,1F,.8F);
        // At zero the suit is left as a wreck rather than removed. interact refuses to mount it
        // until iron repairs it.
        if (remaining == 0) {
            ejectPassengers();
            if (level() instanceof ServerLevel server) server.sendParticles(ParticleTypes.EXPLOSION,getX(),getY()+2.5D,getZ(),2,.7D,1D,.7D,0D);
            level().playSound(null,blockPosition(),SoundEvents.IRON_GOLEM_DEATH,SoundSource.PLAYERS,1.2F,.6F);
            entityData.set(FLYING,false);
        }
        return true;
    }

    @Override protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) { return new Vec3(0,3.4D,0); }
    /**
     * Fall distance is cleared each time the rider is positioned, so a pilot carried through falls
     * never builds any up.
     */
    @Override protected void positionRider(Entity passenger, MoveFunction callback) { super.positionRider(passenger,callback); passenger.resetFallDistance(); }

    @Override protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger); input = idleInput(); lastInputTick = -100;
        // Sets a 6000-tick deadline and a 40-tick slow-falling effect without particles.
        // safeExitTick then keeps the player safe until landing.
        if (!level().isClientSide && passenger instanceof Player player) { player.resetFallDistance(); player.getPersistentData().putLong(EXIT_PROTECTION, level().getGameTime() + 6000L); player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,40,0,false,false,true)); }
    }

    /**
     * Tries up to 24 spots: three heights, each with eight directions 45 degrees apart, 1.8 blocks
     * out. It returns the first one loaded, in bounds, free of collision and dry. Otherwise it
     * falls back to 5.1 blocks straight up.
     */
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        for (double height : new double[]{2.4D,0.0D,5.1D}) for (int step = 0; step < 8; step++) {
            Vec3 candidate = position().add(new Vec3(1.8D,height,0).yRot((getYRot() + step * 45) * Mth.DEG_TO_RAD));
            AABB bounds = passenger.getDimensions(passenger.getPose()).makeBoundingBox(candidate);
            if (loadedAndWithinBounds(level(),bounds) && level().noCollision(passenger,bounds) && !level().containsAnyLiquid(bounds)) return candidate;
        }
        return position().add(0,5.1D,0);
    }

    /**
     * Caps interpolation at 3 steps, so clients catch up quickly with the server's position.
     */
    @Override public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) { lerpX=x; lerpY=y; lerpZ=z; lerpYaw=yaw; lerpPitch=pitch; lerpSteps=Math.max(1,Math.min(steps,3)); }
    /**
     * A missing or non-finite hull loads as full, and a finite one is clamped into range.
     * Transient input is reset so a loaded suit starts idle.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty()); float hull = tag.contains("Hull") ? tag.getFloat("Hull") : MAX_HULL; entityData.set(HULL, Float.isFinite(hull) ? Mth.clamp(hull,0,MAX_HULL) : MAX_HULL); entityData.set(FLYING, tag.getBoolean("Flying")); input = idleInput(); lastInputTick = -100; setNoGravity(true); }
    /**
     * Owner is written only when set, which matches hasUUID on load.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (getOwnerUUID() != null) tag.putUUID("Owner",getOwnerUUID()); tag.putFloat("Hull",getHullHealth()); tag.putBoolean("Flying",isFlying()); }

    /**
     * Damage to a piloted player is cancelled and sent to the suit instead. It is cancelled even
     * when the suit's hurt refuses it, such as fall damage. Only invulnerability-bypassing damage
     * reaches the pilot.
     */
    @SubscribeEvent public static void protectPilot(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide || !(event.getEntity() instanceof Player player) || !(player.getVehicle() instanceof MechSuitEntity mech) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        mech.hurt(event.getSource(), event.getAmount()); event.setCanceled(true);
    }
    /**
     * Protection ends on landing, in water, on remounting, on death or after the deadline. Until
     * then, slow falling lasting 40 ticks is renewed every 20 ticks so it never lapses.
     */
    @SubscribeEvent public static void safeExitTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity(); if (player.level().isClientSide || !player.getPersistentData().contains(EXIT_PROTECTION)) return;
        if (player.onGround() || player.isInWaterOrBubble() || player.isPassenger() || !player.isAlive() || player.level().getGameTime() > player.getPersistentData().getLong(EXIT_PROTECTION)) { player.getPersistentData().remove(EXIT_PROTECTION); return; }
        player.resetFallDistance(); if (player.tickCount % 20 == 0) player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,40,0,false,false,true));
    }
    /**
     * Pilots fight only through the suit's slashes, so their direct hits are cancelled.
     */
    @SubscribeEvent public static void blockPilotAttack(AttackEntityEvent event) { if (event.getEntity().getVehicle() instanceof MechSuitEntity) event.setCanceled(true); }
    @SubscribeEvent public static void blockPilotMining(PlayerInteractEvent.LeftClickBlock event) { if (event.getEntity().getVehicle() instanceof MechSuitEntity) event.setCanceled(true); }
    @SubscribeEvent public static void blockPilotBreak(BlockEvent.BreakEvent event) { if (event.getPlayer().getVehicle() instanceof MechSuitEntity) event.setCanceled(true); }
    /**
     * A FAIL result stops the interaction from continuing as if it had been handled.
     */
    @SubscribeEvent public static void blockPilotUseBlock(PlayerInteractEvent.RightClickBlock event) { if (event.getEntity().getVehicle() instanceof MechSuitEntity) { event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL); } }
    @SubscribeEvent public static void blockPilotUseItem(PlayerInteractEvent.RightClickItem event) { if (event.getEntity().getVehicle() instanceof MechSuitEntity) { event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL); } }

    /**
     * Stops pilots from interacting with other entities while seated.
     */
    @SubscribeEvent
    public static void blockPilotUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity().getVehicle() instanceof MechSuitEntity) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Covers the part-specific entity interaction path, which the handler above does not receive.
     */
    @SubscribeEvent
    public static void blockPilotUseEntityPart(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity().getVehicle() instanceof MechSuitEntity) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }
}
