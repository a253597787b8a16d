// Stand-in for Minecraft's Entity: position, rotation, motion, synched data, riding, save/load and a plain block-collision move.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Entity implements SyncedDataHolder {
    protected final SynchedEntityData entityData;
    private final EntityType<?> type;
    private Level level;
    public int tickCount;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public boolean blocksBuilding, noPhysics, noCulling, hasImpulse, horizontalCollision, verticalCollision;
    public float yRotO, xRotO, fallDistance;
    public double xo, yo, zo;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private float yRot, xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private boolean onGround, noGravity, invulnerable, invisible, shiftKeyDown, silent;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private RemovalReason removalReason;
    @Nullable private Component customName;
    @Nullable private CompoundTag persistentData;
    private Pose pose = Pose.STANDING;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    /**
     * An identity hash, so ids can repeat across entities; Minecraft hands out ids from a shared
     * counter.
     */
    public int getId() { return System.identityHashCode(this); }

    // position and rotation
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public final Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    public final void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); blockPosition = BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB box) { bb = box; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot(); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public void setOldPosAndRot() { xo = getX(); yo = getY(); zo = getZ(); yRotO = yRot; xRotO = xRot; }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float getYHeadRot() { return 0F; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }
    /**
     * These ignore partialTick; Minecraft interpolates from the old rotations unless partialTick
     * is one.
     */
    public float getViewYRot(float partialTick) { return getYRot(); }
    public float getViewXRot(float partialTick) { return getXRot(); }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1F); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) { return Vec3.directionFromRotation(xRot, yRot); }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        setPos(Mth.lerp(f, getX(), x), Mth.lerp(f, getY(), y), Mth.lerp(f, getZ(), z));
        setYRot((float) (getYRot() + Mth.wrapDegrees(yRot - getYRot()) * f));
        setXRot((float) Mth.lerp(f, getXRot(), xRot));
    }
    public final float getEyeHeight() { return dimensions.eyeHeight(); }
    public final double getEyeY() { return getY() + getEyeHeight(); }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * Ignores partialTick; Minecraft interpolates between the old and current position.
     */
    public final Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean shouldRender(double x, double y, double z) { return shouldRenderAtSqrDistance(distanceToSqr(x, y, z)); }
    public boolean shouldRenderAtSqrDistance(double distance) { double d = getBoundingBox().getSize(); if (Double.isNaN(d)) d = 1.0; d *= 64.0; return distance < d * d; }

    // dimensions and pose
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public void refreshDimensions() { dimensions = getDimensions(getPose()); setBoundingBox(makeBoundingBox()); }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { fallDistance = 0F; }
    public float maxUpStep() { return 0F; }
    /**
     * Checks block shapes only, with no entity collisions, world border, fall distance, fall
     * damage or block speed factors as in Minecraft's move.
     */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) { setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z); return; }
        Vec3 moved = collide(motion);
        horizontalCollision = !Mth.equal(motion.x, moved.x) || !Mth.equal(motion.z, moved.z);
        verticalCollision = motion.y != moved.y;
        // Keeps onGround while not moving vertically with a block beneath; Minecraft sets it only
        // from a downward vertical collision in this move.
        onGround = verticalCollision && motion.y < 0 || onGround && motion.y == 0 && moved.y == 0 && !hasSpaceBelow();
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        if (verticalCollision) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
    }
    private boolean hasSpaceBelow() { return collideBox(bb, new Vec3(0, -1.0E-3, 0)).y != 0; }
    private Vec3 collide(Vec3 motion) {
        Vec3 plain = collideBox(bb, motion);
        boolean blocked = plain.x != motion.x || plain.z != motion.z;
        float step = maxUpStep();
        if (step > 0 && blocked && (onGround || motion.y < 0 && plain.y != motion.y)) {
            Vec3 up = collideBox(bb, new Vec3(0, step, 0));
            Vec3 across = collideBox(bb.move(up), new Vec3(motion.x, 0, motion.z));
            Vec3 down = collideBox(bb.move(up).move(across), new Vec3(0, -up.y + Math.min(motion.y, 0), 0));
            Vec3 stepped = up.add(across).add(down);
            if (stepped.horizontalDistanceSqr() > plain.horizontalDistanceSqr()) return stepped;
        }
        return plain;
    }
    private Vec3 collideBox(AABB box, Vec3 m) {
        List<AABB> walls = new ArrayList<>();
        AABB sweep = box.expandTowards(m).inflate(1.0E-7);
        CollisionContext ctx = CollisionContext.of(this);
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(sweep.minX) , Mth.floor(sweep.minY) - 1, Mth.floor(sweep.minZ), Mth.floor(sweep.maxX), Mth.floor(sweep.maxY), Mth.floor(sweep.maxZ)))
            for (AABB b : level.getBlockState(p).getCollisionShape(level, p, ctx).toAabbs()) walls.add(b.move(p));
        double x = m.x, y = m.y, z = m.z;
        y = clip(walls, box, Direction.Axis.Y, y); box = box.move(0, y, 0);
        if (Math.abs(x) >= Math.abs(z)) { x = clip(walls, box, Direction.Axis.X, x); box = box.move(x, 0, 0); z = clip(walls, box, Direction.Axis.Z, z); }
        else { z = clip(walls, box, Direction.Axis.Z, z); box = box.move(0, 0, z); x = clip(walls, box, Direction.Axis.X, x); }
        return new Vec3(x, y, z);
    }
    private static double clip(List<AABB> walls, AABB box, Direction.Axis axis, double d) {
        if (d == 0) return 0;
        for (AABB w : walls) {
            boolean overlap = switch (axis) {
                case X -> w.maxY > box.minY + 1.0E-7 && w.minY < box.maxY - 1.0E-7 && w.maxZ > box.minZ + 1.0E-7 && w.minZ < box.maxZ - 1.0E-7;
                case Y -> w.maxX > box.minX + 1.0E-7 && w.minX < box.maxX - 1.0E-7 && w.maxZ > box.minZ + 1.0E-7 && w.minZ < box.maxZ - 1.0E-7;
                case Z -> w.maxX > box.minX + 1.0E-7 && w.minX < box.maxX - 1.0E-7 && w.maxY > box.minY + 1.0E-7 && w.minY < box.maxY - 1.0E-7;
            };
            if (!overlap) continue;
            double bMin = box.min(axis), bMax = box.max(axis), wMin = w.min(axis), wMax = w.max(axis);
            if (d > 0 && wMin >= bMax - 1.0E-7) d = Math.min(d, wMin - bMax);
            else if (d < 0 && wMax <= bMin + 1.0E-7) d = Math.max(d, wMax - bMin);
        }
        return Math.abs(d) < 1.0E-7 ? 0 : d;
    }

    // ticking and removal
    public void tick() { baseTick(); }
    /**
     * Only stores the old position and counts ticks; Minecraft's baseTick also handles fire,
     * fluids, portals and the void.
     */
    public void baseTick() { setOldPosAndRot(); tickCount++; }
    public void rideTick() { setDeltaMovement(Vec3.ZERO); tick(); if (vehicle != null) vehicle.positionRider(this); }
    /**
     * Does not notify the level as Minecraft's removal does.
     */
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; if (reason.shouldDestroy()) { ejectPassengers(); stopRiding(); } }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public final boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    /**
     * Replaces any earlier reason and dismounts nobody; Minecraft keeps the first reason,
     * dismounts passengers and notifies the level.
     */
    public void setRemoved(RemovalReason reason) { removalReason = reason; }
    public boolean isAlive() { return !isRemoved(); }

    // flags
    public boolean isSpectator() { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Lacks Minecraft's creative-player bypass and its fire-immune and fall-damage-immune checks.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSilent() { return silent; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPushable() { return false; }
    /**
     * True for any fluid at the block position, lava included; Minecraft uses a flag updated each
     * tick from water height.
     */
    public boolean isInWater() { return !level.getFluidState(blockPosition).isEmpty(); }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isAlliedTo(Entity other) { return false; }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public Component getName() { return customName != null ? customName : Component.translatable(type.getDescriptionId()); }
    public Component getDisplayName() { return getName(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // interaction
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean hurt(DamageSource source, float amount) { if (isInvulnerableTo(source)) return false; markHurt(); return false; }
    protected void markHurt() { hasImpulse = true; }
    public void playerTouch(Player player) { }
    @Nullable public ItemStack getPickResult() { return null; }
    public void playSound(SoundEvent sound, float volume, float pitch) { if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch); }
    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    /**
     * Does nothing here; Minecraft passes the event to the level at the entity's position.
     */
    public void gameEvent(Holder<GameEvent> event, @Nullable Entity entity) { }
    public void gameEvent(Holder<GameEvent> event) { gameEvent(event, this); }
    @Nullable public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0F); }
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // riding
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }
    public void removeVehicle() {
        if (vehicle != null) { Entity old = vehicle; vehicle = null; old.removePassenger(this); }
    }
    public void stopRiding() { removeVehicle(); }
    protected void addPassenger(Entity passenger) { if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)"); passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)"); passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        callback.accept(passenger, at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1F)); }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) { return new Vec3(0, dimensions.height(), 0); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // save and load
    public boolean save(CompoundTag tag) { if (isPassenger()) return false; String id = getEncodeId(); if (id == null) return false; tag.putString("id", id); saveWithoutId(tag); return true; }
    @Nullable protected final String getEncodeId() { return isRemoved() && !removalReason.shouldSave() || !type.canSerialize() ? null : EntityType.getKey(type).toString(); }
    /**
     * Saves a subset of Minecraft's fields; fire, air, tags and passengers, among others, are not
     * written.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag(); pos.add(DoubleTag.valueOf(getX())); pos.add(DoubleTag.valueOf(getY())); pos.add(DoubleTag.valueOf(getZ())); tag.put("Pos", pos);
        ListTag motion = new ListTag(); motion.add(DoubleTag.valueOf(deltaMovement.x)); motion.add(DoubleTag.valueOf(deltaMovement.y)); motion.add(DoubleTag.valueOf(deltaMovement.z)); tag.put("Motion", motion);
        ListTag rot = new ListTag(); rot.add(FloatTag.valueOf(yRot)); rot.add(FloatTag.valueOf(xRot)); tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Written as plain text and read back as a literal, so styling and translations are lost;
        // Minecraft serializes the full component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        // No clamping or finite-value checks; Minecraft zeroes large motion components and rejects
        // non-finite positions.
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        if (motion.size() == 3) deltaMovement = new Vec3(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName", 8)) customName = Component.literal(tag.getString("CustomName"));
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        invisible = tag.getBoolean("Invisible");
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + getX() + ", " + getY() + ", " + getZ() + "]"; }

    @FunctionalInterface
    public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
