/*
 * Cabinet block with selection and collision shapes chosen by part and facing, and a disc ejection
 * point out in front of the cabinet. The base shape joins the body to a low pedal that reaches
 * past the block's front face. That shape is built once per horizontal facing when the class
 * loads, while console and marquee shapes are built on each call.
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MusecaCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<MusecaCabinetBlock> CODEC = simpleCodec(MusecaCabinetBlock::new);
    /**
     * Initialised after CODEC during class loading; getShape reads it for every base lookup.
     */
    private static final Map<Direction, VoxelShape> BASE_SHAPES = createBaseShapes();

    public MusecaCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // The point is 1.1 blocks out from the centre along the facing, past the front face at
        // 0.5, and 0.35 up; facing east gives centre plus (1.1, 0.35, 0).
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 1.1, 0.35, facing.getStepZ() * 1.1);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case BASE -> BASE_SHAPES.get(facing);
            case CONSOLE -> rotatedBox(facing, -2.8, -7.6, 18.8, 16.0);
            case MARQUEE -> rotatedBox(facing, -2.6, 8.1, 18.0, 16.2);
        };
    }

    private static VoxelShape pedalShape(Direction facing) {
        return switch (facing) {
            // Coordinates are in sixteenths of a block. East spans x 22.8 to 27.95, beyond the
            // face at 16, and the other cases mirror that box. The default case covers NORTH, the
            // only other facing createBaseShapes passes.
            case EAST -> Block.box(22.8, 0.0, 4.0, 27.95, 2.3, 12.0);
            case SOUTH -> Block.box(4.0, 0.0, 22.8, 12.0, 2.3, 27.95);
            case WEST -> Block.box(-11.95, 0.0, 4.0, -6.8, 2.3, 12.0);
            default -> Block.box(4.0, 0.0, -11.95, 12.0, 2.3, -6.8);
        };
    }

    private static Map<Direction, VoxelShape> createBaseShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Shapes.or merges body and pedal into one shape per facing.
            shapes.put(facing, Shapes.or(rotatedBox(facing, -0.6, -7.05, 16.6, 15.5), pedalShape(facing)));
        }
        return shapes;
    }

}
