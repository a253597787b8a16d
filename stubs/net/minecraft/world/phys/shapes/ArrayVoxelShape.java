// Stand-in for Minecraft's ArrayVoxelShape: a shape from a cell grid and its axis coordinates, kept as boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class ArrayVoxelShape extends VoxelShape {
    /**
     * Unlike Minecraft's ArrayVoxelShape, which throws IllegalArgumentException when an axis array
     * is not one longer than the grid size, this stub checks no lengths.
     */
    public ArrayVoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) { super(cellsToBoxes(shape, xs, ys, zs)); }

    /** Greedy merge of filled cells: runs along x, then grown along z and y. */
    static List<AABB> cellsToBoxes(DiscreteVoxelShape s, double[] xs, double[] ys, double[] zs) {
        int nx = s.getXSize(), ny = s.getYSize(), nz = s.getZSize();
        boolean[][][] used = new boolean[nx][ny][nz];
        List<AABB> out = new ArrayList<>();
        for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) for (int x = 0; x < nx; x++) {
            if (used[x][y][z] || !s.isFull(x, y, z)) continue;
            int x1 = x; while (x1 + 1 < nx && !used[x1 + 1][y][z] && s.isFull(x1 + 1, y, z)) x1++;
            int z1 = z; while (z1 + 1 < nz && free(s, used, x, x1, y, y, z1 + 1, z1 + 1)) z1++;
            int y1 = y; while (y1 + 1 < ny && free(s, used, x, x1, y1 + 1, y1 + 1, z, z1)) y1++;
            for (int a = x; a <= x1; a++) for (int b = y; b <= y1; b++) for (int c = z; c <= z1; c++) used[a][b][c] = true;
            out.add(new AABB(xs[x], ys[y], zs[z], xs[x1 + 1], ys[y1 + 1], zs[z1 + 1]));
        }
        return out;
    }

    private static boolean free(DiscreteVoxelShape s, boolean[][][] used, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int a = x0; a <= x1; a++) for (int b = y0; b <= y1; b++) for (int c = z0; c <= z1; c++) if (used[a][b][c] || !s.isFull(a, b, c)) return false;
        return true;
    }
}
