// Stand-in for Minecraft's BlockPlaceContext: target position (clicked or next to it) and replace check.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this(player.level(), player, hand, itemStack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    public static BlockPlaceContext at(BlockPlaceContext context, BlockPos pos, Direction direction) {
        return new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(new Vec3(pos.getX() + 0.5 + direction.getStepX() * 0.5, pos.getY() + 0.5 + direction.getStepY() * 0.5,
                        pos.getZ() + 0.5 + direction.getStepZ() * 0.5), direction, pos, false));
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }

    /** Direction.orderedByNearest: the six directions ordered by how closely the player looks along them. */
    private static Direction[] orderedByNearest(@Nullable Player player) {
        // A null player is read as pitch and yaw 0 here, which yields SOUTH, DOWN, WEST, EAST, UP,
        // NORTH; Minecraft's Direction.orderedByNearest takes an entity and reads its view
        // rotation.
        float pitch = player == null ? 0.0F : player.getXRot() * ((float) Math.PI / 180F);
        float yaw = player == null ? 0.0F : -player.getYRot() * ((float) Math.PI / 180F);
        float sinPitch = (float) Math.sin(pitch), cosPitch = (float) Math.cos(pitch);
        float sinYaw = (float) Math.sin(yaw), cosYaw = (float) Math.cos(yaw);
        boolean east = sinYaw > 0.0F, up = sinPitch < 0.0F, south = cosYaw > 0.0F;
        float x = east ? sinYaw : -sinYaw, y = up ? -sinPitch : sinPitch, z = south ? cosYaw : -cosYaw;
        float xh = x * cosPitch, zh = z * cosPitch;
        Direction dx = east ? Direction.EAST : Direction.WEST, dy = up ? Direction.UP : Direction.DOWN, dz = south ? Direction.SOUTH : Direction.NORTH;
        if (x > z) {
            if (y > xh) return order(dy, dx, dz);
            return zh > y ? order(dx, dz, dy) : order(dx, dy, dz);
        }
        if (y > zh) return order(dy, dz, dx);
        return xh > y ? order(dz, dx, dy) : order(dz, dy, dx);
    }

    private static Direction[] order(Direction a, Direction b, Direction c) {
        return new Direction[] {a, b, c, c.getOpposite(), b.getOpposite(), a.getOpposite()};
    }
}
