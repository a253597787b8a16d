// Stand-in for Minecraft's VoxelShape: a list of boxes in block-local coordinates, with bounds, moves and a real ray test.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class VoxelShape {
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public DoubleList getCoords(Direction.Axis axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (AABB b : toAabbs()) { set.add(b.min(axis)); set.add(b.max(axis)); }
        if (set.isEmpty()) set.add(0.0);
        return new DoubleArrayList(set);
    }
    public double min(Direction.Axis a) { double m = Double.POSITIVE_INFINITY; for (AABB b : toAabbs()) m = Math.min(m, b.min(a)); return m; }
    public double max(Direction.Axis a) { double m = Double.NEGATIVE_INFINITY; for (AABB b : toAabbs()) m = Math.max(m, b.max(a)); return m; }
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z), max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }
    public boolean isEmpty() { return toAabbs().isEmpty(); }
    public VoxelShape move(double dx, double dy, double dz) { List<AABB> out = new ArrayList<>(); for (AABB b : toAabbs()) out.add(b.move(dx, dy, dz)); return Shapes.of(out); }
    public VoxelShape move(Vec3 v) { return move(v.x, v.y, v.z); }
    /**
     * Returns the same shape; Minecraft's optimize builds a new shape with its boxes merged.
     */
    public VoxelShape optimize() { return this; }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public void forAllBoxes(Shapes.DoubleLineConsumer action) { for (AABB b : toAabbs()) action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public void forAllEdges(Shapes.DoubleLineConsumer a) {
        forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            for (double y : new double[]{y0, y1}) { a.consume(x0, y, z0, x1, y, z0); a.consume(x0, y, z1, x1, y, z1); a.consume(x0, y, z0, x0, y, z1); a.consume(x1, y, z0, x1, y, z1); }
            a.consume(x0, y0, z0, x0, y1, z0); a.consume(x1, y0, z0, x1, y1, z0); a.consume(x0, y0, z1, x0, y1, z1); a.consume(x1, y0, z1, x1, y1, z1);
        });
    }
    boolean containsPoint(double x, double y, double z) { for (AABB b : toAabbs()) if (b.contains(x, y, z)) return true; return false; }

    /** Ray test in world space against this shape placed at pos. */
    @Nullable public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = from.add(d.scale(0.001));
        if (containsPoint(probe.x - pos.getX(), probe.y - pos.getY(), probe.z - pos.getZ()))
            return new BlockHitResult(probe, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
        return AABB.clip(toAabbs(), from, to, pos);
    }
    public VoxelShape getFaceShape(Direction side) {
        List<AABB> out = new ArrayList<>();
        Direction.Axis a = side.getAxis(); boolean pos = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // Boxes touching the side are kept whole here; Minecraft instead returns the shape's
        // cross-section at that side, stretched over the block's full depth along the axis.
        for (AABB b : toAabbs()) if (pos ? b.max(a) >= 1.0 - 1.0E-7 : b.min(a) <= 1.0E-7) out.add(b);
        return Shapes.of(out);
    }
    @Override public String toString() { return "VoxelShape" + toAabbs(); }
}
