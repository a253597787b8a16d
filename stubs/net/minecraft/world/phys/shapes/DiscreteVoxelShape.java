// Stand-in for Minecraft's DiscreteVoxelShape: a grid of filled cells.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class DiscreteVoxelShape {
    protected final int xSize, ySize, zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        if (xSize < 0 || ySize < 0 || zSize < 0) throw new IllegalArgumentException("Need all positive sizes: x: " + xSize + ", y: " + ySize + ", z: " + zSize);
        this.xSize = xSize; this.ySize = ySize; this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);
    public abstract void fill(int x, int y, int z);
    public int getXSize() { return xSize; }
    public int getYSize() { return ySize; }
    public int getZSize() { return zSize; }
    public int getSize(Direction.Axis a) { return a.choose(xSize, ySize, zSize); }
    public boolean isEmpty() {
        for (int x = 0; x < xSize; x++) for (int y = 0; y < ySize; y++) for (int z = 0; z < zSize; z++) if (isFull(x, y, z)) return false;
        return true;
    }
}
