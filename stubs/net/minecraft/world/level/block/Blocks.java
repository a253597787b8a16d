// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()) {
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); }
    });
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * Water and lava are plain blocks with an empty shape here, not Minecraft's LiquidBlock, so
     * they have no level property.
     */
    public static final Block WATER = register("water", liquid(MapColor.WATER));
    public static final Block LAVA = register("lava", liquid(MapColor.FIRE));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * The fence is one fixed post shape with no connection properties, unlike Minecraft's
     * FenceBlock.
     */
    public static final Block OAK_FENCE = register("oak_fence", shaped(Properties.of().mapColor(MapColor.WOOD).forceSolidOn().strength(2.0F, 3.0F).sound(SoundType.WOOD),
            Block.box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0)));
    /**
     * The slab is always a bottom half with no type or waterlogged property, unlike Minecraft's
     * SlabBlock.
     */
    public static final Block STONE_SLAB = register("stone_slab", shaped(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F),
            Block.box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0)));
    public static final Block DIRT_PATH = register("dirt_path", shaped(Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS),
            Block.box(0.0, 0.0, 0.0, 16.0, 15.0, 16.0)));
    public static final Block JIGSAW = register("jigsaw", new JigsawBlock(Properties.of().mapColor(MapColor.COLOR_GRAY).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 6.0F)));

    private static Block liquid(MapColor color) {
        return new Block(Properties.of().mapColor(color).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()) {
            @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
            @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); }
        };
    }

    private static Block shaped(Properties properties, VoxelShape shape) {
        return new Block(properties) {
            @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape; }
        };
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
