/*
 * GameTests that place the two-wide, three-deep dance cabinet in each horizontal facing and check
 * its twelve cells, disc handling, drops, placement rejection and support loss. Each test builds a
 * stone floor under the footprint with floors, places the item through place with a synthetic
 * click, and checks the resulting cells with assertTwelveCells or assertGone. The single jukebox
 * block entity lives only in section 0 at NostalgiaCabinetGameTests.BASE, so every disc
 * interaction on any cell is observed through that one entity. Tests reuse the same BASE location
 * across loop iterations, so each iteration must remove the cabinet and its dropped items before
 * the next placement.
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** NeoForge tests for placement, all columns, rails, drops, and falling supports. */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class DdrCabinetGameTests {

    /**
     * Maps a flat index 0 to 11 onto a cell: the index divided by 6 picks the Side and the
     * remainder picks the Section, so index 8 gives Side 1 with Section 2, and indexes 0 to 5
     * cover the first side.
     */
    private static BlockPos section(BlockPos anchor, Direction facing, int section) {
        return DdrCabinetBlock.sectionPosition(anchor, facing, DdrCabinetBlock.Side.values()[section / 6],
                DdrCabinetBlock.Section.values()[section % 6]);
    }

    /**
     * Lays stone one block below the 2 by 3 footprint: side offsets 0 and 1 step clockwise from
     * the anchor, depths 0 to 2 step along facing. Re-laying the whole floor each time also
     * restores any support removed earlier.
     */
    private static void floors(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int side = 0; side < 2; side++) {
            for (int depth = 0; depth < 3; depth++) {
                helper.setBlock(anchor.relative(facing.getClockWise(), side).relative(facing, depth).below(), Blocks.STONE);
            }
        }
    }

    /**
     * The player is turned to look opposite to facing before placing, and the click hits the top
     * face of the floor block under the anchor at its upper surface, as a real click on the ground
     * would. Returns true only if the item's place call reports an action that consumes.
     */
    private static boolean place(GameTestHelper helper, Player player, BlockPos anchor, Direction facing) {
        player.setYRot(facing.getOpposite().toYRot());
        BlockPos floor = helper.absolutePos(anchor.below());
        var result = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0D, 0.5D, 0.0D), Direction.UP, floor, false);
        var context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), result);
        return ((BlockItem) player.getMainHandItem().getItem()).place(context).consumesAction();
    }

    /**
     * Creates a player through the shared helper, lays the floor, places one cabinet at BASE and
     * fails the test unless all twelve cells appear. The returned player is reused by callers for
     * disc insertion and removal.
     */
    private static Player cabinet(GameTestHelper helper, GameType mode, Direction facing) {
        Player player = NostalgiaCabinetGameTests.player(helper, mode);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.DDR_SUPERNOVA_ITEM.get()));
        helper.assertTrue(place(helper, player, NostalgiaCabinetGameTests.BASE, facing), "ddr placement failed facing " + facing);
        assertTwelveCells(helper, NostalgiaCabinetGameTests.BASE, facing);
        return player;
    }

    /**
     * Every cell must carry the same facing, the PART matching its Section's height field, and its
     * own Side and Section values. A jukebox block entity is allowed only at index 0; any entity
     * on another cell fails the test.
     */
    private static void assertTwelveCells(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int section = 0; section < 12; section++) {
            BlockPos position = section(anchor, facing, section);
            helper.assertBlockPresent(JapaneseArcades.DDR_SUPERNOVA.get(), position);
            helper.assertBlockProperty(position, NostalgiaCabinetBlock.FACING, facing);
            helper.assertBlockProperty(position, NostalgiaCabinetBlock.PART,
                    NostalgiaCabinetBlock.Part.values()[DdrCabinetBlock.Section.values()[section % 6].height]);
            helper.assertBlockProperty(position, DdrCabinetBlock.SIDE, DdrCabinetBlock.Side.values()[section / 6]);
            helper.assertBlockProperty(position, DdrCabinetBlock.SECTION, DdrCabinetBlock.Section.values()[section % 6]);
            BlockEntity entity = helper.getLevel().getBlockEntity(helper.absolutePos(position));
            helper.assertTrue(section == 0 ? entity instanceof NostalgiaJukeboxBlockEntity : entity == null,
                    "Only the primary base may have a jukebox inventory");
        }
        // Per lane, three spaces above and in front of the anchor must stay air; these checks
        // confirm placement left the cells that belong to the open area unfilled.
        for (int side = 0; side < 2; side++) {
            BlockPos lane = anchor.relative(facing.getClockWise(), side);
            helper.assertBlockPresent(Blocks.AIR, lane.relative(facing).above());
            helper.assertBlockPresent(Blocks.AIR, lane.relative(facing).above(2));
            helper.assertBlockPresent(Blocks.AIR, lane.relative(facing, 2).above(2));
        }
    }

    /**
     * Passes only when all twelve cells are air, which catches fragments left by partial placement
     * or partial removal.
     */
    private static void assertGone(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int section = 0; section < 12; section++) {
            helper.assertBlockPresent(Blocks.AIR, section(anchor, facing, section));
        }
    }

    /**
     * Discards every item entity within 3 blocks of BASE so that the exact drop counts asserted in
     * the next loop iteration start from zero.
     */
    private static void clearDrops(GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0).forEach(ItemEntity::discard);
    }

    /**
     * Mimics a player break by running playerWillDestroy before destroyBlock; the destroyBlock
     * call passes false, so any drops seen afterward come from the block's own removal logic.
     */
    private static void creativeRemove(GameTestHelper helper, Player player, BlockPos position) {
        BlockPos absolute = helper.absolutePos(position);
        BlockState state = helper.getLevel().getBlockState(absolute);
        state.getBlock().playerWillDestroy(helper.getLevel(), absolute, state, player);
        helper.getLevel().destroyBlock(absolute, false, player);
    }

    @GameTest(template = "nostalgia_test")
    public static void ddrAllTwelveSectionsShareOnePlayerAndEjectInEveryFacing(GameTestHelper helper) {
        // Each facing places a fresh cabinet and removes it at the end of the iteration, since all
        // facings share the BASE location.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player player = cabinet(helper, GameType.SURVIVAL, facing);
            // A stick used on section 4 must not enter the shared inventory, so secondary cells
            // reject items that are not discs.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 4), player);
            helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty(), "A secondary section accepted a non-disc item");
            // For every cell, a disc is inserted there and ejected from the cell at index (section
            // + 6) % 12, which is the same Section on the other Side; for example 2 pairs with 8
            // and 7 pairs with 1.
            for (int section = 0; section < 12; section++) {
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, section));
                // After insertion the held stack must hold exactly one item, which shows a single
                // disc was taken from the hand.
                helper.assertTrue(player.getMainHandItem().getCount() == 1, "A section did not consume exactly one disc");
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, (section + 6) % 12), player);
                helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty()
                        && !NostalgiaCabinetGameTests.entity(helper).getSongPlayer().isPlaying(),
                        "Ejection through the opposite column did not clear playback");
                // The disc dropped by the ejection must be the only item entity nearby; the
                // previous disc was discarded at the end of the prior pass so this count stays
                // exact.
                List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0);
                helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                        "A section failed to eject exactly one disc");
                ItemEntity disc = drops.getFirst();
                // Collision shapes are returned in block-local coordinates, so each box is moved
                // by the cell's world position before testing it against the disc's bounding box.
                // The check runs over all twelve cells, not only the one used.
                for (int collision = 0; collision < 12; collision++) {
                    BlockPos position = helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, collision));
                    for (AABB aabb : helper.getLevel().getBlockState(position).getCollisionShape(helper.getLevel(), position).toAabbs()) {
                        helper.assertFalse(aabb.move(position.getX(), position.getY(), position.getZ()).intersects(disc.getBoundingBox()),
                                "A newly ejected disc intersects ddr facing " + facing);
                    }
                }
                // Besides the cabinet, no other world collision may overlap the ejected disc, so
                // it cannot be stuck inside surrounding blocks.
                helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                        "World collision obstructs the ejected disc");
                disc.discard();
            }
            // Breaking the anchor without drops must remove the whole structure, which lets the
            // next facing place at the same spot.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            clearDrops(helper);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void ddrBreakingAnyCellDropsOneCabinetAndDiscInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Every facing is tested with every cell as the broken one, and each pass builds a new
            // cabinet with a disc inserted through the last cell, index 11.
            for (int target = 0; target < 12; target++) {
                Player player = cabinet(helper, GameType.SURVIVAL, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 11));
                // The entity reference is taken before the break because the block entity leaves
                // the level once any cell is destroyed, and the assertion below checks playback on
                // this removed instance.
                NostalgiaJukeboxBlockEntity removed = NostalgiaCabinetGameTests.entity(helper);
                helper.getLevel().destroyBlock(helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, target)), true);
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                // Exactly one cabinet item and one disc must drop whichever cell is broken, so
                // breaking one cell must not trigger separate drops from the other eleven.
                helper.assertItemEntityCountIs(JapaneseArcades.DDR_SUPERNOVA_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3.0, 1);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
                helper.assertFalse(removed.getSongPlayer().isPlaying(), "Removed ddr still plays");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void ddrCreativeRemovalKeepsAdjacentPairPlayingInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int target = 0; target < 12; target++) {
                // Creative mode is used so the removal below exercises the creative path, where
                // the cabinet item itself is expected not to drop.
                Player player = cabinet(helper, GameType.CREATIVE, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 4));
                // The second cabinet's anchor is 2 blocks clockwise from BASE, just past the
                // two-wide footprint, so the two structures touch without sharing cells.
                BlockPos neighbor = NostalgiaCabinetGameTests.BASE.relative(facing.getClockWise(), 2);
                floors(helper, neighbor, facing);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.DDR_SUPERNOVA_ITEM.get()));
                helper.assertTrue(place(helper, player, neighbor, facing), "Adjacent ddr placement failed");
                assertTwelveCells(helper, neighbor, facing);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_CAT));
                helper.useBlock(section(neighbor, facing, 11), player);
                // The neighbor's jukebox lives at its own anchor, section 0, and is read there
                // after inserting the cat disc through its cell 11.
                NostalgiaJukeboxBlockEntity neighborEntity = (NostalgiaJukeboxBlockEntity) helper.getBlockEntity(neighbor);
                creativeRemove(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, target));
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                assertTwelveCells(helper, neighbor, facing);
                // After removing any cell of the first cabinet, the neighbor must still hold its
                // cat disc and keep playing, which shows removal only clears cells belonging to
                // the broken structure.
                helper.assertTrue(neighborEntity.getTheItem().is(Items.MUSIC_DISC_CAT) && neighborEntity.getSongPlayer().isPlaying(),
                        "Removing one double cabinet affected the adjacent cabinet's playback");
                // In creative, no cabinet item drops, the first cabinet's disc still drops once,
                // and the neighbor's cat disc stays inside it.
                helper.assertItemEntityCountIs(JapaneseArcades.DDR_SUPERNOVA_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3.0, 0);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_CAT, NostalgiaCabinetGameTests.BASE, 3.0, 0);
                // Removing the neighbor at its anchor clears the area before the next target is
                // tried with a fresh pair.
                creativeRemove(helper, player, neighbor);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void ddrSavedDiscRestoresAndEjectsThroughSecondaryRail(GameTestHelper helper) {
        Direction facing = Direction.WEST;
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        ItemStack stack = new ItemStack(JapaneseArcades.DDR_SUPERNOVA_ITEM.get());
        // The held stack carries block-entity data holding a disc and a playback position of 40
        // ticks, so placement must restore both into the new jukebox.
        CompoundTag data = new CompoundTag();
        data.put("RecordItem", new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
        data.putLong("ticks_since_song_started", 40L);
        BlockItem.setBlockEntityData(stack, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), data);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        helper.assertTrue(place(helper, player, NostalgiaCabinetGameTests.BASE, facing), "Saved-disc ddr placement failed");
        assertTwelveCells(helper, NostalgiaCabinetGameTests.BASE, facing);
        // HAS_RECORD on the anchor must already be true right after placement, before any tick has
        // run.
        helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE, NostalgiaCabinetBlock.HAS_RECORD, true);

        // Waiting 25 ticks lets playback advance: 40 saved ticks plus 25 elapsed gives about 65,
        // and the check below requires at least 60.
        helper.runAfterDelay(25L, () -> {
            // The live entity is saved with full metadata and read back through loadStatic, which
            // tests a save and load cycle without reloading the level.
            CompoundTag tag = NostalgiaCabinetGameTests.entity(helper).saveWithFullMetadata(helper.getLevel().registryAccess());
            BlockEntity loadedEntity = BlockEntity.loadStatic(helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                    helper.getBlockState(NostalgiaCabinetGameTests.BASE), tag, helper.getLevel().registryAccess());
            helper.assertTrue(loadedEntity instanceof NostalgiaJukeboxBlockEntity, "Saved ddr inventory did not load");
            NostalgiaJukeboxBlockEntity entity = (NostalgiaJukeboxBlockEntity) loadedEntity;
            helper.assertTrue(entity.getTheItem().is(Items.MUSIC_DISC_13) && entity.getSongPlayer().getTicksSinceSongStarted() >= 60L,
                    "ddr lost its saved disc or playback progress");
            // Installing the reloaded entity in the level makes the ejection below act on the
            // loaded copy instead of the original.
            helper.getLevel().setBlockEntity(entity);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Using cell 11 with an empty hand ejects through the second side, and the reloaded
            // entity must end empty and silent.
            helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 11), player);
            helper.assertTrue(entity.isEmpty() && !entity.getSongPlayer().isPlaying(), "The saved disc did not eject through the secondary rail");
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
            // Breaking cell 3 afterward drops the cabinet once, and the disc count stays 1 because
            // the jukebox is already empty.
            helper.getLevel().destroyBlock(helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, 3)), true);
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            helper.assertItemEntityCountIs(JapaneseArcades.DDR_SUPERNOVA_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3.0, 1);
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void ddrBlockedColumnsAndMissingPlatformSupportsLeaveNoFragments(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Index 0 is skipped because the anchor is the clicked placement spot; each of the
            // other eleven cells is blocked with stone in turn.
            for (int occupied = 1; occupied < 12; occupied++) {
                floors(helper, NostalgiaCabinetGameTests.BASE, facing);
                BlockPos blocker = section(NostalgiaCabinetGameTests.BASE, facing, occupied);
                helper.setBlock(blocker, Blocks.STONE);
                // A stack of 2 is held so that a failed placement that still consumed an item
                // would show up as a count of 1.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.DDR_SUPERNOVA_ITEM.get(), 2));
                helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing), "ddr placed through an occupied cell");
                helper.assertTrue(player.getMainHandItem().getCount() == 2, "Failed placement consumed ddr");
                // Only the stone blocker may remain; every other cell must be air, so a rejected
                // placement leaves no partial structure.
                for (int section = 0; section < 12; section++) {
                    helper.assertBlockPresent(section == occupied ? Blocks.STONE : Blocks.AIR,
                            section(NostalgiaCabinetGameTests.BASE, facing, section));
                }
                helper.setBlock(blocker, Blocks.AIR);
            }
            // Each of the six floor blocks is removed in turn: the index mod 3 is the depth along
            // facing and the index divided by 3 is the side, so 4 means depth 1 on side 1.
            for (int removedSupport = 0; removedSupport < 6; removedSupport++) {
                // Re-laying the floor first restores the support removed in the previous pass, so
                // exactly one support is missing each time.
                floors(helper, NostalgiaCabinetGameTests.BASE, facing);
                BlockPos support = NostalgiaCabinetGameTests.BASE
                        .relative(facing, removedSupport % 3)
                        .relative(facing.getClockWise(), removedSupport / 3)
                        .below();
                helper.setBlock(support, Blocks.AIR);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.DDR_SUPERNOVA_ITEM.get(), 2));
                helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                        "DDR placed without one of its six supports");
                helper.assertTrue(player.getMainHandItem().getCount() == 2, "Unsupported placement consumed DDR");
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void ddrLosingAnySupportRemovesThePairOnceInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int removedSupport = 0; removedSupport < 6; removedSupport++) {
                // Each pass places a fresh cabinet, which also re-lays all six supports, then
                // inserts a disc through cell 11.
                Player player = cabinet(helper, GameType.SURVIVAL, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 11));
                BlockPos support = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), removedSupport / 3)
                        .relative(facing, removedSupport % 3)
                        .below();
                // The support is destroyed without drops so that the only item entities counted
                // below come from the cabinet itself.
                helper.getLevel().destroyBlock(helper.absolutePos(support), false);
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                // Losing any one support must remove all twelve cells and drop exactly one cabinet
                // and one disc, not one set per affected cell.
                helper.assertItemEntityCountIs(JapaneseArcades.DDR_SUPERNOVA_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3.0, 1);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /**
     * Converts model coordinates in sixteenths of a block, relative to the BASE cell, into a world
     * position rotated for facing. X runs clockwise from the cell's left edge, y up from the
     * cell's bottom, and z runs against facing, so z of 0 lies on the face toward facing. For
     * example, x 7.1, y 22, z minus 20 lands about 0.06 blocks counterclockwise of center, 1.375
     * above the cell bottom and 1.75 along facing.
     */
    private static net.minecraft.world.phys.Vec3 modelPoint(GameTestHelper helper, Direction facing, double x, double y, double z) {
        Direction clockwise = facing.getClockWise();
        return net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(NostalgiaCabinetGameTests.BASE))
                .add(clockwise.getStepX() * (x / 16.0D - 0.5D) + facing.getStepX() * (0.5D - z / 16.0D),
                        y / 16.0D - 0.5D,
                        clockwise.getStepZ() * (x / 16.0D - 0.5D) + facing.getStepZ() * (0.5D - z / 16.0D));
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 120)
    public static void ddrStageSupportsStandingAndWalkOnInEveryFacing(GameTestHelper helper) {
        int offset = 0;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Each facing starts 25 ticks after the previous one, at 0, 25, 50 and 75. Each run
            // removes its cabinet 18 ticks after starting, so BASE is clear before the next
            // placement, and the last run ends at tick 93.
            long startTick = offset++ * 25L;
            helper.runAtTickTime(startTick, () -> {
                Player player = cabinet(helper, GameType.SURVIVAL, facing);
                // The two stands start above the stage, one over each lane near the first and
                // second block across, so both sides of the stage are tested.
                ArmorStand left = helper.spawn(EntityType.ARMOR_STAND,
                        helper.relativeVec(modelPoint(helper, facing, 4.0D + 3.1D, 22.0D, -20.0D)));
                ArmorStand right = helper.spawn(EntityType.ARMOR_STAND,
                        helper.relativeVec(modelPoint(helper, facing, 25.0D - 0.1D, 22.0D, -20.0D)));
                left.setNoGravity(false);
                right.setNoGravity(false);
                helper.runAfterDelay(18L, () -> {
                    // The stage top is expected 0.15 blocks above the bottom of the BASE cell, and
                    // each stand must rest there within 0.001 after falling for 18 ticks.
                    double surface = helper.absolutePos(NostalgiaCabinetGameTests.BASE).getY() + 0.15D;
                    for (ArmorStand stand : List.of(left, right)) {
                        helper.assertTrue(stand.onGround() && Math.abs(stand.getY() - surface) < 0.001D,
                                "A player-sized entity did not settle onto the stage facing " + facing);
                        helper.assertTrue(helper.getLevel().noCollision(stand, stand.getBoundingBox()),
                                "The stage or rails intrude into the standing space");
                    }
                    left.discard();
                    right.discard();

                    Direction clockwise = facing.getClockWise();
                    // Stone is added under the cell one block along facing and one block
                    // counterclockwise, giving the player solid ground beside the stage.
                    helper.setBlock(NostalgiaCabinetGameTests.BASE.relative(facing).relative(clockwise, -1).below(), Blocks.STONE);
                    // Model point x minus 8, y 0, z minus 8 is one block counterclockwise and one
                    // block along facing from the BASE center, at floor level, directly above the
                    // stone just placed.
                    player.setPos(modelPoint(helper, facing, -8.0D, 0.0D, -8.0D));
                    player.setOnGround(true);
                    // A 1.1 block sideways move crosses onto the stage; ending at the stage height
                    // shows the low edge is climbed by normal step-up without a jump.
                    player.move(MoverType.SELF, new net.minecraft.world.phys.Vec3(clockwise.getStepX() * 1.1D, 0.0D, clockwise.getStepZ() * 1.1D));
                    helper.assertTrue(Math.abs(player.getY() - surface) < 0.001D,
                            "Player cannot step onto the low stage without jumping facing " + facing);

                    var before = player.position();
                    // Moving 0.75 along facing must cover nearly the full distance, which fails if
                    // a full-height collision box sits over the dance area.
                    player.move(MoverType.SELF, new net.minecraft.world.phys.Vec3(facing.getStepX() * 0.75D, 0.0D, facing.getStepZ() * 0.75D));
                    helper.assertTrue(player.position().distanceTo(before) > 0.74D,
                            "A full-height collision box blocks the open dance area");
                    helper.assertTrue(helper.getLevel().noCollision(player, player.getBoundingBox()),
                            "Player is obstructed inside the dance area");

                    before = player.position();
                    // A further 1.1 block move must be cut short below 0.9 blocks, which shows the
                    // handrail has a solid collision box.
                    player.move(MoverType.SELF, new net.minecraft.world.phys.Vec3(facing.getStepX() * 1.1D, 0.0D, facing.getStepZ() * 1.1D));
                    helper.assertTrue(player.position().distanceTo(before) < 0.9D,
                            "Player passed through the physical handrail");
                    helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
                    assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                    clearDrops(helper);
                });
            });
        }
        // Success is declared at tick 98, after the last facing finishes at 93 and within the
        // 120-tick timeout.
        helper.runAtTickTime(98L, helper::succeed);
    }
}
