// Stand-in for Minecraft's CollisionContext: who is colliding (an entity or nobody).
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    boolean isDescending();
    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);
    boolean isHoldingItem(Item item);
}
