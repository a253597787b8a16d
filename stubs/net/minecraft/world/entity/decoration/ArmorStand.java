// Stand-in for Minecraft's ArmorStand: a living entity that falls and rests; no poses.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(net.minecraft.world.entity.EntityType.ARMOR_STAND, level); setPos(x, y, z); }
    /**
     * Always true in this stub, while Minecraft's ArmorStand is not pickable when it is a marker.
     */
    @Override public boolean isPickable() { return true; }
}
