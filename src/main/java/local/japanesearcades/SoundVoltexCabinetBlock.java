/*
 * Gives each section of a three-section cabinet its own shape. NostalgiaCabinetBlock supplies
 * PART, FACING and rotatedBox, and this class only chooses the box numbers for each section; the
 * codec ties deserialisation back to the properties constructor.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SoundVoltexCabinetBlock extends NostalgiaCabinetBlock {
    public static final MapCodec<SoundVoltexCabinetBlock> CODEC =
            simpleCodec(SoundVoltexCabinetBlock::new);

    public SoundVoltexCabinetBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context
    ) {
        // A switch expression with no default compiles only if it covers every constant, so PART
        // has exactly these three values; the first and third numbers widen from base to marquee
        // while the last stays 15.8.
        return switch (state.getValue(PART)) {
            case BASE -> rotatedBox(state.getValue(FACING), -0.75, 3.4, 16.75, 15.8);
            case CONSOLE -> rotatedBox(state.getValue(FACING), -1.5, 0.0, 17.5, 15.8);
            case MARQUEE -> rotatedBox(state.getValue(FACING), -3.0, 4.6, 19.0, 15.8);
        };
    }
}
