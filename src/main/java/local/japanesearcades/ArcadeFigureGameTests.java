/*
 * Game tests on the "nostalgia_test" template for figure-style prize blocks. A shared helper
 * simulates a player clicking the top of the floor under a target cell with the player's yaw
 * turned opposite to the wanted facing. The first test runs each catalog entry whose item places
 * an ArcadePrizeBlock through all four horizontal facings, checking placement, survival
 * consumption, collision bounds, rotate and mirror, and a single drop on breaking. The second
 * places two figures side by side in creative and checks that removing either one leaves its
 * neighbour in place and drops nothing.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadeFigureGameTests {
    /**
     * Relative to the test structure; each test sets stone one block below it as the support.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Gives a stack of two so that survival placement should leave 1 and creative should leave 2.
     * The cast requires a BlockItem; returns whether placement consumed the action.
     */
    private static boolean place(GameTestHelper h, ServerPlayer player, Item item, BlockPos pos, Direction facing) {
        player.setYRot(facing.getOpposite().toYRot());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
        BlockPos floor = h.absolutePos(pos.below());
        // Half a block above the floor's centre is its top face, so an UP hit there places the
        // block in pos.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, .5, 0),
            Direction.UP, floor, false);
        return ((BlockItem) item).place(new BlockPlaceContext(
            player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)).consumesAction();
    }

    @GameTest(template = "nostalgia_test")
    public static void bothFiguresPlaceRotateAndDropExactlyOneInEveryFacing(GameTestHelper h) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(h, "FigurePlace", GameType.SURVIVAL);
        h.setBlock(BASE.below(), Blocks.STONE);
        for (var entry : ArcadePrizeCatalog.entries()) {
            Item item = entry.item().get();
            // Skips entries that are not block items or whose block is not an ArcadePrizeBlock.
            if (!(item instanceof BlockItem blockItem) || !(blockItem.getBlock() instanceof ArcadePrizeBlock)) continue;
            Block block = blockItem.getBlock();
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                h.assertTrue(place(h, player, item, BASE, facing), "Figure placement failed: " + entry.id() + " " + facing);
                h.assertTrue(player.getMainHandItem().getCount() == 1, "Survival placement did not consume one figure");
                h.assertBlockPresent(block, BASE);
                h.assertBlockProperty(BASE, ArcadePrizeBlock.FACING, facing);
                BlockPos absolute = h.absolutePos(BASE);
                BlockState state = h.getLevel().getBlockState(absolute);
                AABB bounds = state.getCollisionShape(h.getLevel(), absolute).bounds();
                // The collision box is inset 3/16 along the facing axis and 2/16 across it, e.g.
                // NORTH expects x 2/16–14/16, z 3/16–13/16, height 15/16. These fractions are
                // exact in binary, so == comparison holds.
                double minX = (facing.getAxis() == Direction.Axis.X ? 3 : 2) / 16.0;
                double minZ = (facing.getAxis() == Direction.Axis.X ? 2 : 3) / 16.0;
                h.assertTrue(bounds.minX == minX && bounds.maxX == 1 - minX
                    && bounds.minZ == minZ && bounds.maxZ == 1 - minZ
                    && bounds.minY == 0 && bounds.maxY == 15 / 16.0,
                    "Placed figure collision failed to rotate or protrudes beyond its single cell");
                h.getLevel().setBlock(absolute, state.rotate(Rotation.CLOCKWISE_90), Block.UPDATE_ALL);
                h.assertBlockProperty(BASE, ArcadePrizeBlock.FACING, facing.getClockWise());
                // Mirrors the original state, not the rotated one: LEFT_RIGHT swaps north and
                // south and leaves east and west unchanged.
                h.getLevel().setBlock(absolute, state.mirror(Mirror.LEFT_RIGHT), Block.UPDATE_ALL);
                h.assertBlockProperty(BASE, ArcadePrizeBlock.FACING,
                    facing.getAxis() == Direction.Axis.Z ? facing.getOpposite() : facing);
                // Drops are enabled, so exactly one item entity must appear within radius 4.
                h.getLevel().destroyBlock(absolute, true, player);
                h.assertBlockPresent(Blocks.AIR, BASE);
                h.assertItemEntityCountIs(item, BASE, 4, 1);
                // Clears the drop so the next facing's count starts from zero.
                h.getEntities(EntityType.ITEM, BASE, 4).forEach(Entity::discard);
            }
        }
        h.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void adjacentFiguresRemainIndependentWhenCreativePlayersRemoveEitherOne(GameTestHelper h) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(h, "FigureCreative", GameType.CREATIVE);
        h.setBlock(BASE.below(), Blocks.STONE);
        h.setBlock(BASE.east().below(), Blocks.STONE);
        Item miku = JapaneseArcades.HATSUNE_MIKU_FIGURE_ITEM.get();
        Item teto = JapaneseArcades.KASANE_TETO_FIGURE_ITEM.get();
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Both figures share one facing each round, and the cells are reused after removal.
            h.assertTrue(place(h, player, miku, BASE, facing)
                    && place(h, player, teto, BASE.east(), facing), "Adjacent figure placement failed");
            h.assertTrue(player.getMainHandItem().getCount() == 2, "Creative placement consumed a figure");
            for (BlockPos pos : new BlockPos[]{BASE, BASE.east()}) {
                BlockPos absolute = h.absolutePos(pos);
                BlockState state = h.getLevel().getBlockState(absolute);
                // Calls playerWillDestroy before destroyBlock with drops off, as a player break
                // would; the check after the loop confirms that no item entity appeared.
                state.getBlock().playerWillDestroy(h.getLevel(), absolute, state, player);
                h.getLevel().destroyBlock(absolute, false, player);
                h.assertBlockPresent(Blocks.AIR, pos);
                // After the west figure is removed, the east one must still stand.
                if (pos.equals(BASE)) h.assertBlockPresent(JapaneseArcades.KASANE_TETO_FIGURE.get(), BASE.east());
            }
            h.assertTrue(h.getEntities(EntityType.ITEM, BASE, 4).isEmpty(),
                "Creative removal duplicated a collectible");
        }
        h.succeed();
    }
}
