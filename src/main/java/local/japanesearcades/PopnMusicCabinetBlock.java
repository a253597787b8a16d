/*
 * Defines the PopnMusicCabinetBlock: its outline and collision shape, an extra placement check,
 * and where an ejected disc lands. createShapes slices a table of north-facing pixel boxes into
 * one 16-pixel band per Part and rotates each band for every horizontal facing. getShape looks the
 * result up by PART and FACING. getStateForPlacement refuses any spot where a section's shape
 * would overlap an entity, and discEjectionPosition is the hook that
 * NostalgiaJukeboxBlockEntity.ejectDisc uses.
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

public final class PopnMusicCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<PopnMusicCabinetBlock> CODEC =
            simpleCodec(PopnMusicCabinetBlock::new);

    /**
     * Built once when the class loads, with each entry already rotated and optimised.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = createShapes();

    public PopnMusicCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The parent may already reject the spot, and that null is passed through.
        BlockState base = super.getStateForPlacement(context);
        if (base == null) {
            return null;
        }
        // Each Part is checked at its own height above the clicked block, using that part's shape,
        // for entities in the way; a single overlap cancels the placement.
        for (Part part : Part.values()) {
            if (!context.getLevel().isUnobstructed(base.setValue(PART, part),
                    context.getClickedPos().above(part.ordinal()), CollisionContext.empty())) {
                return null;
            }
        }
        return base;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // The disc appears 1.05 blocks out from the centre along facing and 0.35 up; facing north
        // from a base at (0, 64, 0), whose centre is (0.5, 64.5, 0.5), it lands at (0.5, 64.85,
        // -0.55).
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 1.05, 0.35, facing.getStepZ() * 1.05);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    private static Map<Part, Map<Direction, VoxelShape>> createShapes() {
        // Rows are minX, minY, minZ, maxX, maxY, maxZ in north-facing pixels measured from the
        // base's bottom; the tallest reaches 47.8, inside the third 16-pixel band.
        double[][] volumes = {
                {-0.56, 0, 0.72, 0.24, 0.99, 1.52},
                {15.76, 0, 0.72, 16.56, 0.99, 1.52},
                {-0.56, 0, 13.38, 0.24, 0.99, 14.18},
                {15.76, 0, 13.38, 16.56, 0.99, 14.18},
                {-0.4, 0.37, 0.27, 16.4, 1.3, 14.7},
                {-0.665, 0.95, -0.1, 16.665, 16.0, 14.96},
                {0.45, 8.1, -0.21, 2.55, 14.0, -0.05},
                {-2.70, 15.60, -3.10, 18.70, 18.15, 8.20},
                {-1.70, 16.00, 8.20, 17.70, 18.00, 15.30},
                {5.99, 17.51, 5.835, 12.71, 19.31, 6.42},
                {-1.70, 18.00, 6.25, 17.70, 22.00, 15.30},
                {-1.70, 22.00, 7.45, 17.70, 26.00, 15.30},
                {-1.70, 26.00, 8.65, 17.70, 30.00, 15.30},
                {-1.70, 30.00, 9.18, 17.70, 32.80, 15.30},
                {-1.80, 32.70, 7.94, 17.80, 39.80, 14.60},
                {-0.90, 39.80, 11.55, 16.90, 40.37, 14.60},
                {-1.55, 39.57, 9.865, 17.55, 40.63, 12.05},
                {1.50, 40.40, 11.39, 2.00, 44.50, 11.70},
                {14.00, 40.40, 11.39, 14.50, 44.50, 11.70},
                {-0.80, 40.47, 10.79, 16.80, 47.80, 10.91}
        };
        Map<Part, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Part.class);
        for (Part part : Part.values()) {
            Map<Direction, VoxelShape> rotations = new EnumMap<>(Direction.class);
            // Band for this part: ordinal n spans table heights 16n to 16n+16.
            double bottom = part.ordinal() * 16;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] volume : volumes) {
                    // Keeps only the overlap with the band and shifts it to local height; the box
                    // from 15.6 to 18.15 gives 15.6..16 in the base and 0..2.15 in the next part.
                    double from = Math.max(bottom, volume[1]);
                    double to = Math.min(bottom + 16, volume[4]);
                    if (to > from) {
                        shape = Shapes.or(shape, box(facing, volume[0], from - bottom,
                                volume[2], volume[3], to - bottom, volume[5]));
                    }
                }
                // optimize simplifies the union before it is cached.
                rotations.put(facing, shape.optimize());
            }
            shapes.put(part, rotations);
        }
        return shapes;
    }

    private static VoxelShape box(Direction facing, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        // Rotates about the block centre in the same way as OngekiCabinetBlock.box: SOUTH mirrors
        // X and Z, while WEST and EAST swap them; WEST turns X -2.7..18.7 into Z -2.7..18.7.
        return switch (facing) {
            case SOUTH -> Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case WEST -> Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            case EAST -> Block.box(16 - z2, y1, x1, 16 - z1, y2, x2);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }
}
