/*
 * Runs in-world game tests on the four cardboard cutout blocks. Each test places a cutout through
 * the real BlockItem placement path with a simulated player. It then breaks, overwrites,
 * transforms or removes the support under the cutout. Finally it asserts that both halves appear
 * or vanish together, with the right rotation and drop count. The helpers run in a fixed order:
 * place sets a stone support, calls placeAbsolute, checks the consumed count, then lets pair
 * verify both halves; gone, exactlyOneDrop and clearDrops close each iteration so the next starts
 * with empty cells and no item entities near BASE.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name nostalgia_test is used as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class CardboardCutoutGameTests {
    /**
     * Relative cell of each cutout's lower half. The support goes one cell below it, and every
     * drop query searches a 6-block radius around it, which also reaches the east neighbour and
     * the upper halves.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    private static List<CardboardCutoutBlock> cutouts() {
        return List.of(
                JapaneseArcades.HATSUNE_MIKU_CUTOUT.get(),
                JapaneseArcades.KASANE_TETO_CUTOUT.get(),
                JapaneseArcades.KAGAMINE_RIN_CUTOUT.get(),
                JapaneseArcades.KAGAMINE_LEN_CUTOUT.get()
        );
    }

    /**
     * Places a cutout at an absolute position the way a click on the top face of the block below
     * would, and returns whether placement consumed the action. The hand is refilled to a stack of
     * 2 on every call, so a survival placement leaves 1 while a refused or creative one leaves 2.
     */
    private static boolean placeAbsolute(GameTestHelper helper, ServerPlayer player, CardboardCutoutBlock cutout, BlockPos position, float yaw) {
        GachaponTransactionGameTests.aimAt(player, position);
        // Set after aimAt so that the requested yaw is the one in effect when placement reads the
        // player's facing, whatever aiming changed.
        player.setYRot(yaw);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(cutout.asItem(), 2));
        BlockPos support = position.below();
        // The hit point is the centre of the support's top face (cell centre plus 0.5 in y) on its
        // UP side, so the target cell is the one above the support, which is position.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(support).add(0.0D, 0.5D, 0.0D), Direction.UP, support, false);
        return ((BlockItem) player.getMainHandItem().getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)).consumesAction();
    }

    /**
     * Places with yaw rotation*22.5-175 for an index from 0 to 15. Index 0 gives -175 and index 1
     * gives -152.5, so each yaw sits 5 degrees past a 22.5-degree step counted from -180, never on
     * a cardinal direction or a step edge.
     */
    private static void place(GameTestHelper helper, ServerPlayer player, CardboardCutoutBlock cutout, BlockPos base, int rotation) {
        // The support is rewritten on each call because some tests destroy it or replace it with a
        // slab.
        helper.setBlock(base.below(), Blocks.STONE);
        helper.assertTrue(placeAbsolute(helper, player, cutout, helper.absolutePos(base), rotation * 22.5F - 175.0F), "Cutout placement failed at a non-cardinal player yaw: " + rotation);
        helper.assertTrue(player.getMainHandItem().getCount() == (player.isCreative() ? 2 : 1), "Cutout placement consumed the wrong quantity");
        pair(helper, cutout, base, rotation);
    }

    /**
     * Checks both cells of a pair: the same block, the correct HALF on each, a shared ROTATION,
     * survival in place, a non-empty outline and no block entity.
     */
    private static void pair(GameTestHelper helper, CardboardCutoutBlock cutout, BlockPos base, int rotation) {
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            BlockPos part = half == DoubleBlockHalf.LOWER ? base : base.above();
            helper.assertBlockPresent(cutout, part);
            helper.assertBlockProperty(part, CardboardCutoutBlock.HALF, half);
            helper.assertBlockProperty(part, CardboardCutoutBlock.ROTATION, rotation);
            BlockPos absolute = helper.absolutePos(part);
            BlockState state = helper.getLevel().getBlockState(absolute);
            helper.assertTrue(state.canSurvive(helper.getLevel(), absolute), "Placed or restored cutout half cannot survive");
            helper.assertTrue(!state.getShape(helper.getLevel(), absolute).isEmpty(), "A cutout half has no selectable shape");
            helper.assertTrue(helper.getLevel().getBlockEntity(absolute) == null, "A static cardboard cutout created a ticking block entity");
        }
    }

    private static void gone(GameTestHelper helper, BlockPos base) {
        helper.assertBlockPresent(Blocks.AIR, base);
        helper.assertBlockPresent(Blocks.AIR, base.above());
    }

    /**
     * Requires exactly one item of this cutout within 6 blocks of BASE. It also requires that no
     * other item entity of any kind is there, so a second stack of the same item or a stray
     * foreign drop both fail.
     */
    private static void exactlyOneDrop(GameTestHelper helper, CardboardCutoutBlock cutout) {
        helper.assertItemEntityCountIs(cutout.asItem(), BASE, 6.0D, 1);
        helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6.0D).size() == 1, "A two-part cutout generated additional prize or cardboard drops");
    }

    /**
     * Discards the nearby item entities so the next drop count starts from zero.
     */
    private static void clearDrops(GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, BASE, 6.0D).forEach(Entity::discard);
    }

    /**
     * Imitates a creative break. playerWillDestroy runs while the block is still present, then the
     * cell is destroyed with drops disabled, so any item that appears comes from the block's own
     * handling.
     */
    private static void removeCreative(GameTestHelper helper, ServerPlayer player, BlockPos pos) {
        BlockPos absolute = helper.absolutePos(pos);
        BlockState state = helper.getLevel().getBlockState(absolute);
        state.getBlock().playerWillDestroy(helper.getLevel(), absolute, state, player);
        helper.getLevel().destroyBlock(absolute, false, player);
    }

    /**
     * For each cutout and each of the 16 indices, a pair is placed twice: once to break its lower
     * half and once its upper half, each with drops on. Both cells must clear and exactly one item
     * must drop.
     */
    @GameTest(template = "nostalgia_test")
    public static void cardboardCutoutsQuantizeAllSixteenYawsAndBreakingEitherHalfReturnsOnePrize(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "CutoutPlace", GameType.SURVIVAL);
        for (CardboardCutoutBlock cutout : cutouts()) {
            for (int rotation = 0; rotation < 16; rotation++) {
                for (int half = 0; half < 2; half++) {
                    place(helper, player, cutout, BASE, rotation);
                    // above(0) is BASE itself, so half 0 breaks the lower cell and half 1 the
                    // upper cell.
                    helper.getLevel().destroyBlock(helper.absolutePos(BASE.above(half)), true, player);
                    gone(helper, BASE);
                    exactlyOneDrop(helper, cutout);
                    clearDrops(helper);
                }
            }

            // Yaws either side of a rotation boundary, and yaws wrapping past +/-180, must pick the expected rotation.
            float[] yaws = {-169.0F, -168.0F, 179.0F, -181.0F};
            // -169 and -168 straddle the edge between indices 0 and 1. 179 and -181 are the same
            // direction, 1 degree either side of -180, so both land on index 0.
            int[] expected = {0, 1, 0, 0};
            for (int index = 0; index < yaws.length; index++) {
                // These placements skip place() and rely on the stone support left by the loop
                // above; placeAbsolute still refills the stack.
                helper.assertTrue(placeAbsolute(helper, player, cutout, helper.absolutePos(BASE), yaws[index]), "Boundary-yaw placement failed");
                pair(helper, cutout, BASE, expected[index]);
                helper.getLevel().destroyBlock(helper.absolutePos(BASE), true, player);
                gone(helper, BASE);
                exactlyOneDrop(helper, cutout);
                clearDrops(helper);
            }
        }

        helper.succeed();
    }

    /**
     * Covers three refused placements per cutout: blocked headroom, a slab support and the topmost
     * buildable cell. None may leave a half, use up an item or spawn an item entity.
     */
    @GameTest(template = "nostalgia_test")
    public static void cardboardCutoutsRefuseBlockedUnsupportedAndTooHighPlacementsWithoutConsumingThePrize(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "CutoutSpace", GameType.SURVIVAL);
        for (CardboardCutoutBlock cutout : cutouts()) {
            helper.setBlock(BASE.below(), Blocks.STONE);
            helper.setBlock(BASE.above(), Blocks.STONE);
            // The lower cell must stay air, so no half pair is left behind.
            helper.assertTrue(!placeAbsolute(helper, player, cutout, helper.absolutePos(BASE), -147.0F), "A blocked upper half allowed partial placement");
            helper.assertBlockPresent(Blocks.AIR, BASE);
            helper.assertBlockPresent(Blocks.STONE, BASE.above());
            helper.assertTrue(player.getMainHandItem().getCount() == 2, "Rejected headroom consumed the reward");

            helper.setBlock(BASE.above(), Blocks.AIR);
            // A stone slab's default state fills only the bottom half of its cell.
            helper.setBlock(BASE.below(), Blocks.STONE_SLAB);
            helper.assertTrue(!placeAbsolute(helper, player, cutout, helper.absolutePos(BASE), -147.0F), "A cutout floated over an insufficient support face");
            gone(helper, BASE);
            helper.assertTrue(player.getMainHandItem().getCount() == 2, "Rejected support consumed the reward");

            // The world's top cell leaves no room for the upper half; the original blocks are restored afterwards.
            BlockPos top = new BlockPos(helper.absolutePos(BASE).getX(), helper.getLevel().getMaxBuildHeight() - 1, helper.absolutePos(BASE).getZ());
            // Both top-of-column cells lie outside the test structure, so they are saved first and
            // restored in the finally block even if an assertion throws.
            BlockState originalFloor = helper.getLevel().getBlockState(top.below());
            BlockState originalTop = helper.getLevel().getBlockState(top);
            try {
                helper.getLevel().setBlock(top.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                helper.getLevel().setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The lower half would fit in the last cell, but the upper half would need the
                // cell at max build height.
                helper.assertTrue(!placeAbsolute(helper, player, cutout, top, -147.0F), "The last world-height cell accepted a two-block stand");
                helper.assertTrue(helper.getLevel().getBlockState(top).isAir() && player.getMainHandItem().getCount() == 2, "World-height rejection left half a cutout or consumed the reward");
            } finally {
                helper.getLevel().setBlock(top, originalTop, Block.UPDATE_ALL);
                helper.getLevel().setBlock(top.below(), originalFloor, Block.UPDATE_ALL);
                // Undoes the aim that placeAbsolute pointed at the world top.
                GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
            }
            // No drops are cleared inside this iteration, so this covers all three refusals.
            helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6.0D).isEmpty(), "Failed placement spawned a collectible");
        }
        helper.succeed();
    }

    /**
     * Removing either half in creative mode, for every index, must remove only that pair and drop
     * nothing, while an identical cutout in the east cell survives.
     */
    @GameTest(template = "nostalgia_test")
    public static void cardboardCutoutsCreativeRemovalOfEitherHalfKeepsAnAdjacentCutoutIntact(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "CutoutCreative", GameType.CREATIVE);
        for (CardboardCutoutBlock cutout : cutouts()) {
            for (int rotation = 0; rotation < 16; rotation++) {
                for (int half = 0; half < 2; half++) {
                    place(helper, player, cutout, BASE, rotation);
                    // place() also lays a stone support under the east cell and asserts that the
                    // creative stack stays at 2.
                    place(helper, player, cutout, BASE.east(), rotation);
                    removeCreative(helper, player, BASE.above(half));
                    gone(helper, BASE);
                    pair(helper, cutout, BASE.east(), rotation);
                    helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6.0D).isEmpty(), "Creative removal duplicated a reward");

                    // Removes the neighbour's opposite half, so each iteration covers removing one
                    // lower half and one upper half.
                    removeCreative(helper, player, BASE.east().above(1 - half));
                    gone(helper, BASE.east());
                    helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6.0D).isEmpty(), "Creative removal of the neighbor dropped a reward");
                }
            }
        }
        helper.succeed();
    }

    /**
     * Breaking the support under one pair must drop one item and leave the east pair intact.
     * Replacing the neighbour's upper half with stone must then break its lower half, keep the
     * stone and drop one item.
     */
    @GameTest(template = "nostalgia_test")
    public static void cardboardCutoutsSupportLossDropsOnePrizeAndPreservesAdjacentAndReplacementBlocks(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "CutoutSupport", GameType.SURVIVAL);
        for (CardboardCutoutBlock cutout : cutouts()) {
            for (int rotation : new int[] {0, 1, 4, 7, 8, 11, 12, 15}) {
                place(helper, player, cutout, BASE, rotation);
                place(helper, player, cutout, BASE.east(), rotation);
                // The support is destroyed without drops, so the single item asserted next comes
                // from the cutout.
                helper.getLevel().destroyBlock(helper.absolutePos(BASE.below()), false, player);
                gone(helper, BASE);
                pair(helper, cutout, BASE.east(), rotation);
                exactlyOneDrop(helper, cutout);
                clearDrops(helper);

                // Neighbours are updated, so overwriting the upper half must break the lower
                // one and drop one item. The stone that replaced the upper half must stay.
                helper.getLevel().setBlock(helper.absolutePos(BASE.east().above()), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                helper.assertBlockPresent(Blocks.AIR, BASE.east());
                helper.assertBlockPresent(Blocks.STONE, BASE.east().above());
                exactlyOneDrop(helper, cutout);
                clearDrops(helper);
                // Clears the stone so the next place() at the east cell has room for the upper
                // half; place() restores the support under BASE itself.
                helper.setBlock(BASE.east().above(), Blocks.AIR);
            }
        }
        helper.succeed();
    }

    /**
     * Applies a clockwise quarter turn, a left-right mirror, and then a front-back mirror with an
     * NBT round trip. Each step is applied to each half separately, and the test checks after
     * every step that the pair still agrees, then breaks it for one drop.
     */
    @GameTest(template = "nostalgia_test")
    public static void cardboardCutoutsStructureRotationsMirrorsAndSavedStatesKeepBothHalvesCoherent(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "CutoutStates", GameType.SURVIVAL);
        for (CardboardCutoutBlock cutout : cutouts()) {
            for (int rotation = 0; rotation < 16; rotation++) {
                place(helper, player, cutout, BASE, rotation);
                // The change goes to clients but skips neighbour shape updates.
                // Each half can then be rewritten in turn without the partner reacting to a
                // half-changed pair.
                BlockState lower = helper.getBlockState(BASE).rotate(Rotation.CLOCKWISE_90);
                BlockState upper = helper.getBlockState(BASE.above()).rotate(Rotation.CLOCKWISE_90);
                helper.getLevel().setBlock(helper.absolutePos(BASE), lower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                helper.getLevel().setBlock(helper.absolutePos(BASE.above()), upper, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // A quarter turn adds 4 of the 16 steps. + binds tighter than &, so index 14
                // expects (14+4)&15 = 2.
                pair(helper, cutout, BASE, rotation + 4 & 15);

                lower = lower.mirror(Mirror.LEFT_RIGHT);
                upper = upper.mirror(Mirror.LEFT_RIGHT);
                helper.getLevel().setBlock(helper.absolutePos(BASE), lower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                helper.getLevel().setBlock(helper.absolutePos(BASE.above()), upper, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // Mirrors the turned index r+4 to 8-(r+4) modulo 16, and the +16 keeps the value
                // non-negative. For index 1, 5 becomes 3; for index 0, 4 stays 4.
                int mirrored = (8 - (rotation + 4) + 16) & 15;
                pair(helper, cutout, BASE, mirrored);

                lower = lower.mirror(Mirror.FRONT_BACK);
                upper = upper.mirror(Mirror.FRONT_BACK);
                // Round-trip both halves through the NBT state codec, as saving and loading would.
                lower = BlockState.CODEC.parse(NbtOps.INSTANCE, BlockState.CODEC.encodeStart(NbtOps.INSTANCE, lower).getOrThrow()).getOrThrow();
                upper = BlockState.CODEC.parse(NbtOps.INSTANCE, BlockState.CODEC.encodeStart(NbtOps.INSTANCE, upper).getOrThrow()).getOrThrow();
                helper.getLevel().setBlock(helper.absolutePos(BASE), lower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                helper.getLevel().setBlock(helper.absolutePos(BASE.above()), upper, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // Negates the index modulo 16, evaluated as (16-mirrored)&15: 3 gives 13, and 0
                // gives 16&15 = 0.
                pair(helper, cutout, BASE, 16 - mirrored & 15);

                helper.getLevel().destroyBlock(helper.absolutePos(BASE.above()), true, player);
                gone(helper, BASE);
                exactlyOneDrop(helper, cutout);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /**
     * Runs in both game modes over every ordered pair of different characters. Removing either
     * half of one cutout must leave the other character beside it intact, with one drop in
     * survival and none in creative.
     */
    @GameTest(template = "nostalgia_test")
    public static void mixedCharacterCutoutsRemainIndependentWhenEitherCharacterIsRemoved(GameTestHelper helper) {
        for (GameType mode : new GameType[] {GameType.SURVIVAL, GameType.CREATIVE}) {
            // The mode name goes into the player name so that each mode gets its own player.
            ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "MixedCutouts" + mode.getName(), mode);
            for (CardboardCutoutBlock cutout : cutouts()) {
                for (CardboardCutoutBlock neighbor : cutouts()) {
                    if (cutout == neighbor) {
                        continue;
                    }
                    for (int half = 0; half < 2; half++) {
                        // Indices 3 and 11 differ by 8, so the two cutouts face opposite ways.
                        place(helper, player, cutout, BASE, 3);
                        place(helper, player, neighbor, BASE.east(), 11);

                        if (player.isCreative()) {
                            removeCreative(helper, player, BASE.above(half));
                        } else {
                            helper.getLevel().destroyBlock(helper.absolutePos(BASE.above(half)), true, player);
                        }
                        gone(helper, BASE);
                        pair(helper, neighbor, BASE.east(), 11);
                        if (player.isCreative()) {
                            helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6.0D).isEmpty(), "Creative removal of a mixed pair duplicated a reward");
                        } else {
                            exactlyOneDrop(helper, cutout);
                        }
                        clearDrops(helper);

                        if (player.isCreative()) {
                            // Removes the neighbour's opposite half, so both halves get exercised
                            // on each character.
                            removeCreative(helper, player, BASE.east().above(1 - half));
                        } else {
                            helper.getLevel().destroyBlock(helper.absolutePos(BASE.east().above(1 - half)), true, player);
                        }
                        gone(helper, BASE.east());
                        if (player.isCreative()) {
                            helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6.0D).isEmpty(), "Creative neighbor removal duplicated the other character");
                        } else {
                            exactlyOneDrop(helper, neighbor);
                        }
                        clearDrops(helper);
                    }
                }
            }
        }
        helper.succeed();
    }

    /**
     * For every ordered pair of different characters and four indices, a foreign upper half on a
     * real lower half must not count as supported. A later update must then clear both cells and
     * drop only the lower character's item.
     */
    @GameTest(template = "nostalgia_test")
    public static void mismatchedCharacterHalvesCannotFormASurvivingCutoutOrDuplicateItsPrize(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "MixedCutoutHalves", GameType.SURVIVAL);
        for (CardboardCutoutBlock lowerCharacter : cutouts()) {
            for (CardboardCutoutBlock upperCharacter : cutouts()) {
                if (lowerCharacter == upperCharacter) {
                    continue;
                }
                for (int rotation : new int[] {0, 3, 8, 11}) {
                    place(helper, player, lowerCharacter, BASE, rotation);
                    // Uses the same HALF and ROTATION as the real upper half, so the block type is
                    // the only difference.
                    BlockState wrongUpper = upperCharacter.defaultBlockState()
                            .setValue(CardboardCutoutBlock.HALF, DoubleBlockHalf.UPPER)
                            .setValue(CardboardCutoutBlock.ROTATION, rotation);
                    // The foreign upper half is written without a neighbour update, so the
                    // mismatched pair exists long enough to test canSurvive directly.
                    helper.getLevel().setBlock(helper.absolutePos(BASE.above()), wrongUpper, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    helper.assertTrue(!wrongUpper.canSurvive(helper.getLevel(), helper.absolutePos(BASE.above())), "A different character's lower half was accepted as the standee's matching support");
                    helper.assertBlockPresent(lowerCharacter, BASE);
                    helper.assertBlockPresent(upperCharacter, BASE.above());

                    // Updating the lower half must clear the mismatched pair and drop only the lower character's prize.
                    BlockState changedLower = helper.getBlockState(BASE).rotate(Rotation.CLOCKWISE_90);
                    // This write sends the neighbour update that the writes above skipped.
                    helper.getLevel().setBlock(helper.absolutePos(BASE), changedLower, Block.UPDATE_ALL);
                    // gone checks both cells, so the foreign upper half must have been removed
                    // together with the lower half.
                    gone(helper, BASE);
                    // Any second item fails this check, so the upper character's item must not
                    // drop.
                    exactlyOneDrop(helper, lowerCharacter);
                    clearDrops(helper);
                }
            }
        }
        helper.succeed();
    }
}
