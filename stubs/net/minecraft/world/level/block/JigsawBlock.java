// Stand-in for Minecraft's JigsawBlock: only the facing lookup; its orientation is kept as a plain direction.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * ORIENTATION holds a single direction here, while Minecraft's pairs a front and a top, and
 * getFrontFacing reads the front.
 */
public class JigsawBlock extends Block {
    public static final MapCodec<JigsawBlock> CODEC = simpleCodec(JigsawBlock::new);
    public static final DirectionProperty ORIENTATION = DirectionProperty.create("orientation");

    public JigsawBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<JigsawBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(ORIENTATION); }
    public static Direction getFrontFacing(BlockState state) { return state.getValue(ORIENTATION); }
}
