// Stand-in for Minecraft's DismountHelper: finds a free spot with a floor for a dismounting entity.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DismountHelper {
    public static boolean isBlockFloorValid(double height) { return !Double.isInfinite(height) && height < 1.0; }

    /**
     * onlySafe is ignored in this stub; the game then also rejects blocks dangerous to the entity
     * type.
     */
    @Nullable public static Vec3 findSafeDismountLocation(EntityType<?> type, LevelReader level, BlockPos pos, boolean onlySafe) {
        VoxelShape here = level.getBlockState(pos).getCollisionShape(level, pos);
        double floor;
        if (!here.isEmpty()) floor = here.max(Direction.Axis.Y);
        else { double below = level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).max(Direction.Axis.Y); floor = below >= 1.0 ? below - 1.0 : Double.NEGATIVE_INFINITY; }
        if (!isBlockFloorValid(floor)) return null;
        Vec3 at = Vec3.upFromBottomCenterOf(pos, floor);
        AABB box = type.getDimensions().makeBoundingBox(at);
        return level.noCollision(box) && level.getWorldBorder().isWithinBounds(box) ? at : null;
    }
}
