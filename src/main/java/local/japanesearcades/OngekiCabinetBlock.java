/*
 * Gives the OngekiCabinetBlock its outline and collision shape, built once from a table of boxes
 * describing the whole cabinet in north-facing pixel coordinates. createShapes slices those boxes
 * into one 16-pixel band per Part and builds one rotation per horizontal facing. getShape only
 * looks up the prebuilt result for the state's PART and FACING, and all other behaviour is
 * inherited.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OngekiCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<OngekiCabinetBlock> CODEC =
            simpleCodec(OngekiCabinetBlock::new);

    /**
     * Built eagerly when the class loads, so getShape does no geometry work.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = createShapes();

    public OngekiCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    private static Map<Part, Map<Direction, VoxelShape>> createShapes() {
        // Each row is minX, minY, minZ, maxX, maxY, maxZ in pixels for a north-facing cabinet,
        // with Y measured from the bottom of the base; values below 0 or above 16 let the shape
        // overhang the block's cell.
        double[][] volumes = {
                {-1.25, 0, -1.12, 17.25, 1.18, 16.0},
                {-0.3, 1.1, 0.55, 16.3, 17.1, 15.65},
                {-0.3, 16.9, -1.01, 16.3, 19.45, 9.4},
                {-1.14, 17.133, -2.2, 0.18, 32.0, 7.261},
                {-1.14, 32.0, -3.649, 0.18, 46.626, 5.785},
                {15.82, 17.133, -2.2, 17.14, 32.0, 7.261},
                {15.82, 32.0, -3.649, 17.14, 46.626, 5.785},
                {-1.8, 28.688, -2.21, 1.6, 32.0, 4.902},
                {-1.8, 32.0, -2.572, 1.6, 36.162, 4.629},
                {14.4, 28.688, -2.21, 17.8, 32.0, 4.902},
                {14.4, 32.0, -2.572, 17.8, 36.162, 4.629},
                {1.45, 16.98, 9.145, 14.55, 38.6, 15.39},
                {-1.47, 43.516, -3.048, 17.47, 47.984, 4.357},
                {1.05, 40.301, 1.45, 14.95, 44.318, 2.512}
        };
        Map<Part, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Part.class);
        for (Part part : Part.values()) {
            Map<Direction, VoxelShape> rotations = new EnumMap<>(Direction.class);
            // Part ordinal n covers table heights 16n to 16n+16, so this is the band's offset on
            // the table's Y axis.
            double bottom = part.ordinal() * 16;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] volume : volumes) {
                    // Clips the box to this band; for the box from 17.133 to 32 in the middle part
                    // (bottom 16), from is 17.133 and to is 32, giving local heights 1.133 to 16,
                    // while the base band gets nothing since 16 < 17.133.
                    double from = Math.max(bottom, volume[1]);
                    double to = Math.min(bottom + 16, volume[4]);
                    if (to > from) {
                        shape = Shapes.or(shape, box(facing, volume[0], from - bottom,
                                volume[2], volume[3], to - bottom, volume[5]));
                    }
                }
                // optimize merges the unioned boxes so later shape queries are cheaper.
                rotations.put(facing, shape.optimize());
            }
            shapes.put(part, rotations);
        }
        return shapes;
    }

    private static VoxelShape box(Direction facing, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        // Rotates a north-facing box about the block's centre: SOUTH mirrors both X and Z, while
        // WEST and EAST swap the axes; the base box's Z span -1.12..16 becomes 0..17.12 facing
        // south.
        return switch (facing) {
            case SOUTH -> Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case WEST -> Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            case EAST -> Block.box(16 - z2, y1, x1, 16 - z1, y2, x2);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }
}
