// Stand-in for Minecraft's BlockGetter: read access to block states, block entities, fluids, and a block ray clip.
package net.minecraft.world.level;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    /** Walks the blocks the ray passes through, in order, and returns the first shape hit. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        if (!from.equals(to)) {
            int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
            int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
            int sx = d.x > 0 ? 1 : -1, sy = d.y > 0 ? 1 : -1, sz = d.z > 0 ? 1 : -1;
            double tdx = d.x == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), tdy = d.y == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y), tdz = d.z == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
            double tx = d.x == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
            double ty = d.y == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
            double tz = d.z == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
            // Gives up after 4096 blocks and reports a miss; Minecraft has no such step limit.
            for (int guard = 0; guard < 4096; guard++) {
                BlockPos pos = new BlockPos(x, y, z);
                // Only the block shape is tested; the context's fluid mode is ignored, whereas
                // Minecraft also tests fluid shapes and returns the nearer hit.
                BlockHitResult hit = ctx.getBlockShape(getBlockState(pos), this, pos).clip(from, to, pos);
                if (hit != null) return hit;
                if (x == ex && y == ey && z == ez) break;
                if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
                else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
                else { if (tz > 1) break; z += sz; tz += tdz; }
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
    }
}
