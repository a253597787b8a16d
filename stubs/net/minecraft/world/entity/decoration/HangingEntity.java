// Stand-in for Minecraft's HangingEntity: a wall-hung entity with a facing, support check and box from its block.
package net.minecraft.world.entity.decoration;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class HangingEntity extends BlockAttachedEntity {
    protected static final Predicate<Entity> HANGING_ENTITY = entity -> entity instanceof HangingEntity;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) { this(type, level); this.pos = pos; }

    /**
     * Minecraft rejects a null or vertical facing here, but this stub accepts any facing.
     */
    protected void setDirection(Direction facing) {
        direction = facing;
        setYRot(facing.get2DDataValue() * 90);
        yRotO = getYRot();
        recalculateBoundingBox();
    }
    @Override protected final void recalculateBoundingBox() {
        if (direction == null || pos == null) return;
        AABB box = calculateBoundingBox(pos, direction);
        Vec3 center = box.getCenter();
        setPosRaw(center.x, center.y, center.z);
        setBoundingBox(box);
    }
    protected abstract AABB calculateBoundingBox(BlockPos pos, Direction direction);
    protected AABB calculateSupportBox() { return getBoundingBox().move(direction.step().mul(-0.5F)).deflate(1.0E-7); }
    @Override public boolean survives() {
        AABB box = getBoundingBox().deflate(1.0E-7);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            for (AABB b : level().getBlockState(p).getCollisionShape(level(), p).toAabbs()) if (b.move(p).intersects(box)) return false;
        AABB support = calculateSupportBox();
        // Minecraft also accepts repeaters and comparators as support, but this stub accepts only
        // blocks whose state is solid.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(support.minX, support.minY, support.minZ), BlockPos.containing(support.maxX, support.maxY, support.maxZ)))
            if (!level().getBlockState(p).isSolid()) return false;
        return level().getEntities(this, getBoundingBox(), HANGING_ENTITY).isEmpty();
    }
    @Override public Direction getDirection() { return direction; }
    public void playPlacementSound() { }
}
