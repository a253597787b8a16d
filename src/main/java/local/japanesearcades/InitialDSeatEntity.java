/*
 * Provides an invisible, invulnerable seat entity that lets a player sit in front of a complete
 * Initial D cabinet. The static mount method checks the player, the clicked block and the block
 * the player's own pick ray hits. It then discards empty seats tied to the same anchor, spawns a
 * seat at hipPosition and starts riding it. Each server tick pins the seat back to that point and
 * discards it once the cabinet is incomplete, its chunk is unloaded, or the rider is gone,
 * sneaking or short of headroom. Anchor and facing are synced entity data saved to NBT, and
 * dismounting uses findExit with an upward fallback.
 */
package local.japanesearcades;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class InitialDSeatEntity extends Entity {
    /**
     * Base position of the cabinet this seat belongs to; seats() matches seats by exact equality
     * with it.
     */
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData
            .defineId(InitialDSeatEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Stored as a Direction 3D data value; readAdditionalSaveData maps any vertical value to
     * NORTH, so getFacing is horizontal after a load.
     */
    private static final EntityDataAccessor<Integer> FACING = SynchedEntityData
            .defineId(InitialDSeatEntity.class, EntityDataSerializers.INT);
    /**
     * Set once and never cleared, so server-side removal ejects passengers only on the first
     * remove call.
     */
    private boolean disposing;

    public InitialDSeatEntity(EntityType<? extends InitialDSeatEntity> type, Level level) {
        super(type, level);
        // No physics, no gravity and the per-tick zero velocity keep the seat fixed at the hip
        // point; damage is also refused in hurt.
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
        setInvisible(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ANCHOR, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get3DDataValue());
    }

    public BlockPos getAnchor() {
        return entityData.get(ANCHOR);
    }

    public Direction getFacing() {
        return Direction.from3DDataValue(entityData.get(FACING));
    }

    /**
     * Yaw is the opposite of facing so the rider looks back toward the anchor, e.g. facing SOUTH
     * gives NORTH's yaw of 180 degrees.
     */
    private void configure(BlockPos anchor, Direction facing) {
        entityData.set(ANCHOR, anchor.immutable());
        entityData.set(FACING, facing.get3DDataValue());
        Vec3 hip = hipPosition(anchor, facing);
        setPos(hip.x, hip.y, hip.z);
        setYRot(facing.getOpposite().toYRot());
    }

    /**
     * Centre of the block two steps in front of the anchor, raised 0.73125; e.g. anchor (10,64,20)
     * facing EAST gives (12.5, 64.73125, 20.5).
     */
    static Vec3 hipPosition(BlockPos anchor, Direction facing) {
        return Vec3.atLowerCornerOf(anchor)
                .add(0.5D, 0.73125D, 0.5D)
                .add(facing.getStepX() * 2.0D, 0.0D, facing.getStepZ() * 2.0D);
    }

    /**
     * Inflating the anchor box by 4 reaches the seat two blocks out; already removed seats are
     * filtered out.
     */
    private static List<InitialDSeatEntity> seats(Level level, BlockPos anchor) {
        return level.getEntitiesOfClass(
                InitialDSeatEntity.class,
                new AABB(anchor).inflate(4.0D),
                seat -> !seat.isRemoved() && seat.getAnchor().equals(anchor));
    }

    /**
     * Server only; each discarded seat runs the remove override, which ejects its rider.
     */
    static void removeFor(Level level, BlockPos anchor) {
        if (!level.isClientSide) {
            for (InitialDSeatEntity seat : seats(level, anchor)) {
                seat.discard();
            }
        }
    }

    /**
     * Returns true only when the player ends up riding a freshly spawned seat; cheap player checks
     * run first, then block checks.
     */
    static boolean mount(Player player, BlockPos clicked) {
        Level level = player.level();
        if (level.isClientSide
                || !(player instanceof ServerPlayer)
                || !player.isAlive()
                || player.isSpectator()
                || player.isPassenger()
                || player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty()
                || !player.canInteractWithBlock(clicked, 0.0D)
                || !level.hasChunkAt(clicked)) {
            return false;
        }

        BlockState state = level.getBlockState(clicked);
        // Only a section with depth 2 may be used as the seat's interaction point.
        if (!(state.getBlock() instanceof InitialDCabinetBlock block)
                || state.getValue(InitialDCabinetBlock.SECTION).depth != 2) {
            return false;
        }
        BlockPos anchor = block.basePosition(clicked, state);
        Direction facing = state.getValue(InitialDCabinetBlock.FACING);
        if (!block.isComplete(level, anchor, facing)) {
            return false;
        }

        // The interaction must agree with what the player's own ray hits (full range, partial tick
        // 1, fluids ignored): a depth-2 section of the same cabinet.
        HitResult ray = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (!(ray instanceof BlockHitResult visible) || ray.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockState visibleState = level.getBlockState(visible.getBlockPos());
        if (!visibleState.is(block)
                || visibleState.getValue(InitialDCabinetBlock.SECTION).depth != 2
                || !block.basePosition(visible.getBlockPos(), visibleState).equals(anchor)) {
            return false;
        }

        // Any occupied seat aborts with the occupied message; empty leftover seats are discarded
        // so only the new one remains.
        for (InitialDSeatEntity existing : seats(level, anchor)) {
            if (!existing.getPassengers().isEmpty()) {
                player.displayClientMessage(Component.translatable("message.japanesearcades.initial_d.occupied"), true);
                return false;
            }
            existing.discard();
        }

        InitialDSeatEntity seat = new InitialDSeatEntity(JapaneseArcades.INITIAL_D_SEAT.get(), level);
        seat.configure(anchor, facing);
        // The unspawned seat is already configured at the hip, so headroom and an exit are checked
        // before anything enters the world.
        if (!seat.hasHeadroom(player) || seat.findExit(player) == null) {
            player.displayClientMessage(Component.translatable("message.japanesearcades.initial_d.blocked"), true);
            return false;
        }
        if (!level.addFreshEntity(seat)) {
            return false;
        }
        // Completeness is checked again after spawning, and the seat is discarded if riding fails,
        // so no empty seat is left behind.
        if (!block.isComplete(level, anchor, facing) || !player.startRiding(seat)) {
            seat.discard();
            return false;
        }

        // Aligns the player with the seat and levels the pitch, then snaps them into place at once
        // rather than on the next tick.
        player.setYRot(seat.getYRot());
        player.setYHeadRot(seat.getYRot());
        player.setYBodyRot(seat.getYRot());
        player.setXRot(0.0F);
        seat.positionRider(player);
        player.displayClientMessage(Component.translatable("message.japanesearcades.initial_d.seated"), true);
        return true;
    }

    /**
     * Builds the box the rider's body would fill, from 0.05 above the hip to hip minus attachment
     * height plus body height. Blocks of this same cabinet are skipped; any other collision box
     * touching it, or leaving the world border, fails.
     */
    private boolean hasHeadroom(LivingEntity passenger) {
        Vec3 hip = hipPosition(getAnchor(), getFacing());
        double half = passenger.getBbWidth() / 2.0D;
        double top = hip.y - passenger.getVehicleAttachmentPoint(this).y + passenger.getBbHeight();
        AABB torso = new AABB(hip.x - half, hip.y + 0.05D, hip.z - half, hip.x + half, top, hip.z + half);
        if (!level().getWorldBorder().isWithinBounds(torso)) {
            return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(torso.minX, torso.minY, torso.minZ),
                BlockPos.containing(torso.maxX, torso.maxY, torso.maxZ))) {
            BlockState state = level().getBlockState(pos);
            if (state.getBlock() instanceof InitialDCabinetBlock own
                    && own.basePosition(pos, state).equals(getAnchor())) {
                continue;
            }
            for (AABB box : state.getCollisionShape(level(), pos).toAabbs()) {
                if (box.move(pos).intersects(torso)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // A single player rider at most.
        return passenger instanceof Player && getPassengers().isEmpty();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // The seat adds no offset, so placement comes from the hip and the rider's own vehicle
        // attachment point, as hasHeadroom assumes.
        return Vec3.ZERO;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Body yaw is forced to the seat yaw each time the rider is positioned, and fall distance
        // is cleared while seated.
        super.positionRider(passenger, callback);
        passenger.setYBodyRot(getYRot());
        passenger.resetFallDistance();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is zeroed on both sides; all checks below run on the server only.
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide) {
            return;
        }

        // Re-pinned to the hip every tick before the anchor chunk, cabinet and passenger checks,
        // any of which discards the seat.
        Vec3 hip = hipPosition(getAnchor(), getFacing());
        setPos(hip.x, hip.y, hip.z);
        if (!level().hasChunkAt(getAnchor())) {
            discard();
            return;
        }
        BlockState state = level().getBlockState(getAnchor());
        if (!(state.getBlock() instanceof InitialDCabinetBlock block)
                || !block.isComplete(level(), getAnchor(), getFacing())
                || getPassengers().isEmpty()) {
            discard();
            return;
        }

        Entity rider = getFirstPassenger();
        // Sneaking, death, spectator mode or lost headroom ejects the rider and discards the seat.
        if (!(rider instanceof Player player)
                || !player.isAlive()
                || player.isRemoved()
                || player.isSpectator()
                || player.isShiftKeyDown()
                || !hasHeadroom(player)) {
            ejectPassengers();
            discard();
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The client side never ejects here; the server ejects once before the normal removal.
        if (!disposing && !level().isClientSide) {
            disposing = true;
            ejectPassengers();
        }
        super.remove(reason);
    }

    @Nullable
    private Vec3 findExit(LivingEntity passenger) {
        // The seat block is two steps forward from the anchor; candidates try both sides, then
        // ahead, the front diagonals and two ahead.
        BlockPos seat = getAnchor().relative(getFacing(), 2);
        Direction side = getFacing().getClockWise();
        List<BlockPos> preferred = List.of(
                seat.relative(side),
                seat.relative(side.getOpposite()),
                seat.relative(getFacing()),
                seat.relative(getFacing()).relative(side),
                seat.relative(getFacing()).relative(side.getOpposite()),
                seat.relative(getFacing(), 2));
        // Height is the outer loop, so every preferred cell is tried at seat level before trying
        // one below, then up to three above.
        for (int height : new int[]{0, -1, 1, 2, 3}) {
            for (BlockPos candidate : preferred) {
                Vec3 exit = safeExit(passenger, candidate.above(height));
                if (exit != null) {
                    return exit;
                }
            }
        }
        // Then square rings of radius 2 to 4, perimeter cells only; radius 2 gives 25 minus 9 = 16
        // cells, each tried at the same five heights.
        for (int radius = 2; radius <= 4; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    for (int height : new int[]{0, -1, 1, 2, 3}) {
                        Vec3 exit = safeExit(passenger, seat.offset(x, height, z));
                        if (exit != null) {
                            return exit;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private Vec3 safeExit(LivingEntity passenger, BlockPos candidate) {
        // Unloaded or fluid cells are rejected; a DismountHelper result must also leave the
        // passenger's current-pose box free of collision.
        if (!level().hasChunkAt(candidate) || !level().getFluidState(candidate).isEmpty()) {
            return null;
        }
        Vec3 exit = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), candidate, true);
        return exit == null || !level().noCollision(passenger,
                passenger.getDimensions(passenger.getPose()).makeBoundingBox(exit)) ? null : exit;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 exit = findExit(passenger);
        if (exit != null) {
            return exit;
        }
        // Without a found exit, tries 2 to 16 blocks straight above the seat and finally returns 2
        // above even if blocked.
        for (int up = 2; up <= 16; up++) {
            Vec3 fallback = position().add(0.0D, up, 0.0D);
            if (level().noCollision(passenger,
                    passenger.getDimensions(passenger.getPose()).makeBoundingBox(fallback))) {
                return fallback;
            }
        }
        return position().add(0.0D, 2.0D, 0.0D);
    }

    @SubscribeEvent
    public static void beforeLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The rider is detached before the seat is discarded.
        if (event.getEntity().getVehicle() instanceof InitialDSeatEntity seat) {
            event.getEntity().stopRiding();
            seat.discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Anchor is read as a packed long; a vertical facing is replaced by NORTH.
        entityData.set(ANCHOR, BlockPos.of(tag.getLong("Anchor")));
        Direction facing = Direction.from3DDataValue(tag.getInt("Facing"));
        entityData.set(FACING, facing.getAxis().isHorizontal()
                ? facing.get3DDataValue()
                : Direction.NORTH.get3DDataValue());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Uses the same keys and encodings that readAdditionalSaveData reads.
        tag.putLong("Anchor", getAnchor().asLong());
        tag.putInt("Facing", getFacing().get3DDataValue());
    }
}
