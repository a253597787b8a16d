// Stand-in for Minecraft's Shapes: builds and combines box-list VoxelShapes (or, join, joinIsNotEmpty) exactly on a coordinate grid.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final VoxelShape INFINITY = of(List.of(new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {}

    static VoxelShape of(List<AABB> boxes) { return new VoxelShape(boxes) {}; }
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) return empty();
        return of(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape create(AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        // Box lists are only joined, so overlapping or repeated boxes stay; Minecraft's or
        // rebuilds both shapes on one merged cell grid.
        List<AABB> out = a.toAabbs(); out.addAll(b.toAabbs());
        return of(out);
    }
    public static VoxelShape or(VoxelShape a, VoxelShape... others) { VoxelShape r = a; for (VoxelShape s : others) r = or(r, s); return r; }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return joinUnoptimized(a, b, op); }
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException();
        // OR is sent straight to or, so join with OR keeps overlapping boxes too, unlike
        // Minecraft.
        if (op == BooleanOp.OR) return or(a, b);
        if (op == BooleanOp.FIRST) return a;
        if (op == BooleanOp.SECOND) return b;
        Grid g = new Grid(a, b);
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(g.xs.length - 1, g.ys.length - 1, g.zs.length - 1);
        for (int x = 0; x < g.xs.length - 1; x++) for (int y = 0; y < g.ys.length - 1; y++) for (int z = 0; z < g.zs.length - 1; z++)
            if (g.cell(x, y, z, op)) cells.fill(x, y, z);
        return of(ArrayVoxelShape.cellsToBoxes(cells, g.xs, g.ys, g.zs));
    }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException();
        Grid g = new Grid(a, b);
        for (int x = 0; x < g.xs.length - 1; x++) for (int y = 0; y < g.ys.length - 1; y++) for (int z = 0; z < g.zs.length - 1; z++)
            if (g.cell(x, y, z, op)) return true;
        return false;
    }

    /** The union of both shapes' box coordinates; each grid cell is wholly in or out of each shape. */
    private static final class Grid {
        final double[] xs, ys, zs; final List<AABB> a, b;
        Grid(VoxelShape sa, VoxelShape sb) {
            a = sa.toAabbs(); b = sb.toAabbs();
            xs = coords(Direction.Axis.X); ys = coords(Direction.Axis.Y); zs = coords(Direction.Axis.Z);
        }
        private double[] coords(Direction.Axis axis) {
            TreeSet<Double> s = new TreeSet<>();
            for (AABB box : a) { s.add(box.min(axis)); s.add(box.max(axis)); }
            for (AABB box : b) { s.add(box.min(axis)); s.add(box.max(axis)); }
            return s.stream().mapToDouble(Double::doubleValue).toArray();
        }
        boolean cell(int x, int y, int z, BooleanOp op) {
            double cx = (xs[x] + xs[x + 1]) / 2, cy = (ys[y] + ys[y + 1]) / 2, cz = (zs[z] + zs[z + 1]) / 2;
            return op.apply(in(a, cx, cy, cz), in(b, cx, cy, cz));
        }
        private static boolean in(List<AABB> boxes, double x, double y, double z) { for (AABB box : boxes) if (box.contains(x, y, z)) return true; return false; }
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
