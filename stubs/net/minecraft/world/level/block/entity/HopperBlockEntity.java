// Stand-in for Minecraft's HopperBlockEntity: only the container lookup a hopper uses.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class HopperBlockEntity {
    /**
     * Only block entities count here; Minecraft also finds entity containers and double chests.
     */
    @Nullable public static Container getContainerAt(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }
}
