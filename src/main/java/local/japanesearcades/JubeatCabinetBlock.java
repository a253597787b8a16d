/*
 * Gives a three-part cabinet block its outline shape. For every Part and horizontal facing, a
 * union of boxes is built once at class load, optimized and cached in nested EnumMaps. The boxes
 * are given in pixels for a north-facing cabinet and rotated by box. getShape just looks up the
 * state's PART and FACING, both inherited from NostalgiaCabinetBlock.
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

public final class JubeatCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, matching the single-argument
     * constructor.
     */
    public static final MapCodec<JubeatCabinetBlock> CODEC = simpleCodec(JubeatCabinetBlock::new);

    /**
     * Built eagerly in static initialisation, so getShape only does two map lookups and allocates
     * nothing.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = createShapes();

    public JubeatCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the four horizontal facings are stored, so FACING must hold a horizontal value to
        // find a shape.
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    private static Map<Part, Map<Direction, VoxelShape>> createShapes() {
        Map<Part, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Part.class);
        for (Part part : Part.values()) {
            Map<Direction, VoxelShape> rotations = new EnumMap<>(Direction.class);
            // Direction.Plane.HORIZONTAL yields the four horizontal directions, giving four
            // rotations for each part.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = switch (part) {
                    // BASE is a flat plinth with side rails, a rear column up to the full 16-pixel
                    // height, and a stepped front stack that shifts back as it rises.
                    case BASE -> Shapes.or(
                            box(facing, 0.55D, 0.0D, 0.55D, 15.45D, 0.86D, 15.15D),
                            box(facing, 0.60D, 0.65D, 2.15D, 1.32D, 1.05D, 14.70D),
                            box(facing, 14.68D, 0.65D, 2.15D, 15.40D, 1.05D, 14.70D),
                            box(facing, 3.90D, 0.86D, 10.60D, 12.10D, 9.80D, 15.02D),
                            box(facing, 3.90D, 9.80D, 8.42D, 12.10D, 10.20D, 14.95D),
                            box(facing, 3.90D, 10.20D, 6.25D, 12.10D, 11.40D, 14.95D),
                            box(facing, 3.90D, 11.40D, 6.65D, 12.10D, 16.00D, 14.95D),
                            box(facing, 3.40D, 0.86D, 0.986D, 12.60D, 3.00D, 11.756D),
                            box(facing, 3.40D, 3.00D, 1.604D, 12.60D, 5.00D, 12.689D),
                            box(facing, 3.40D, 5.00D, 2.537D, 12.60D, 7.00D, 13.214D),
                            box(facing, 3.40D, 7.00D, 3.470D, 12.60D, 9.00D, 11.337D),
                            box(facing, 3.40D, 9.00D, 4.402D, 12.60D, 10.014D, 7.048D),
                            box(facing, 3.00D, 11.308D, 5.901D, 13.00D, 12.500D, 8.438D),
                            box(facing, 3.00D, 12.500D, 4.851D, 13.00D, 14.000D, 10.580D),
                            box(facing, 3.00D, 14.000D, 3.450D, 13.00D, 16.000D, 13.436D));
                    // CONSOLE is built from stepped boxes for the slanted body, panel lips, side
                    // wings on both edges, a top bar and a rear column.
                    case CONSOLE -> Shapes.or(
                            box(facing, 3.00D, 0.00D, 2.40D, 13.00D, 1.50D, 14.928D),
                            box(facing, 3.00D, 1.50D, 1.00D, 13.00D, 3.50D, 14.609D),
                            box(facing, 3.00D, 3.50D, 1.00D, 13.00D, 5.50D, 13.208D),
                            box(facing, 3.00D, 5.50D, 3.856D, 13.00D, 7.50D, 11.808D),
                            box(facing, 3.00D, 7.50D, 6.712D, 13.00D, 9.236D, 10.407D),
                            box(facing, 3.10D, 8.858D, 9.191D, 12.90D, 9.80D, 10.80D),
                            box(facing, 3.10D, 9.80D, 9.782D, 12.90D, 10.962D, 11.913D),
                            box(facing, 3.72D, 11.00D, 11.58D, 12.28D, 12.65D, 11.93D),
                            box(facing, 3.80D, 10.85D, 12.45D, 12.20D, 12.75D, 13.75D),
                            box(facing, 0.45D, 10.963D, 9.873D, 3.65D, 12.00D, 13.133D),
                            box(facing, 0.45D, 12.00D, 9.961D, 3.65D, 13.50D, 13.397D),
                            box(facing, 0.45D, 13.50D, 10.226D, 3.65D, 14.20D, 13.506D),
                            box(facing, 0.45D, 14.20D, 10.349D, 3.65D, 14.637D, 13.025D),
                            box(facing, 12.35D, 10.963D, 9.873D, 15.55D, 12.00D, 13.133D),
                            box(facing, 12.35D, 12.00D, 9.961D, 15.55D, 13.50D, 13.397D),
                            box(facing, 12.35D, 13.50D, 10.226D, 15.55D, 14.20D, 13.506D),
                            box(facing, 12.35D, 14.20D, 10.349D, 15.55D, 14.637D, 13.025D),
                            box(facing, 1.10D, 11.80D, 11.65D, 14.90D, 13.30D, 13.40D),
                            box(facing, 3.90D, 0.00D, 7.45D, 12.10D, 5.50D, 14.95D),
                            box(facing, 3.90D, 5.50D, 8.45D, 12.10D, 8.75D, 14.95D),
                            box(facing, 3.90D, 8.75D, 9.05D, 12.10D, 9.85D, 14.95D),
                            box(facing, 3.90D, 9.85D, 10.55D, 12.10D, 10.95D, 14.95D),
                            box(facing, 3.90D, 10.95D, 12.05D, 12.10D, 13.30D, 14.95D),
                            box(facing, 5.20D, 0.00D, 12.10D, 10.80D, 14.00D, 14.95D),
                            box(facing, 6.40D, 13.10D, 10.50D, 9.60D, 16.00D, 13.00D),
                            box(facing, 3.50D, 14.662D, 6.699D, 12.50D, 16.00D, 13.276D));
                    // MARQUEE is a stepped slab that reaches only 9.338 pixels, leaving the top of
                    // its block open.
                    case MARQUEE -> Shapes.or(
                            box(facing, 3.50D, 0.00D, 6.274D, 12.50D, 2.00D, 15.788D),
                            box(facing, 3.50D, 2.00D, 5.849D, 12.50D, 4.00D, 15.476D),
                            box(facing, 3.50D, 4.00D, 5.424D, 12.50D, 6.00D, 15.051D),
                            box(facing, 3.50D, 6.00D, 5.112D, 12.50D, 8.00D, 14.626D),
                            box(facing, 3.50D, 8.00D, 7.624D, 12.50D, 9.338D, 14.201D));
                };
                // optimize merges the touching boxes of the union into a simpler shape before
                // caching.
                rotations.put(facing, shape.optimize());
            }
            shapes.put(part, rotations);
        }
        return shapes;
    }

    // Rotates a box given for a north-facing cabinet to the requested facing.
    private static VoxelShape box(Direction facing, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        // Y never changes; e.g. north x 3..13, z 2.4..14.928 becomes SOUTH x 3..13, z 1.072..13.6,
        // WEST x 2.4..14.928, z 3..13, and EAST x 1.072..13.6, z 3..13. NORTH and any vertical
        // facing fall to default and are left unchanged.
        return switch (facing) {
            case SOUTH -> Block.box(16.0D - x2, y1, 16.0D - z2, 16.0D - x1, y2, 16.0D - z1);
            case WEST -> Block.box(z1, y1, 16.0D - x2, z2, y2, 16.0D - x1);
            case EAST -> Block.box(16.0D - z2, y1, x1, 16.0D - z1, y2, x2);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }
}
