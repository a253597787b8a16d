/*
 * Defines a block for a three-section cabinet stacked upward from the clicked position, with its
 * own placement check, disc ejection point and outline. Placement first takes the parent's state,
 * then asks the level whether each section's shape is clear of entities, set one block higher per
 * Part ordinal; any failure cancels placement. Outline shapes are built once into SHAPES when the
 * class loads. Pixel boxes authored for a north-facing cabinet are sliced into per-section layers
 * and rotated for each horizontal facing, so getShape is only two map lookups.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MusicDiverCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * Codec that recreates the block from its Properties through the single-argument constructor;
     * codec() hands it to the parent.
     */
    public static final MapCodec<MusicDiverCabinetBlock> CODEC = simpleCodec(MusicDiverCabinetBlock::new);

    /**
     * Keyed by section, then facing; getShape relies on every Part and every horizontal facing
     * being present, which createShapes ensures.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = createShapes();

    public MusicDiverCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null parent state means placement was already refused, so it is passed straight
        // through.
        BlockState state = super.getStateForPlacement(context);
        if (state == null) {
            return null;
        }
        for (Part part : Part.values()) {
            // Each section is tested with its own PART value so the entity check uses that
            // section's slice of the shape; section n is checked n blocks above the clicked
            // position.
            if (!context.getLevel().isUnobstructed(state.setValue(PART, part), context.getClickedPos().above(part.ordinal()), CollisionContext.empty())) {
                return null;
            }
        }
        return state;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        // The point is 1.05 blocks out from the centre along the facing, about half a block past
        // the front face, and 0.35 up; facing north, stepZ is -1, so the point sits at centre z
        // minus 1.05.
        Direction facing = state.getValue(FACING);
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 1.05D, 0.35D, facing.getStepZ() * 1.05D);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    private static Map<Part, Map<Direction, VoxelShape>> createShapes() {
        // Boxes in pixels spanning the whole three-block cabinet; each section keeps
        // only the slice that falls within its own 16 pixels of height.
        double[][] boxes = {
                {0.2, 0.0, 0.01, 15.8, 1.41, 15.75}, {0.15, 1.39, -0.73, 15.85, 13.61, 15.93},
                {-0.94, 13.59, -1.39, 16.94, 16.0, 15.93}, {-1.15, 15.99, -2.08, 17.15, 19.0, 15.81},
                {-1.06, 19.0, -0.02, 17.06, 22.0, 15.81}, {-1.02, 22.0, 3.41, 17.02, 25.0, 15.81},
                {-0.84, 25.0, 6.7, 16.84, 28.0, 15.75}, {-0.72, 28.0, 10.03, 16.72, 32.0, 15.75},
                {1.04, 32.0, 15.2, 14.96, 36.6, 15.55}, {14.22, 5.06, -2.27, 16.72, 18.41, -0.66},
                {3.92, 13.6, -1.39, 14.1, 16.22, -0.44}, {1.58, 27.68, 14.22, 14.42, 30.0, 16.0},
                {-0.89, 30.0, 14.21, 16.89, 34.0, 16.0}, {-2.04, 34.0, 14.1, 18.04, 42.0, 16.0},
                {-0.89, 42.0, 14.21, 16.89, 45.0, 16.0}, {1.47, 45.0, 14.22, 14.53, 47.76, 16.0},
                {-1.95, 28.31, 13.05, 1.77, 33.04, 15.94}, {14.23, 28.31, 13.05, 17.95, 33.04, 15.94}
        };

        Map<Part, Map<Direction, VoxelShape>> result = new EnumMap<>(Part.class);
        for (Part part : Part.values()) {
            Map<Direction, VoxelShape> facings = new EnumMap<>(Direction.class);
            // Section n owns pixels n*16 to n*16+16 of the whole cabinet; part 1 takes the box
            // spanning 28..32 as local 12..16, while part 2 (origin 32) clamps it to 32..32 and
            // skips it.
            double origin = part.ordinal() * 16.0D;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] bounds : boxes) {
                    double minY = Math.max(origin, bounds[1]);
                    double maxY = Math.min(origin + 16.0D, bounds[4]);
                    if (maxY > minY) {
                        // Only Y is clipped and shifted; X and Z may lie outside 0..16 because
                        // parts of the cabinet overhang its cell.
                        shape = Shapes.or(shape, box(facing, bounds[0], minY - origin, bounds[2], bounds[3], maxY - origin, bounds[5]));
                    }
                }
                // Merging the unioned boxes once here keeps the cached shape small for every later
                // query.
                facings.put(facing, shape.optimize());
            }
            result.put(part, facings);
        }
        return result;
    }

    /**
     * Rotates a box authored for a north-facing cabinet about the block centre; any facing not
     * listed, north included, keeps the box as given. For east, the box at x 14.22..16.72, z
     * -2.27..-0.66 becomes x 16.66..18.27, z 14.22..16.72.
     */
    private static VoxelShape box(Direction facing, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return switch (facing) {
            case SOUTH -> Block.box(16.0D - maxX, minY, 16.0D - maxZ, 16.0D - minX, maxY, 16.0D - minZ);
            case WEST -> Block.box(minZ, minY, 16.0D - maxX, maxZ, maxY, 16.0D - minX);
            case EAST -> Block.box(16.0D - maxZ, minY, minX, 16.0D - minZ, maxY, maxX);
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }
}
