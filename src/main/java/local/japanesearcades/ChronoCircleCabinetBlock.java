/*
 * Supplies the outline shapes and the disc ejection point of a three-part cabinet block; its other
 * behaviour comes from NostalgiaCabinetBlock. BASE shapes are built once per horizontal facing
 * into a static map, while CONSOLE and MARQUEE shapes come from rotatedBox on each getShape call.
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

public final class ChronoCircleCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<ChronoCircleCabinetBlock> CODEC = simpleCodec(ChronoCircleCabinetBlock::new);
    /**
     * Filled once when the class loads, with keys for the four horizontal directions only.
     */
    private static final Map<Direction, VoxelShape> BASE_SHAPES = createBaseShapes();

    public ChronoCircleCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 1.15D, 0.35D, facing.getStepZ() * 1.15D);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        // The switch has no default, so it compiles only while these three cases cover every PART
        // value.
        return switch (state.getValue(PART)) {
            case BASE -> BASE_SHAPES.get(facing);
            case CONSOLE -> rotatedBox(facing, -2.5D, -6.4D, 18.5D, 15.5D);
            case MARQUEE -> rotatedBox(facing, -2.5D, -1.0D, 18.5D, 15.25D);
        };
    }

    private static Map<Direction, VoxelShape> createBaseShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // The base body plus a low platform on the facing side and a thin ledge along its top.
            VoxelShape platform = switch (facing) {
                // East's platform spans x from 17.5 to 30.7 pixels, beyond the cell's 16-pixel
                // edge. West's platform is its reflection about 8: 16-30.7 = -14.7 up to 16-17.5 =
                // -1.5.
                case EAST -> Block.box(17.5D, 0.0D, -2.0D, 30.7D, 1.45D, 18.0D);
                case SOUTH -> Block.box(-2.0D, 0.0D, 17.5D, 18.0D, 1.45D, 30.7D);
                case WEST -> Block.box(-14.7D, 0.0D, -2.0D, -1.5D, 1.45D, 18.0D);
                // The default branch is the NORTH case, the one horizontal direction left.
                default -> Block.box(-2.0D, 0.0D, -14.7D, 18.0D, 1.45D, -1.5D);
            };
            VoxelShape clockLedge = switch (facing) {
                case EAST -> Block.box(0.5D, 15.75D, -1.5D, 21.7D, 16.0D, 17.5D);
                case SOUTH -> Block.box(-1.5D, 15.75D, 0.5D, 17.5D, 16.0D, 21.7D);
                case WEST -> Block.box(-5.7D, 15.75D, -1.5D, 15.5D, 16.0D, 17.5D);
                default -> Block.box(-1.5D, 15.75D, -5.7D, 17.5D, 16.0D, 15.5D);
            };
            // Storing the union per facing means getShape builds no shapes for BASE.
            shapes.put(facing, Shapes.or(rotatedBox(facing, -0.7D, -5.7D, 16.7D, 15.5D), platform, clockLedge));
        }
        return shapes;
    }
}
