/*
 * Game tests for the maimai cabinet, a six-cell block placed from one item onto two stone supports
 * and checked in each horizontal facing. Helpers map a cell index from 0 to 5 to a position
 * through MaimaiCabinetBlock.sectionPosition, lay the supports, place the item with a synthetic
 * click on the floor top, and assert that all six cells exist or that all are air. The tests cover
 * disc insertion and ejection through any cell, breaking any cell, creative removal beside another
 * cabinet, restoring a saved disc, blocked or unsupported placement, and losing a support. The
 * fixtures BASE, player, insert and entity come from NostalgiaCabinetGameTests. Drop counts are
 * read within 3 blocks of BASE, so the looping tests discard item entities at the end of each
 * pass.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these tests under the japanesearcades namespace, and
 * PrefixGameTestTemplate(false) keeps the template name "nostalgia_test" from being prefixed with
 * the class name.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class MaimaiCabinetGameTests {
    /**
     * Index / 3 picks the Side and index % 3 picks the Part, so indices 0–2 are the three Parts of
     * the first Side and 3–5 are the same Parts of the second. For example, 4 gives
     * Side.values()[1] with Part.values()[1], and indices i and (i + 3) % 6 always share a Part on
     * opposite Sides.
     */
    private static BlockPos section(BlockPos anchor, Direction facing, int index) {
        return MaimaiCabinetBlock.sectionPosition(
                anchor,
                facing,
                MaimaiCabinetBlock.Side.values()[index / 3],
                NostalgiaCabinetBlock.Part.values()[index % 3]);
    }

    /**
     * Puts stone under the anchor and under the cell one step clockwise of facing, which are the
     * two supports the cabinet needs. Other tests remove one of them to check the support rule.
     */
    private static void floors(GameTestHelper helper, BlockPos anchor, Direction facing) {
        helper.setBlock(anchor.below(), Blocks.STONE);
        helper.setBlock(anchor.relative(facing.getClockWise()).below(), Blocks.STONE);
    }

    /**
     * Turns the player to look opposite to facing, then clicks the top face of the floor under the
     * anchor: the block centre plus 0.5 up, on face UP, so the placement targets the anchor cell.
     * The held item is cast to BlockItem, so the main hand must hold one. The result is true only
     * when the placement consumed the action.
     */
    private static boolean place(GameTestHelper helper, Player player, BlockPos anchor, Direction facing) {
        player.setYRot(facing.getOpposite().toYRot());
        BlockPos floor = helper.absolutePos(anchor.below());
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        BlockPlaceContext context = new BlockPlaceContext(
                player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
        return ((BlockItem) player.getMainHandItem().getItem()).place(context).consumesAction();
    }

    /**
     * Builds a complete cabinet at BASE for the given game mode and facing. All six cells are
     * verified before the player is returned, so callers can start interacting right away.
     */
    private static Player cabinet(GameTestHelper helper, GameType mode, Direction facing) {
        Player player = NostalgiaCabinetGameTests.player(helper, mode);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        player.setItemInHand(
                InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MAIMAI_ITEM.get()));
        helper.assertTrue(
                place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                "maimai placement failed facing " + facing);
        assertSixCells(helper, NostalgiaCabinetGameTests.BASE, facing);
        return player;
    }

    /**
     * For each index, checks the block, its FACING, and that PART and SIDE match the same index
     * split that section uses, so placement and section must agree on the layout. Index 0 must own
     * a NostalgiaJukeboxBlockEntity, and every other cell must have no block entity at all.
     */
    private static void assertSixCells(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int i = 0; i < 6; i++) {
            BlockPos pos = section(anchor, facing, i);
            helper.assertBlockPresent(JapaneseArcades.MAIMAI.get(), pos);
            helper.assertBlockProperty(pos, NostalgiaCabinetBlock.FACING, facing);
            helper.assertBlockProperty(
                    pos, NostalgiaCabinetBlock.PART, NostalgiaCabinetBlock.Part.values()[i % 3]);
            helper.assertBlockProperty(
                    pos, MaimaiCabinetBlock.SIDE, MaimaiCabinetBlock.Side.values()[i / 3]);
            BlockEntity entity = helper.getLevel().getBlockEntity(helper.absolutePos(pos));
            helper.assertTrue(
                    i == 0 ? entity instanceof NostalgiaJukeboxBlockEntity : entity == null,
                    "Only the primary base may have a jukebox inventory");
        }
    }

    /**
     * Any cell left behind, such as one orphaned half, fails the test.
     */
    private static void assertGone(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int i = 0; i < 6; i++) {
            helper.assertBlockPresent(Blocks.AIR, section(anchor, facing, i));
        }
    }

    /**
     * Discards each item entity within 3 blocks of BASE so that the next pass's drop-count
     * assertions start from zero.
     */
    private static void clearDrops(GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3).forEach(ItemEntity::discard);
    }

    /**
     * Runs the block's playerWillDestroy hook first, as a real player break would, and then
     * removes the block with drops disabled. Any drops that appear therefore come only from that
     * hook or from the block's own removal logic.
     */
    private static void creativeRemove(GameTestHelper helper, Player player, BlockPos pos) {
        BlockPos absolute = helper.absolutePos(pos);
        BlockState state = helper.getLevel().getBlockState(absolute);
        state.getBlock().playerWillDestroy(helper.getLevel(), absolute, state, player);
        helper.getLevel().destroyBlock(absolute, false, player);
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiAllSixSectionsShareOnePlayerAndEjectInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player player = cabinet(helper, GameType.SURVIVAL, facing);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // A stick used on a secondary cell must not be stored in the shared inventory.
            helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 4), player);
            helper.assertTrue(
                    NostalgiaCabinetGameTests.entity(helper).isEmpty(),
                    "A secondary section accepted a non-disc item");
            // Inserts through each cell in turn and ejects through the cell with the same Part on
            // the other Side. For example, insert at 1 and eject at 4, or insert at 5 and eject at
            // 2.
            for (int i = 0; i < 6; i++) {
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, i));
                // After the insert, the held stack must be down to exactly one.
                helper.assertTrue(player.getMainHandItem().getCount() == 1,
                        "A section did not consume exactly one disc");
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, (i + 3) % 6), player);
                helper.assertTrue(
                        NostalgiaCabinetGameTests.entity(helper).isEmpty()
                                && !NostalgiaCabinetGameTests.entity(helper).getSongPlayer().isPlaying(),
                        "Ejection through the opposite column did not clear playback");
                // Exactly one disc entity may be near BASE, which works only because the previous
                // pass discarded its disc.
                List<ItemEntity> drops = helper.getEntities(
                        EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3);
                helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                        "A section failed to eject exactly one disc");
                ItemEntity disc = drops.getFirst();
                // Each cell's collision boxes are in block-local coordinates, so they are shifted
                // to world coordinates before the overlap test against the ejected disc.
                for (int j = 0; j < 6; j++) {
                    BlockPos pos = helper.absolutePos(section(
                            NostalgiaCabinetGameTests.BASE, facing, j));
                    for (AABB box : helper.getLevel().getBlockState(pos)
                            .getCollisionShape(helper.getLevel(), pos).toAabbs()) {
                        helper.assertFalse(box.move(pos.getX(), pos.getY(), pos.getZ())
                                        .intersects(disc.getBoundingBox()),
                                "A newly ejected disc intersects maimai facing " + facing);
                    }
                }
                helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                        "World collision obstructs the ejected disc");
                disc.discard();
            }
            // Destroying only the anchor cell must take down all six cells.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            clearDrops(helper);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiBreakingAnyCellDropsOneCabinetAndDiscInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < 6; broken++) {
                Player player = cabinet(helper, GameType.SURVIVAL, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 5));
                // Captured before the break so the block entity can still be queried after it has
                // left the level.
                NostalgiaJukeboxBlockEntity removed = NostalgiaCabinetGameTests.entity(helper);
                // With drops enabled, breaking any one of the six cells must yield exactly one
                // cabinet item and the stored disc.
                helper.getLevel().destroyBlock(
                        helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, broken)), true);
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(
                        JapaneseArcades.MAIMAI_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3, 1);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3, 1);
                helper.assertFalse(removed.getSongPlayer().isPlaying(), "Removed maimai still plays");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiCreativeRemovalKeepsAdjacentPairPlayingInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < 6; broken++) {
                Player player = cabinet(helper, GameType.CREATIVE, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 4));
                // Two steps clockwise is the first column past the two supports of the cabinet at
                // BASE, so the second cabinet stands directly beside the first.
                BlockPos neighbor = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), 2);
                floors(helper, neighbor, facing);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MAIMAI_ITEM.get()));
                helper.assertTrue(place(helper, player, neighbor, facing), "Adjacent maimai placement failed");
                assertSixCells(helper, neighbor, facing);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_CAT));
                helper.useBlock(section(neighbor, facing, 5), player);

                // The neighbor's inventory is read at its anchor position, where assertSixCells
                // requires the jukebox entity.
                NostalgiaJukeboxBlockEntity neighborEntity =
                        (NostalgiaJukeboxBlockEntity) helper.getBlockEntity(neighbor);
                // Any one of the first cabinet's six cells is removed in creative mode, while the
                // neighbor's cat disc keeps playing.
                creativeRemove(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, broken));

                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                assertSixCells(helper, neighbor, facing);
                helper.assertTrue(
                        neighborEntity.getTheItem().is(Items.MUSIC_DISC_CAT)
                                && neighborEntity.getSongPlayer().isPlaying(),
                        "Removing one double cabinet affected the adjacent cabinet's playback");
                // Creative removal must drop no cabinet item but still release disc 13. The
                // neighbor lies within 3 blocks of BASE, so a stray cat disc from it would be
                // counted here.
                helper.assertItemEntityCountIs(
                        JapaneseArcades.MAIMAI_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3, 0);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3, 1);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_CAT, NostalgiaCabinetGameTests.BASE, 3, 0);
                // Clears the neighbor so the next pass can rebuild both cabinets in the same
                // spots.
                creativeRemove(helper, player, neighbor);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiSavedDiscRestoresAndEjectsThroughSecondaryMarquee(GameTestHelper helper) {
        Direction facing = Direction.WEST;
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        ItemStack stack = new ItemStack(JapaneseArcades.MAIMAI_ITEM.get());
        // Block entity data carried on the item: the disc is saved under RecordItem with 40 ticks
        // of playback progress.
        CompoundTag data = new CompoundTag();
        data.put("RecordItem", new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
        data.putLong("ticks_since_song_started", 40);
        BlockItem.setBlockEntityData(stack, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), data);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        helper.assertTrue(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                "Saved-disc maimai placement failed");
        assertSixCells(helper, NostalgiaCabinetGameTests.BASE, facing);
        // HAS_RECORD on the anchor must reflect the disc loaded from the item data.
        helper.assertBlockProperty(
                NostalgiaCabinetGameTests.BASE, NostalgiaCabinetBlock.HAS_RECORD, true);
        // After 25 more ticks, progress should be near 40 + 25 = 65. The check below needs at
        // least 60, which leaves slack for ticks not counted around placement.
        helper.runAfterDelay(25, () -> {
            // Round-trips the live entity through its full saved tag and loadStatic to test
            // persistence.
            CompoundTag tag = NostalgiaCabinetGameTests.entity(helper)
                    .saveWithFullMetadata(helper.getLevel().registryAccess());
            BlockEntity restored = BlockEntity.loadStatic(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                    helper.getBlockState(NostalgiaCabinetGameTests.BASE),
                    tag,
                    helper.getLevel().registryAccess());
            helper.assertTrue(restored instanceof NostalgiaJukeboxBlockEntity, "Saved maimai inventory did not load");
            NostalgiaJukeboxBlockEntity loaded = (NostalgiaJukeboxBlockEntity) restored;
            helper.assertTrue(
                    loaded.getTheItem().is(Items.MUSIC_DISC_13)
                            && loaded.getSongPlayer().getTicksSinceSongStarted() >= 60,
                    "maimai lost its saved disc or playback progress");
            // Puts the loaded copy in place of the live block entity, so the ejection below acts
            // on that copy and is asserted against it.
            helper.getLevel().setBlockEntity(loaded);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Index 5 is the last Part on the second Side, far from the anchor that holds the
            // inventory.
            helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 5), player);
            helper.assertTrue(loaded.isEmpty() && !loaded.getSongPlayer().isPlaying(),
                    "The saved disc did not eject through the secondary marquee");
            helper.assertItemEntityCountIs(
                    Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3, 1);

            // Breaking index 3 with drops yields the cabinet item. The disc count stays at one
            // because the ejected disc was not cleared and the cabinet is now empty.
            helper.getLevel().destroyBlock(helper.absolutePos(
                    section(NostalgiaCabinetGameTests.BASE, facing, 3)), true);
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            helper.assertItemEntityCountIs(
                    JapaneseArcades.MAIMAI_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3, 1);
            helper.assertItemEntityCountIs(
                    Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3, 1);
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiBlockedColumnsAndMissingSecondSupportLeaveNoFragments(GameTestHelper helper) {
        // A single player is reused for every facing because no attempt here is meant to succeed.
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Starts at 1, leaving index 0 free, and blocks each other cell in turn with stone.
            for (int blocked = 1; blocked < 6; blocked++) {
                floors(helper, NostalgiaCabinetGameTests.BASE, facing);
                BlockPos obstacle = section(NostalgiaCabinetGameTests.BASE, facing, blocked);
                helper.setBlock(obstacle, Blocks.STONE);
                // A stack of two makes any consumption show up as a count below two.
                player.setItemInHand(
                        InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MAIMAI_ITEM.get(), 2));
                helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                        "maimai placed through an occupied cell");
                helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Failed placement consumed maimai");
                // A failed placement must leave no partial cabinet: only the stone stays, and
                // every other cell is air.
                for (int i = 0; i < 6; i++) {
                    helper.assertBlockPresent(
                            i == blocked ? Blocks.STONE : Blocks.AIR,
                            section(NostalgiaCabinetGameTests.BASE, facing, i));
                }
                helper.setBlock(obstacle, Blocks.AIR);
            }
            // Restores both supports, then removes the clockwise one so only the anchor's support
            // remains.
            floors(helper, NostalgiaCabinetGameTests.BASE, facing);
            helper.setBlock(NostalgiaCabinetGameTests.BASE.relative(facing.getClockWise()).below(), Blocks.AIR);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MAIMAI_ITEM.get(), 2));
            helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                    "maimai placed without its second support");
            helper.assertTrue(player.getMainHandItem().getCount() == 2,
                    "Unsupported placement consumed maimai");
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiLosingEitherSupportRemovesThePairOnceInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Support 0 is the block under BASE and support 1 the block one step clockwise of it,
            // matching the positions set by floors.
            for (int support = 0; support < 2; support++) {
                Player player = cabinet(helper, GameType.SURVIVAL, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 5));
                // The stone is removed without drops, so only the cabinet's own drops are counted:
                // one item and one disc, not one per cell.
                helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), support).below()), false);
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(
                        JapaneseArcades.MAIMAI_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3, 1);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3, 1);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }
}
