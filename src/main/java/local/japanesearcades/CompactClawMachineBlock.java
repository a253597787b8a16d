/*
 * Compact variant of ClawMachineBlock that swaps in the COMPACT layout and its own part property;
 * all other behaviour comes from ClawMachineBlock through the layout() and partProperty() hooks.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class CompactClawMachineBlock extends ClawMachineBlock {
    public static final MapCodec<CompactClawMachineBlock> CODEC = simpleCodec(CompactClawMachineBlock::new);
    /**
     * Part index stored in the block state, from 0 to 7 inclusive.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);

    public CompactClawMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public ClawMachineLayout layout() {
        return ClawMachineLayout.COMPACT;
    }

    @Override
    public IntegerProperty partProperty() {
        return PART;
    }
}
