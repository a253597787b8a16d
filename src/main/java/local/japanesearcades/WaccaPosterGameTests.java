/*
 * Game tests that place, save, reload, break and invalidate the Wacca poster inside the
 * "nostalgia_test" structure, checking that the dedicated item, entity variant and drops stay
 * consistent. Helpers build a survival or creative player holding two posters, raise a two-block
 * stone wall at WALL, and call the item's useOn with a synthetic hit on one face of that wall.
 * Each test then inspects the posters and the dropped item entities found within five blocks of
 * WALL. The placement helpers need the wall built first, and the facing loop clears its wall,
 * neighbour blocks and drops at the end of each pass so the next facing starts empty.
 */
package local.japanesearcades;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PaintingVariantTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class WaccaPosterGameTests {
    /**
     * Relative position of the lower wall block; posters hang in front of it and every entity or
     * item search is centred on it.
     */
    private static final BlockPos WALL = new BlockPos(3, 3, 3);

    /**
     * Reuses the gachapon tests' player factory, moves the player to the centre of relative cell
     * (6,1,6) and hands over a stack of two posters, so a test can tell whether exactly one was
     * consumed.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, GameType mode) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, name, mode);
        player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(new BlockPos(6, 1, 6))));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.WACCA_POSTER.get(), 2));
        return player;
    }

    /**
     * Sets WALL and the block above it to stone when present is true, or to air when false; a 1x2
     * poster needs both cells as support.
     */
    private static void wall(GameTestHelper helper, Direction facing, boolean present) {
        for (int y = 0; y < 2; y++) {
            helper.setBlock(WALL.offset(0, y, 0), present ? Blocks.STONE : Blocks.AIR);
        }
    }

    /**
     * Places against the default WALL block.
     */
    private static InteractionResult place(
            GameTestHelper helper, ServerPlayer player, Direction facing) {
        return place(helper, player, facing, WALL);
    }

    /**
     * Builds a hit on the clicked face: the block centre moved half a block toward facing, so for
     * NORTH it is the centre of the north face, with facing reported as the hit side. Calling the
     * item's useOn directly lets the test assert the result and the stack change without
     * simulating a click.
     */
    private static InteractionResult place(
            GameTestHelper helper, ServerPlayer player, Direction facing, BlockPos wall) {
        BlockPos absolute = helper.absolutePos(wall);
        BlockHitResult hit = new BlockHitResult(
            net.minecraft.world.phys.Vec3.atCenterOf(absolute).relative(facing, 0.5),
            facing, absolute, false);
        return JapaneseArcades.WACCA_POSTER.get()
            .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Finds poster entities within 5 blocks of WALL, a radius that covers posters on WALL and on
     * the neighbouring wall.
     */
    private static List<WaccaPosterEntity> posters(GameTestHelper helper) {
        return helper.getEntities(JapaneseArcades.WACCA_POSTER_ENTITY.get(), WALL, 5.0);
    }

    /**
     * Fails the test unless exactly one poster exists, then returns it.
     */
    private static WaccaPosterEntity onlyPoster(GameTestHelper helper) {
        List<WaccaPosterEntity> posters = posters(helper);
        helper.assertTrue(posters.size() == 1,
            "Expected exactly one dedicated poster, found " + posters.size());
        return posters.getFirst();
    }

    @GameTest(template = "nostalgia_test")
    public static void posterAllFacingsPersistAndRecoverTheSamePrize(GameTestHelper helper) {
        ServerPlayer player = player(helper, "PosterFacing", GameType.SURVIVAL);
        // Each horizontal facing gets its own wall and a fresh stack of two, and everything is
        // torn down at the end of the pass.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            wall(helper, facing, true);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(JapaneseArcades.WACCA_POSTER.get(), 2));

            helper.assertTrue(place(helper, player, facing).consumesAction(),
                "Poster placement failed: " + facing);
            helper.assertTrue(player.getMainHandItem().getCount() == 1,
                "Placement must consume exactly one poster");
            WaccaPosterEntity poster = onlyPoster(helper);
            helper.assertTrue(poster.getDirection() == facing
                    && poster.getVariant().is(WaccaPosterEntity.VARIANT)
                    && poster.getVariant().value().width() == 1
                    && poster.getVariant().value().height() == 2,
                "Poster direction, artwork or occupied wall cells differ from the purchased item");
            // Width is measured along the wall's horizontal axis: for EAST or WEST (X axis) the
            // poster spans Z, otherwise X. Width, the expected height and the bottom edge are
            // compared within 1e-7 to absorb floating-point error.
            AABB bounds = poster.getBoundingBox();
            double width = facing.getAxis() == Direction.Axis.X ? bounds.getZsize() : bounds.getXsize();
            helper.assertTrue(Math.abs(width - 1.0) < 1.0E-7
                    && Math.abs(bounds.getYsize() - 1.3749580396106076) < 1.0E-7
                    && Math.abs(bounds.minY - helper.absolutePos(WALL).getY()) < 1.0E-7,
                "Poster must be exactly one block wide, retain the artwork aspect and start at the clicked cell's bottom");
            // The variant must sit outside the placeable tag that ordinary paintings choose their
            // artwork from.
            helper.assertTrue(!poster.getVariant().is(PaintingVariantTags.PLACEABLE),
                "Ordinary paintings must not randomly select prize artwork");
            helper.assertTrue(poster.getPickResult()
                    .is(JapaneseArcades.WACCA_POSTER.get()),
                "Pick block returned an ordinary painting");

            // Round-trips through NBT: the original is discarded, and the copy loaded into a
            // freshly created entity must match position (the cell in front of WALL), facing,
            // variant and exact bounding box before it is added back to the level.
            CompoundTag saved = new CompoundTag();
            helper.assertTrue(poster.save(saved), "Poster entity must support world saving");
            poster.discard();
            WaccaPosterEntity restored = JapaneseArcades.WACCA_POSTER_ENTITY.get()
                .create(helper.getLevel());
            helper.assertTrue(restored != null, "Poster factory failed");
            restored.load(saved);
            helper.assertTrue(restored.getDirection() == facing
                    && restored.getVariant().is(WaccaPosterEntity.VARIANT)
                    && restored.getPos().equals(helper.absolutePos(WALL.relative(facing)))
                    && restored.getBoundingBox().equals(bounds),
                "Reload changed poster placement, artwork or dimensions");
            helper.assertTrue(helper.getLevel().addFreshEntity(restored),
                "Saved poster could not be restored");
            // Second wall on the clockwise side, e.g. NORTH gives EAST, so both posters hang side
            // by side in the same plane.
            BlockPos neighborWall = WALL.relative(facing.getClockWise());
            helper.setBlock(neighborWall, Blocks.STONE);
            helper.setBlock(neighborWall.above(), Blocks.STONE);
            helper.assertTrue(place(helper, player, facing, neighborWall).consumesAction()
                    && posters(helper).size() == 2,
                "One-block-wide posters must fit directly beside each other");
            WaccaPosterEntity neighbor = posters(helper).stream()
                .filter(value -> value != restored).findFirst().orElseThrow();
            helper.assertTrue(!restored.getBoundingBox().intersects(neighbor.getBoundingBox()),
                "Adjacent poster hitboxes overlap");
            // A survival player attack removes only the hit poster and drops one poster item; the
            // second break brings the count to two, and no vanilla painting item may appear.
            restored.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0F);
            helper.assertTrue(posters(helper).size() == 1 && !neighbor.isRemoved(),
                "Breaking one poster affected its neighbor");
            helper.assertItemEntityCountIs(JapaneseArcades.WACCA_POSTER.get(), WALL, 5.0, 1);
            neighbor.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0F);
            helper.assertTrue(posters(helper).isEmpty(),
                "Survival attack did not remove the poster");
            helper.assertItemEntityCountIs(JapaneseArcades.WACCA_POSTER.get(), WALL, 5.0, 2);
            helper.assertItemEntityCountIs(Items.PAINTING, WALL, 5.0, 0);
            // Clears the drops, the neighbour wall and the main wall so the next facing's counts
            // start from zero.
            helper.getEntities(EntityType.ITEM, WALL, 5.0).forEach(Entity::discard);
            helper.setBlock(neighborWall, Blocks.AIR);
            helper.setBlock(neighborWall.above(), Blocks.AIR);
            wall(helper, facing, false);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void posterInvalidPlacementAndCanceledSpawnNeverConsumeThePrize(
            GameTestHelper helper) {
        ServerPlayer player = player(helper, "PosterInvalid", GameType.SURVIVAL);
        Direction facing = Direction.NORTH;
        wall(helper, facing, true);

        // Up and down faces are refused outright.
        helper.assertTrue(place(helper, player, Direction.UP) == InteractionResult.FAIL
                && place(helper, player, Direction.DOWN) == InteractionResult.FAIL,
            "A wall poster accepted a floor or ceiling");
        // With the upper wall block gone, the 1x2 poster lacks support and placement must fail.
        helper.setBlock(WALL.above(), Blocks.AIR);
        helper.assertTrue(place(helper, player, facing) == InteractionResult.FAIL,
            "An unsupported poster was placed");
        wall(helper, facing, true);
        // A stone block in the cell the poster would occupy must also block placement.
        helper.setBlock(WALL.relative(facing), Blocks.STONE);
        helper.assertTrue(place(helper, player, facing) == InteractionResult.FAIL,
            "A poster intersected a solid block");
        helper.setBlock(WALL.relative(facing), Blocks.AIR);

        // Cancels the join event only for a poster at the expected spot, so the item sees its
        // entity refused and must report FAIL without consuming the stack.
        Consumer<EntityJoinLevelEvent> veto = event -> {
            if (event.getEntity() instanceof WaccaPosterEntity poster
                    && poster.getPos().equals(helper.absolutePos(WALL.relative(facing)))) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            helper.assertTrue(place(helper, player, facing) == InteractionResult.FAIL,
                "A canceled entity spawn reported placement success");
        } finally {
            // Removed in finally so the veto does not outlive this test even when the assertion
            // throws.
            NeoForge.EVENT_BUS.unregister(veto);
        }
        // After every failure above (floor, ceiling, missing support, obstruction, vetoed spawn)
        // the stack still holds 2 and no poster exists.
        helper.assertTrue(player.getMainHandItem().getCount() == 2 && posters(helper).isEmpty(),
            "A failed placement consumed a prize or left a poster behind");

        helper.assertTrue(place(helper, player, facing).consumesAction(),
            "Valid placement after failures did not recover");
        // A second placement on the same spot overlaps the first and must fail, leaving one item
        // in hand and one poster.
        helper.assertTrue(place(helper, player, facing) == InteractionResult.FAIL
                && player.getMainHandItem().getCount() == 1 && posters(helper).size() == 1,
            "Overlapping posters consumed an item or duplicated artwork");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void posterCreativeUseDoesNotDuplicateAndItemDataCannotReplaceTheArt(
            GameTestHelper helper) {
        ServerPlayer player = player(helper, "PosterCreative", GameType.CREATIVE);
        wall(helper, Direction.NORTH, true);
        // Entity data posing as a vanilla painting with another variant and invulnerability;
        // placement must ignore it.
        CompoundTag forged = new CompoundTag();
        forged.putString("id", "minecraft:painting");
        forged.putString("variant", "minecraft:kebab");
        forged.putBoolean("Invulnerable", true);
        player.getMainHandItem().set(DataComponents.ENTITY_DATA,
            CustomData.of(forged));

        helper.assertTrue(place(helper, player, Direction.NORTH).consumesAction(),
            "Creative poster placement failed");
        WaccaPosterEntity poster = onlyPoster(helper);
        // Creative use keeps the stack at 2, and the spawned poster keeps its own variant and
        // stays vulnerable.
        helper.assertTrue(player.getMainHandItem().getCount() == 2
                && poster.getVariant().is(WaccaPosterEntity.VARIANT)
                && !poster.isInvulnerable(),
            "Creative use consumed the item or copied arbitrary entity data");
        // Breaking in creative must drop nothing, or placing and breaking in creative would create
        // extra posters.
        poster.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0F);
        helper.assertTrue(posters(helper).isEmpty()
                && helper.getEntities(EntityType.ITEM, WALL, 5.0).isEmpty(),
            "Creative removal duplicated a collectible");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 140)
    public static void posterSupportLossDropsTheDedicatedPrize(GameTestHelper helper) {
        ServerPlayer player = player(helper, "PosterSupport", GameType.SURVIVAL);
        wall(helper, Direction.NORTH, true);
        helper.assertTrue(place(helper, player, Direction.NORTH).consumesAction(),
            "Supported poster placement failed");
        // Takes away the upper support block after a valid placement.
        helper.setBlock(WALL.above(), Blocks.AIR);
        // Waits 110 ticks, inside the 140-tick timeout, then expects the poster to have come down
        // by itself as exactly one poster item and no painting.
        helper.runAfterDelay(110L, () -> {
            helper.assertTrue(posters(helper).isEmpty(),
                "Poster survived removal of a supporting wall block");
            helper.assertItemEntityCountIs(JapaneseArcades.WACCA_POSTER.get(), WALL, 5.0, 1);
            helper.assertItemEntityCountIs(Items.PAINTING, WALL, 5.0, 0);
            helper.succeed();
        });
    }
}
