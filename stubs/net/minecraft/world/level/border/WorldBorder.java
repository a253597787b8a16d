// Stand-in for Minecraft's WorldBorder: a square centre/size kept as fields, with the bounds tests.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private int absoluteMaxSize = 29999984;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    /**
     * Sets the size at once; the game's setSize also ends any running size change and notifies
     * border listeners.
     */
    public void setSize(double size) { this.size = size; }
    public double getMinX() { return Math.max(centerX - size / 2.0, -absoluteMaxSize); }
    public double getMinZ() { return Math.max(centerZ - size / 2.0, -absoluteMaxSize); }
    public double getMaxX() { return Math.min(centerX + size / 2.0, absoluteMaxSize); }
    public double getMaxZ() { return Math.min(centerZ + size / 2.0, absoluteMaxSize); }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(Vec3 pos) { return isWithinBounds(pos.x, pos.z); }
    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0); }
    public boolean isWithinBounds(double x, double z, double offset) {
        return x >= getMinX() - offset && x < getMaxX() + offset && z >= getMinZ() - offset && z < getMaxZ() + offset;
    }
    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public Settings createSettings() { return new Settings(this); }
    public void applySettings(Settings settings) {
        setCenter(settings.getCenterX(), settings.getCenterZ());
        setSize(settings.getSize());
    }

    /**
     * Carries only centre and size; the game's Settings also carries damage, safe-zone, warning
     * and size-change values.
     */
    public static class Settings {
        private final double centerX;
        private final double centerZ;
        private final double size;

        Settings(WorldBorder border) { centerX = border.centerX; centerZ = border.centerZ; size = border.size; }

        public double getCenterX() { return centerX; }
        public double getCenterZ() { return centerZ; }
        public double getSize() { return size; }
    }
}
