// Stand-in for Minecraft's Camera: keeps the entity it follows and its perspective.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

public class Camera {
    private Entity entity;
    private boolean detached;
    private boolean initialized;

    /**
     * Unlike Minecraft's Camera, this ignores the level, partial tick and mirroring, so no
     * position or rotation is computed.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.initialized = true;
    }
    public Entity getEntity() { return entity; }
}
