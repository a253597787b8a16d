/*
 * Defines the Groove Coaster arcade cabinet block, a variant of the shared cabinet block with its
 * own outline shapes and disc ejection point. The base part's outline is built once per horizontal
 * facing and stored in a map; console and marquee parts are built on each call. Boxes are written
 * once in north-facing pixel units and rotated for the other facings.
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

public final class GrooveCoasterCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<GrooveCoasterCabinetBlock> CODEC = simpleCodec(GrooveCoasterCabinetBlock::new);
    /**
     * Built once when the class loads and then only read; it holds one entry per horizontal
     * direction.
     */
    private static final Map<Direction, VoxelShape> BASE_SHAPES = createBaseShapes();

    public GrooveCoasterCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
        // The disc appears 0.9 blocks out along the facing from the block centre and 0.2 up;
        // facing NORTH (step z -1) puts it at centre z - 0.9.
        var facing = state.getValue(FACING);
        return Vec3.atCenterOf(pos).add(facing.getStepX() * 0.9, 0.2, facing.getStepZ() * 0.9);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        var facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case BASE -> BASE_SHAPES.get(facing);
            case CONSOLE -> rotatedBox(facing, -4.5, -10.0, 20.5, 17.0);
            case MARQUEE -> rotatedBox(facing, -1.9, 7.0, 17.9, 17.0);
        };
    }

    /**
     * Pixel values below 0 or above 16 let the base outline reach past its own block cell, e.g. z
     * from -9.6 to 16.9.
     */
    private static Map<Direction, VoxelShape> createBaseShapes() {
        var shapes = new EnumMap<Direction, VoxelShape>(Direction.class);
        for (var facing : Direction.Plane.HORIZONTAL) {
            shapes.put(facing, Shapes.or(
                sectionBox(facing, -4.0, 0.0, -9.6, 20.0, 2.01, 16.9),
                sectionBox(facing, -3.5, 1.98, -9.05, 1.6, 12.0, 2.65),
                sectionBox(facing, 14.4, 1.98, -9.05, 19.5, 12.0, 2.65),
                sectionBox(facing, -3.3, 11.7, -9.3, 3.35, 16.0, 2.65),
                sectionBox(facing, 12.65, 11.7, -9.3, 19.3, 16.0, 2.65),
                sectionBox(facing, -0.05, 1.98, 9.6, 16.05, 16.0, 16.9),
                sectionBox(facing, 1.65, 2.01, 7.6, 14.35, 3.5, 9.95)
            ));
        }
        return shapes;
    }

    // Rotates a box given in north-facing coordinates to the requested facing.
    private static VoxelShape sectionBox(Direction facing,
                                          double minX, double minY, double minZ,
                                          double maxX, double maxY, double maxZ) {
        return switch (facing) {
            // SOUTH mirrors x and z about 16: x -4..20 stays -4..20, while z -9.6..16.9 becomes
            // -0.9..25.6.
            case SOUTH -> Block.box(16.0 - maxX, minY, 16.0 - maxZ, 16.0 - minX, maxY, 16.0 - minZ);
            // WEST and EAST swap the axes: WEST takes x from z and z from 16 - x, EAST takes x
            // from 16 - z and z from x.
            case WEST -> Block.box(minZ, minY, 16.0 - maxX, maxZ, maxY, 16.0 - minX);
            case EAST -> Block.box(16.0 - maxZ, minY, minX, 16.0 - minZ, maxY, maxX);
            // Covers NORTH unchanged; vertical facings also fall here, though the only caller
            // passes horizontal ones.
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }
}
