/*
 * Freezes an existing shape into an ArrayVoxelShape with the same coordinates and filled cells. It
 * also keeps the source's boxes and edges, so later queries replay stored values instead of
 * walking the voxel grid. of is the only way to build one, and the three overrides read the fields
 * it fills.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shape that keeps the source's boxes and edges precomputed for repeated queries. */
final class CachedCabinetShape extends ArrayVoxelShape {
    private final List<AABB> boxes;
    private final Edge[] edges;

    static VoxelShape of(VoxelShape source) {
        double[] xs = source.getCoords(Direction.Axis.X).toDoubleArray();
        double[] ys = source.getCoords(Direction.Axis.Y).toDoubleArray();
        double[] zs = source.getCoords(Direction.Axis.Z).toDoubleArray();
        // Immutable copy, so the retained list cannot change; toAabbs gives callers a new list
        // built from it.
        List<AABB> boxes = List.copyOf(source.toAabbs());
        ArrayList<Edge> edges = new ArrayList<>();
        source.forAllEdges((x0, y0, z0, x1, y1, z1) -> edges.add(
                new Edge(x0, y0, z0, x1, y1, z1)));

        // One cell per gap between neighbouring coordinates, so an axis with four coordinates has
        // three cells.
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
        for (AABB box : boxes) {
            // Box bounds are taken from the source's own coordinates, so the searches are expected
            // to find them. Example: xs {0, 0.05, 0.95, 1} and a box from 0.05 to 0.95 give
            // indices 1 and 2, which fills cell 1 only.
            int x0 = Arrays.binarySearch(xs, box.minX);
            int x1 = Arrays.binarySearch(xs, box.maxX);
            int y0 = Arrays.binarySearch(ys, box.minY);
            int y1 = Arrays.binarySearch(ys, box.maxY);
            int z0 = Arrays.binarySearch(zs, box.minZ);
            int z1 = Arrays.binarySearch(zs, box.maxZ);
            for (int x = x0; x < x1; x++) {
                for (int y = y0; y < y1; y++) {
                    for (int z = z0; z < z1; z++) {
                        cells.fill(x, y, z);
                    }
                }
            }
        }
        return new CachedCabinetShape(cells, xs, ys, zs, boxes, edges.toArray(Edge[]::new));
    }

    private CachedCabinetShape(BitSetDiscreteVoxelShape cells, double[] xs, double[] ys, double[] zs,
                               List<AABB> boxes, Edge[] edges) {
        super(cells, xs, ys, zs);
        this.boxes = boxes;
        this.edges = edges;
    }

    @Override
    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        for (Edge edge : edges) {
            action.consume(edge.x0, edge.y0, edge.z0, edge.x1, edge.y1, edge.z1);
        }
    }

    @Override
    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB box : boxes) {
            action.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    @Override
    public List<AABB> toAabbs() {
        // Returns a new list on every call, so a caller can clear or edit it without damaging the
        // stored boxes.
        return new ArrayList<>(boxes);
    }

    private record Edge(double x0, double y0, double z0, double x1, double y1, double z1) {
    }
}
