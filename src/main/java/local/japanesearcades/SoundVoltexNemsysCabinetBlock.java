/*
 * Block for the NEMSYS cabinet. It keeps all the behaviour of NostalgiaCabinetBlock and replaces
 * only the outline shape of each section. Once, when the class loads, the shapes are built from a
 * list of boxes given in pixels for the whole north-facing three-block cabinet. Each box is
 * clipped into the section it crosses, then rotated for each horizontal facing. getShape then only
 * looks up the cached shape by the PART and FACING values of the state.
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

public final class SoundVoltexNemsysCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, which matches the single
     * constructor.
     */
    public static final MapCodec<SoundVoltexNemsysCabinetBlock> CODEC = simpleCodec(SoundVoltexNemsysCabinetBlock::new);

    /**
     * Built once and only read afterwards. There is one entry per Part and per horizontal
     * Direction.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = createShapes();

    public SoundVoltexNemsysCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only horizontal facings have entries, so a state whose FACING is not horizontal would
        // get null here.
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    private static Map<Part, Map<Direction, VoxelShape>> createShapes() {
        // Volumes in pixels of the whole three-block cabinet facing north; each part keeps the slice inside its own block.
        final double[][] volumes = {
            {-0.6, 0.0, 1.47, 16.6, 1.4, 15.5},
            {0.2, 1.0, 1.97, 15.8, 15.18, 15.2},
            {-2.0, 14.6, -1.96, 18.0, 17.43, 9.2},
            {0.3, 16.8, 3.5, 15.7, 17.9, 5.75},
            {5.9, 17.06, 4.74, 10.1, 18.18, 7.37},
            {2.4, 18.35, 7.08, 13.6, 20.04, 7.7},
            {2.4, 15.0, 7.65, 13.6, 38.49, 14.7},
            {-3.0, 15.06, 3.97, 2.41, 29.3, 7.76},
            {13.59, 15.06, 3.97, 19.0, 29.3, 7.76},
            {-3.0, 28.3, 4.5, 2.4, 33.34, 9.44},
            {13.6, 28.3, 4.5, 19.0, 33.34, 9.44},
            {-3.0, 33.2, 5.59, 2.41, 44.0, 7.2},
            {13.59, 33.2, 5.59, 19.0, 44.0, 7.2},
            {0.2, 38.62, 6.07, 15.8, 43.02, 8.02},
            {0.08, 41.1, 7.768, 15.92, 47.43, 8.3}
        };

        // Part ordinals are used as section indexes, 0 at the bottom. Section n covers pixels 16n
        // to 16n+16 of the cabinet's height.
        final var shapes = new EnumMap<Part, Map<Direction, VoxelShape>>(Part.class);
        for (final var part : Part.values()) {
            final var rotations = new EnumMap<Direction, VoxelShape>(Direction.class);
            final double sectionBottom = part.ordinal() * 16.0;
            for (final var facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (final var volume : volumes) {
                    // The box is clipped to this section and shifted down by sectionBottom. For
                    // example, the monitor box spanning y 15.0 to 38.49 becomes 15 to 16 in part
                    // 0, 0 to 16 in part 1 and 0 to 6.49 in part 2.
                    final double y0 = Math.max(sectionBottom, volume[1]);
                    final double y1 = Math.min(sectionBottom + 16.0, volume[4]);
                    // Boxes that do not reach this section are skipped. x and z are not clipped,
                    // so the wings from -3.0 to 19.0 stick out past the block.
                    if (y1 > y0) {
                        shape = Shapes.or(
                            shape,
                            box(
                                facing,
                                volume[0],
                                y0 - sectionBottom,
                                volume[2],
                                volume[3],
                                y1 - sectionBottom,
                                volume[5]
                            )
                        );
                    }
                }
                // optimize merges the many overlapping boxes into a simpler shape before it is
                // cached.
                rotations.put(facing, shape.optimize());
            }
            shapes.put(part, rotations);
        }
        return shapes;
    }

    /**
     * Rotates a north-facing box in pixels around the block's vertical centre line. Min and max
     * are swapped where an axis is mirrored, so each box stays well-formed.
     */
    private static VoxelShape box(Direction facing, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return switch (facing) {
            // SOUTH is a half turn. For example, x 13.59 to 19.0 becomes 16 - 19.0 = -3.0 to 16 -
            // 13.59 = 2.41.
            case SOUTH -> Block.box(16.0 - maxX, minY, 16.0 - maxZ, 16.0 - minX, maxY, 16.0 - minZ);
            case WEST -> Block.box(minZ, minY, 16.0 - maxX, maxZ, maxY, 16.0 - minX);
            // EAST maps x to 16 - z and z to x. For example, the wing with x -3.0 to 2.41 and z
            // 3.97 to 7.76 ends up with z -3.0 to 2.41 and x 8.24 to 12.03.
            case EAST -> Block.box(16.0 - maxZ, minY, minX, 16.0 - minZ, maxY, maxX);
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }
}
