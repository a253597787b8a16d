// Stand-in for Minecraft's Explosion: lists the non-air blocks within the radius; finalizing drops and removes them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = blockInteraction;
    }

    /**
     * Lists every non-air block in the sphere, ignoring blast resistance and hurting no entities,
     * unlike Minecraft's ray-based explosion; fire is never placed.
     */
    public void explode() {
        if (blockInteraction == BlockInteraction.KEEP) return;
        int r = Mth.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
            if (!toBlow.contains(pos) && Vec3.atCenterOf(pos).distanceTo(center()) <= radius && !level.getBlockState(pos).isAir()) toBlow.add(pos);
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        for (BlockPos pos : List.copyOf(toBlow)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            Block.dropResources(state, level, pos, level.getBlockEntity(pos), source, ItemStack.EMPTY);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public Level getLevel() { return level; }
    @Nullable public Entity getDirectSourceEntity() { return source; }
    /**
     * Returns the direct source; Minecraft resolves owners, such as whoever lit primed TNT.
     */
    @Nullable public Entity getIndirectSourceEntity() { return source; }
}
