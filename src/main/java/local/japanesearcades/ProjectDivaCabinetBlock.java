/*
 * Block for a three-section cabinet that keeps the NostalgiaCabinetBlock behaviour and overrides
 * its codec, the point where an ejected disc spawns and each section's outline shape. getShape
 * picks a shape by the PART and FACING properties: the base uses a shape built once per horizontal
 * facing when the class loads, while the console and marquee boxes are built on each call through
 * rotatedBox.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ProjectDivaCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * simpleCodec rebuilds the block from its properties through the constructor.
     */
    public static final MapCodec<ProjectDivaCabinetBlock> CODEC = simpleCodec(ProjectDivaCabinetBlock::new);

    /**
     * Keyed by the four horizontal directions, matching the FACING values of a horizontal
     * directional block.
     */
    private static final Map<Direction, VoxelShape> BASE_SHAPES = createBaseShapes();

    public ProjectDivaCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // For a north facing at (0, 0, 0), this gives (0.5, 0.85, −0.66): 1.16 blocks out from the
        // centre along the facing.
        return Vec3.atCenterOf(pos)
                .add(facing.getStepX() * 1.16, 0.35, facing.getStepZ() * 1.16);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case BASE -> BASE_SHAPES.get(facing);
            case CONSOLE -> rotatedBox(facing, -1.3, -7.95, 17.3, 15.5);
            case MARQUEE -> rotatedBox(facing, -2.2, 5.8, 18.2, 13.5);
        };
    }

    private static Map<Direction, VoxelShape> createBaseShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // A thin slab 0.03 px deep at the top of the base cell; each case is the north box
            // turned, for example north z −7.95 to 15.5 becomes east x 16 − 15.5 = 0.5 to 23.95.
            VoxelShape topperLedge = switch (facing) {
                case EAST -> box(0.5, 15.97, -1.15, 23.95, 16.0, 17.15);
                case SOUTH -> box(-1.15, 15.97, 0.5, 17.15, 16.0, 23.95);
                case WEST -> box(-7.95, 15.97, -1.15, 15.5, 16.0, 17.15);
                default -> box(-1.15, 15.97, -7.95, 17.15, 16.0, 15.5);
            };
            shapes.put(facing, Shapes.or(rotatedBox(facing, -0.7, -2.5, 16.7, 15.5), topperLedge));
        }
        return shapes;
    }
}
