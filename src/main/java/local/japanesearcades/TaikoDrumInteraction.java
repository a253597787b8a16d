/*
 * Lets a player strike the drum skins of a cabinet's DRUMS section with a left click, playing a
 * sound instead of breaking the block. target models each skin as a disc on a tilted plane, built
 * from headCenter and drumNormal, and intersects the player's eye ray with that plane. leftClick
 * cancels the event on any hit and, on START, calls tryHit, which repeats target and plays the
 * sound on the server. A weak map of each player's last hit limits the sounds to one per two
 * ticks.
 */
package local.japanesearcades;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class TaikoDrumInteraction {
    // The drum skins are tilted 35° back and turned 8° outward.
    private static final double SIN = Math.sin(Math.toRadians(35.0));
    private static final double COS = Math.cos(Math.toRadians(35.0));
    static final double OUTWARD_YAW = Math.toRadians(8.0);
    private static final Map<Player, Cooldown> LAST_HIT = new WeakHashMap<>();

    private TaikoDrumInteraction() {
    }

    enum Region {
        HEAD,
        RIM
    }

    record Hit(Region region, Vec3 point) {
    }

    /** Turns model pixel coordinates, rotated by the facing, into a world position. */
    static Vec3 modelPoint(BlockPos anchor, Direction facing, double x, double y, double z) {
        // Model coordinates are in pixels, 16 to a block, so 24 becomes 1.5 and -9 becomes
        // -0.5625.
        x /= 16.0;
        y /= 16.0;
        z /= 16.0;
        // Rotates about the vertical axis inside the block; NORTH and any vertical facing keep the
        // coordinates. For the primary head (0.5, 1.5, -0.5625), EAST gives (1.5625, 1.5, 0.5).
        Vec3 rotated = switch (facing) {
            case EAST -> new Vec3(1.0 - z, y, x);
            case SOUTH -> new Vec3(1.0 - x, y, 1.0 - z);
            case WEST -> new Vec3(z, y, 1.0 - x);
            default -> new Vec3(x, y, z);
        };
        return Vec3.atLowerCornerOf(anchor).add(rotated);
    }

    /** World position of the center of the drum head on the given side. */
    static Vec3 headCenter(BlockPos anchor, Direction facing, TaikoCabinetBlock.Side side) {
        // The two heads sit 16 pixels, one block, apart, 1.5 blocks up and, before rotation, 9
        // pixels out past the anchor's negative-z face.
        return modelPoint(anchor, facing, side == TaikoCabinetBlock.Side.PRIMARY ? 8 : 24, 24, -9);
    }

    /**
     * Unit normal: the horizontal part has length COS and the vertical part is SIN. Facing NORTH,
     * the primary skin gets about (-0.114, 0.574, -0.811), turned toward west.
     */
    static Vec3 drumNormal(Direction facing, TaikoCabinetBlock.Side side) {
        Direction across = facing.getClockWise();
        double outward = side == TaikoCabinetBlock.Side.PRIMARY ? -1.0 : 1.0;
        double lateral = outward * COS * Math.sin(OUTWARD_YAW);
        double along = COS * Math.cos(OUTWARD_YAW);
        return new Vec3(across.getStepX() * lateral + facing.getStepX() * along,
                SIN,
                across.getStepZ() * lateral + facing.getStepZ() * along);
    }

    /** Horizontal axis across the drum skin. */
    static Vec3 drumAcross(Direction facing, TaikoCabinetBlock.Side side) {
        Direction across = facing.getClockWise();
        double outward = side == TaikoCabinetBlock.Side.PRIMARY ? -1.0 : 1.0;
        double lateral = Math.cos(OUTWARD_YAW);
        double along = -outward * Math.sin(OUTWARD_YAW);
        return new Vec3(across.getStepX() * lateral + facing.getStepX() * along,
                0.0,
                across.getStepZ() * lateral + facing.getStepZ() * along);
    }

    @Nullable
    static Hit target(Player player, BlockPos pos) {
        if (!player.isAlive() || player.isSpectator()
                || !player.level().hasChunkAt(pos)
                || !player.canInteractWithBlock(pos, 0.05)) {
            return null;
        }

        ItemStack held = player.getMainHandItem();
        // Only an empty main hand or a stick strikes the drum; anything else gets the normal
        // click.
        if (!held.isEmpty() && !held.is(Items.STICK)) {
            return null;
        }

        BlockState state = player.level().getBlockState(pos);
        if (!(state.getBlock() instanceof TaikoCabinetBlock block)
                || state.getValue(TaikoCabinetBlock.SECTION) != TaikoCabinetBlock.Section.DRUMS) {
            return null;
        }

        Direction facing = state.getValue(TaikoCabinetBlock.FACING);
        Vec3 center = headCenter(block.basePosition(pos, state), facing, state.getValue(TaikoCabinetBlock.SIDE));
        Vec3 normal = drumNormal(facing, state.getValue(TaikoCabinetBlock.SIDE));
        Vec3 origin = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F);
        // The view vector has unit length, so this is the cosine between view and normal. It must
        // be clearly negative, meaning the eye faces the front of the skin, and values near zero
        // would give a huge distance.
        double denominator = view.dot(normal);
        if (denominator >= -0.001) {
            return null;
        }

        // Distance along the view ray to the plane of the drum skin.
        double distance = center.subtract(origin).dot(normal) / denominator;
        if (distance < 0.0 || distance > player.blockInteractionRange() + 0.05) {
            return null;
        }

        Vec3 point = origin.add(view.scale(distance));
        // The point lies on the plane, so this is its radius from the head center, in pixels.
        double radiusPixels = point.distanceTo(center) * 16.0;
        if (radiusPixels > 6.8) {
            return null;
        }

        // Make sure no other block stands between the eye and the drum skin.
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                origin, point.add(view.scale(0.13)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // The ray runs 0.13 blocks past the skin so that it enters the drum block's outline, and
        // the first block it hits must be this very position.
        if (blockHit.getType() != HitResult.Type.BLOCK || !blockHit.getBlockPos().equals(pos)) {
            return null;
        }

        // Up to 6.1 pixels is head and 6.1 to 6.8 is rim; a point 0.4 blocks out is 6.4 pixels, so
        // RIM.
        Region region = radiusPixels <= 6.1 ? Region.HEAD : Region.RIM;
        return new Hit(region, point);
    }

    /**
     * Storing the level keeps a hit in another dimension at a nearby game time from being
     * suppressed.
     */
    private record Cooldown(Level level, long tick) {}

    /**
     * Returns true whenever target finds a hit, also on the client or when the cooldown drops the
     * sound. Only the server plays it, with no excluded player, so the striker hears it too.
     */
    static boolean tryHit(Player player, BlockPos pos) {
        Hit hit = target(player, pos);
        if (hit == null) {
            return false;
        }

        Level level = player.level();
        if (!level.isClientSide) {
            long tick = level.getGameTime();
            Cooldown previous = LAST_HIT.get(player);
            // Ignore repeated hits by the same player within two ticks.
            if (previous != null && previous.level == level && tick >= previous.tick && tick - previous.tick < 2) {
                return true;
            }
            LAST_HIT.put(player, new Cooldown(level, tick));
            SoundEvent sound = hit.region == Region.HEAD
                    ? SoundEvents.NOTE_BLOCK_BASEDRUM.value()
                    : SoundEvents.NOTE_BLOCK_HAT.value();
            level.playSound(null, hit.point.x, hit.point.y, hit.point.z, sound, SoundSource.BLOCKS,
                    1.0F, hit.region == Region.HEAD ? 0.8F : 1.2F);
        }
        return true;
    }

    /**
     * Cancels every action while aiming at a skin, so holding the button does not break the block,
     * but strikes only on START, once per press.
     */
    @SubscribeEvent
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Sneaking keeps normal block breaking.
        if (event.getEntity().isShiftKeyDown()) {
            return;
        }
        if (target(event.getEntity(), event.getPos()) == null) {
            return;
        }
        event.setCanceled(true);
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            tryHit(event.getEntity(), event.getPos());
        }
    }
}
