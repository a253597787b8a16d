/*
 * Game tests that place a two-column, four-section cabinet on a stone floor and check its eight
 * cells, its one shared disc inventory, its shapes, and how it reacts to breaking, lost supports,
 * obstructions, the world border and the build ceiling. The private helpers build the fixture:
 * floors lays the four supports, place simulates a click on the block below the anchor, and
 * cabinet combines them with assertCells. The helper section maps an ordinal from 0 to 7 onto a
 * cell. Most looping tests rebuild at NostalgiaCabinetGameTests.BASE each round, so every round
 * must leave that spot empty and clear its drops, because later asserts count item entities near
 * it. Two tests schedule work on later ticks and call succeed only after their last scheduled
 * check.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** End-to-end behavioral contracts for the 2x4 IIDX family, shared inventory, support, and placement. */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class BeatmaniaIidxCabinetGameTests {
    /**
     * Maps an ordinal from 0 to 7 onto a cell. ordinal / 4 picks the Side and ordinal % 4 picks
     * the Section, so ordinals 0–3 walk one side and 4–7 the other. For example, 6 gives Side
     * index 1 and Section index 2, and 7 gives that side's Section-3 cell, which assertCells
     * checks as a platform cell.
     */
    private static BlockPos section(
            final BlockPos anchor, final Direction facing, final int ordinal) {
        return BeatmaniaIidxCabinetBlock.sectionPosition(
                anchor,
                facing,
                BeatmaniaIidxCabinetBlock.Side.values()[ordinal / 4],
                BeatmaniaIidxCabinetBlock.Section.values()[ordinal % 4]);
    }

    /**
     * Puts stone under the 2×2 base. The side step is 0–1 toward facing's clockwise neighbour, the
     * depth step is 0–1 along facing, and each block sits one level below the anchor. The tests
     * index these four supports as support / 2 for side and support % 2 for depth, which matches
     * this loop order.
     */
    private static void floors(
            final GameTestHelper helper, final BlockPos anchor, final Direction facing) {
        for (int side = 0; side < 2; ++side) {
            for (int depth = 0; depth < 2; ++depth) {
                helper.setBlock(anchor
                        .relative(facing.getClockWise(), side)
                        .relative(facing, depth)
                        .below(), Blocks.STONE);
            }
        }
    }

    /**
     * Simulates using the held item on the block below the anchor, so the placement lands at the
     * anchor itself. It returns whether BlockItem.place consumed the action, so a rejected
     * placement yields false. The main-hand stack must hold a BlockItem or the cast throws.
     */
    private static boolean place(
            final GameTestHelper helper,
            final Player player,
            final BlockPos anchor,
            final Direction facing) {
        // Yaw is turned toward facing's opposite. assertCells later requires FACING to equal
        // facing, so this rotation is what selects the direction under test.
        player.setYRot(facing.getOpposite().toYRot());
        final BlockPos floor = helper.absolutePos(anchor.below());
        // The hit point is the floor block's centre raised by 0.5, which is the middle of its
        // upper face, hit on face UP. Absolute positions are used because the context works in
        // world coordinates while anchor is relative to the test.
        final BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0),
                Direction.UP, floor, false);

        return ((BlockItem) player.getMainHandItem().getItem()).place(
                new BlockPlaceContext(
                        player, InteractionHand.MAIN_HAND,
                        player.getMainHandItem(), hit))
                .consumesAction();
    }

    /**
     * Builds a full cabinet at BASE for one facing, using a fresh player who holds two cabinet
     * items, and checks every cell before returning that player. The stack of two tells the game
     * modes apart: survival must go from 2 to 1, and creative must stay at 2.
     */
    private static Player cabinet(
            final GameTestHelper helper,
            final GameType mode,
            final Direction facing) {
        final Player operator = NostalgiaCabinetGameTests.player(helper, mode);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        operator.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(JapaneseArcades.BEATMANIA_IIDX_LIGHTNING_ITEM
                        .get(), 2));

        helper.assertTrue(
                place(helper, operator,
                        NostalgiaCabinetGameTests.BASE, facing),
                "IIDX placement failed facing " + facing);
        helper.assertTrue(
                operator.getMainHandItem().getCount() == (mode.isCreative()
                        ? 2 : 1),
                "Wrong placement item count");
        assertCells(helper, NostalgiaCabinetGameTests.BASE, facing);
        return operator;
    }

    /**
     * Checks every cell of a placed cabinet. The block, FACING, SIDE and SECTION must follow the
     * same ordinal split as section. PART is the Part whose index is the Section's height field,
     * not the section index itself. Only ordinal 0 may hold a block entity, a
     * NostalgiaJukeboxBlockEntity, and a block entity on any other cell fails. Finally, the two
     * platform cells (ordinals 3 and 7) need air one and two blocks above them.
     */
    private static void assertCells(
            final GameTestHelper helper,
            final BlockPos anchor,
            final Direction facing) {
        for (int i = 0; i < 8; ++i) {
            final BlockPos pos = section(anchor, facing, i);
            helper.assertBlockPresent(
                    JapaneseArcades.BEATMANIA_IIDX_LIGHTNING.get(), pos);
            helper.assertBlockProperty(
                    pos, NostalgiaCabinetBlock.FACING, facing);
            helper.assertBlockProperty(
                    pos, NostalgiaCabinetBlock.PART,
                    NostalgiaCabinetBlock.Part
                            .values()[BeatmaniaIidxCabinetBlock
                                    .Section.values()[i % 4].height]);
            helper.assertBlockProperty(
                    pos, BeatmaniaIidxCabinetBlock.SIDE,
                    BeatmaniaIidxCabinetBlock.Side.values()[i / 4]);
            helper.assertBlockProperty(
                    pos, BeatmaniaIidxCabinetBlock.SECTION,
                    BeatmaniaIidxCabinetBlock.Section.values()[i % 4]);
            final BlockEntity blockEntity = helper.getLevel()
                    .getBlockEntity(helper.absolutePos(pos));
            helper.assertTrue(
                    i == 0
                            ? blockEntity instanceof NostalgiaJukeboxBlockEntity
                            : blockEntity == null,
                    "Only the primary IIDX cabinet base may own a disc " +
                            "inventory");
        }

        for (int side = 0; side < 2; ++side) {
            final BlockPos platform =
                    section(anchor, facing, side * 4 + 3);
            helper.assertBlockPresent(Blocks.AIR, platform.above());
            helper.assertBlockPresent(Blocks.AIR, platform.above(2));
        }
    }

    /**
     * Requires all eight cells to be air. Tests call it after removing a single cell or support,
     * to show that the removal spread to the whole machine.
     */
    private static void assertGone(
            final GameTestHelper helper,
            final BlockPos anchor,
            final Direction facing) {
        for (int i = 0; i < 8; ++i) {
            helper.assertBlockPresent(
                    Blocks.AIR, section(anchor, facing, i));
        }
    }

    /**
     * Discards every item entity within 5 blocks of BASE, so the next round's drop counts start
     * from zero.
     */
    private static void clearDrops(final GameTestHelper helper) {
        helper.getEntities(
                        EntityType.ITEM,
                        NostalgiaCabinetGameTests.BASE, 5.0D)
                .forEach(ItemEntity::discard);
    }

    /**
     * Mirrors a creative-mode break. playerWillDestroy runs first, while every cell still stands.
     * destroyBlock then removes the cell with drops off and the player recorded as the breaker.
     */
    private static void creativeRemove(
            final GameTestHelper helper,
            final Player player,
            final BlockPos relative) {
        final BlockPos pos = helper.absolutePos(relative);
        final BlockState state = helper.getLevel().getBlockState(pos);
        state.getBlock().playerWillDestroy(
                helper.getLevel(), pos, state, player);
        helper.getLevel().destroyBlock(pos, false, player);
    }

    /** Any surface cell addresses the one shared disc player. */
    @GameTest(template = "nostalgia_test")
    public static void iidxAllEightSectionsUseOneDiscInventoryInEveryFacing(
            final GameTestHelper helper) {
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            final Player operator =
                    cabinet(helper, GameType.SURVIVAL, facing);
            final BlockPos anchor =
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE);
            // The block two above the anchor is probed with its outline shape. That shape must
            // leave the recess open and still present the backing behind it.
            final BlockPos top = anchor.above(2);
            final VoxelShape topShape = helper.getLevel()
                    .getBlockState(top)
                    .getShape(helper.getLevel(), top);
            // A ray at a fixed local height and lateral offset runs from local depth -8 to 14.81.
            // It must hit nothing in this block's shape, so no part of the shape sits in front of
            // the backing.
            helper.assertTrue(
                    topShape.clip(
                            BeatmaniaIidxCabinetBlock.localToWorld(
                                    anchor,
                                    facing, 15.0D, 40.5D, -8.0D),
                            BeatmaniaIidxCabinetBlock.localToWorld(
                                    anchor,
                                    facing, 15.0D, 40.5D, 14.81D),
                            top) == null,
                    "An invisible wall fills the recess in front of the " +
                            "IIDX upper backing");
            // The same ray is extended to depth 16.
            final BlockHitResult backingHit = topShape.clip(
                    BeatmaniaIidxCabinetBlock.localToWorld(
                            anchor,
                            facing, 15.0D, 40.5D, -8.0D),
                    BeatmaniaIidxCabinetBlock.localToWorld(
                            anchor,
                            facing, 15.0D, 40.5D, 16.0D),
                    top);
            // The extended ray must hit within 1e-5 of depth 14.82, so the backing face sits just
            // past where the first ray stopped.
            helper.assertTrue(
                    backingHit != null && backingHit.getLocation()
                            .distanceTo(
                                    BeatmaniaIidxCabinetBlock.localToWorld(
                                            anchor,
                                            facing, 15.0D, 40.5D,
                                            14.82D)) < 1.0E-5D,
                    "The upper ray must meet the physical backing at the " +
                            "rear of the recess");

            // Each cell in turn receives the disc. Then the cell (i + 4) % 8, the same Section on
            // the other Side, is used with an empty hand (for example 1 → 5, 6 → 2). The shared
            // inventory must eject no matter which cell is used.
            for (int i = 0; i < 8; ++i) {
                NostalgiaCabinetGameTests.insert(
                        helper, operator,
                        section(
                                NostalgiaCabinetGameTests.BASE, facing, i));
                // After inserting, the held count must be 1. Emptying the hand makes the next use
                // an eject rather than another insert.
                helper.assertTrue(
                        operator.getMainHandItem().getCount() == 1,
                        "A section did not consume exactly one disc");
                operator.setItemInHand(InteractionHand.MAIN_HAND,
                                       ItemStack.EMPTY);

                helper.useBlock(
                        section(NostalgiaCabinetGameTests.BASE, facing,
                                (i + 4) % 8),
                        operator);
                helper.assertTrue(
                        NostalgiaCabinetGameTests.entity(helper).isEmpty() &&
                                !NostalgiaCabinetGameTests.entity(helper)
                                        .getSongPlayer().isPlaying(),
                        "Opposite-column interaction did not eject the " +
                                "shared disc");
                // Exactly one disc-13 item may lie within 4 blocks. The disc from each round is
                // discarded at the loop's end, which keeps this count at one.
                final List<ItemEntity> drops = helper.getEntities(
                        EntityType.ITEM,
                        NostalgiaCabinetGameTests.BASE, 4.0D);
                helper.assertTrue(
                        drops.size() == 1 && drops.getFirst().getItem()
                                .is(Items.MUSIC_DISC_13),
                        "A section ejected the wrong number of discs");
                final ItemEntity disc = drops.getFirst();
                // The dropped disc must clear every cell's collision shape. Those shapes are local
                // to the block, so each box is shifted by its cell position before it is compared
                // with the disc's world bounding box.
                for (int cell = 0; cell < 8; ++cell) {
                    final BlockPos pos = helper.absolutePos(
                            section(
                                    NostalgiaCabinetGameTests.BASE,
                                    facing, cell));
                    for (final AABB box : helper.getLevel()
                            .getBlockState(pos)
                            .getCollisionShape(helper.getLevel(), pos)
                            .toAabbs()) {
                        helper.assertFalse(
                                box.move(pos.getX(), pos.getY(), pos.getZ())
                                        .intersects(disc.getBoundingBox()),
                                "IIDX ejected its disc into the cabinet or " +
                                        "platform");
                    }
                }
                // noCollision then checks the disc against the whole level, not just the eight
                // cells.
                helper.assertTrue(
                        helper.getLevel().noCollision(
                                disc, disc.getBoundingBox()),
                        "Ejected disc is obstructed");
                disc.discard();
            }
            // Breaking the anchor cell without drops must clear all eight cells before the next
            // facing rebuilds at the same spot.
            helper.getLevel().destroyBlock(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                    false);
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            clearDrops(helper);
        }
        helper.succeed();
    }

    /** One shared inventory drops one disc and one IIDX from any cell. */
    @GameTest(template = "nostalgia_test")
    public static void iidxBreakingAnySectionDropsOneCabinetAndDisc(
            final GameTestHelper helper) {
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            // Every facing is crossed with every broken cell, giving 32 rounds, each on a fresh
            // cabinet.
            for (int broken = 0; broken < 8; ++broken) {
                final Player operator =
                        cabinet(helper, GameType.SURVIVAL, facing);
                // The disc goes in through ordinal 7, the second side's platform cell. It must
                // still land in the one inventory read by NostalgiaCabinetGameTests.entity.
                NostalgiaCabinetGameTests.insert(
                        helper, operator,
                        section(NostalgiaCabinetGameTests.BASE, facing, 7));
                // The reference is taken before breaking, so the removed entity's playback can
                // still be checked afterwards.
                final NostalgiaJukeboxBlockEntity inventory =
                        NostalgiaCabinetGameTests.entity(helper);

                // Breaking any single cell with drops on must remove the whole machine. Exactly
                // one cabinet item and one disc may drop within 4 blocks, whichever cell was hit.
                helper.getLevel().destroyBlock(
                        helper.absolutePos(
                                section(
                                        NostalgiaCabinetGameTests.BASE,
                                        facing, broken)),
                        true);
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(
                        JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get(),
                        NostalgiaCabinetGameTests.BASE, 4.0D, 1);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13,
                        NostalgiaCabinetGameTests.BASE, 4.0D, 1);
                helper.assertFalse(
                        inventory.getSongPlayer().isPlaying(),
                        "Removed IIDX still plays its disc");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /** Creative removal of one IIDX does not break an adjacent one. */
    @GameTest(template = "nostalgia_test")
    public static void iidxCreativeRemovalNeverDamagesAnAdjacentCabinet(
            final GameTestHelper helper) {
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < 8; ++broken) {
                // The player is in creative mode, so placing never uses up items, and the asserts
                // below expect no cabinet item to drop.
                final Player operator =
                        cabinet(helper, GameType.CREATIVE, facing);
                // The first cabinet's disc goes in through ordinal 3, its first side's platform
                // cell.
                NostalgiaCabinetGameTests.insert(
                        helper, operator,
                        section(NostalgiaCabinetGameTests.BASE, facing, 3));
                // The neighbour's anchor is two columns clockwise, right beside the first
                // cabinet's second column. The two machines touch but share no cell.
                final BlockPos neighbor = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), 2);
                floors(helper, neighbor, facing);
                operator.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get()));
                helper.assertTrue(
                        place(helper, operator, neighbor, facing),
                        "Adjacent IIDX placement failed");
                operator.setItemInHand(InteractionHand.MAIN_HAND,
                                       new ItemStack(Items.MUSIC_DISC_CAT));
                // Using the neighbour's ordinal-7 cell while holding the cat disc loads it into
                // the neighbour's own inventory. That inventory is read from the neighbour's
                // anchor.
                helper.useBlock(
                        section(neighbor, facing, 7), operator);
                final NostalgiaJukeboxBlockEntity neighborInventory =
                        (NostalgiaJukeboxBlockEntity)
                                helper.getBlockEntity(neighbor);

                // One of the first cabinet's eight cells is removed the creative way. The
                // neighbour must keep every cell, its cat disc and its playback.
                creativeRemove(
                        helper, operator,
                        section(NostalgiaCabinetGameTests.BASE, facing,
                                broken));
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                assertCells(helper, neighbor, facing);
                helper.assertTrue(
                        neighborInventory.getTheItem()
                                .is(Items.MUSIC_DISC_CAT) &&
                                neighborInventory.getSongPlayer()
                                        .isPlaying(),
                        "Removing one IIDX changed its neighbor's saved " +
                                "disc or playback");
                // No cabinet item may drop, the first cabinet's disc 13 drops exactly once, and
                // the cat disc must not drop at all.
                helper.assertItemEntityCountIs(
                        JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get(),
                        NostalgiaCabinetGameTests.BASE, 5.0D, 0);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13,
                        NostalgiaCabinetGameTests.BASE, 5.0D, 1);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_CAT,
                        NostalgiaCabinetGameTests.BASE, 5.0D, 0);
                // The neighbour is removed too and drops are cleared, so the next round can place
                // both machines on free cells.
                creativeRemove(helper, operator, neighbor);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /** A real IIDX BlockItem restores its shared disc and playback tick. */
    @GameTest(template = "nostalgia_test")
    public static void iidxSavedDiscResumesAndEjectsThroughThePlatform(
            final GameTestHelper helper) {
        final Direction facing = Direction.WEST;
        final Player operator =
                NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        final ItemStack cabinet = new ItemStack(
                JapaneseArcades.BEATMANIA_IIDX_LIGHTNING_ITEM.get());
        // The tag holds a disc under RecordItem and 40 ticks of playback. It is attached to the
        // item for the NOSTALGIA_JUKEBOX block-entity type, so placing the item restores that
        // state.
        final CompoundTag saved = new CompoundTag();
        saved.put("RecordItem",
                  new ItemStack(Items.MUSIC_DISC_13)
                          .save(helper.getLevel().registryAccess()));
        saved.putLong("ticks_since_song_started", 40L);
        BlockItem.setBlockEntityData(
                cabinet, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), saved);
        operator.setItemInHand(InteractionHand.MAIN_HAND, cabinet);
        helper.assertTrue(
                place(helper, operator,
                        NostalgiaCabinetGameTests.BASE, facing),
                "Saved IIDX placement failed");
        assertCells(helper, NostalgiaCabinetGameTests.BASE, facing);
        // HAS_RECORD on the anchor must already be set by placement, before any tick has run.
        helper.assertBlockProperty(
                NostalgiaCabinetGameTests.BASE,
                NostalgiaCabinetBlock.HAS_RECORD, true);

        // After 25 ticks, the check at >= 60 accepts the 40 saved ticks plus at least 20 of the 25
        // that pass.
        helper.runAfterDelay(25L, () -> {
            // The live entity is saved with full metadata and read back with loadStatic. The disc
            // and the counter must therefore survive a save and load, not only the item restore.
            final CompoundTag tag =
                    NostalgiaCabinetGameTests.entity(helper)
                            .saveWithFullMetadata(
                                    helper.getLevel().registryAccess());
            final BlockEntity restored = BlockEntity.loadStatic(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                    helper.getBlockState(NostalgiaCabinetGameTests.BASE),
                    tag, helper.getLevel().registryAccess());
            helper.assertTrue(
                    restored instanceof NostalgiaJukeboxBlockEntity,
                    "IIDX inventory did not reload");
            final NostalgiaJukeboxBlockEntity loaded =
                    (NostalgiaJukeboxBlockEntity) restored;
            helper.assertTrue(
                    loaded.getTheItem().is(Items.MUSIC_DISC_13) &&
                            loaded.getSongPlayer()
                                    .getTicksSinceSongStarted() >= 60L,
                    "IIDX lost its saved disc or server playback progress");
            // The reloaded instance replaces the live block entity, so the eject below acts on
            // loaded and the checks on loaded see its result.
            helper.getLevel().setBlockEntity(loaded);
            operator.setItemInHand(InteractionHand.MAIN_HAND,
                                   ItemStack.EMPTY);
            // The eject goes through ordinal 7, a platform cell, with an empty hand.
            helper.useBlock(
                    section(NostalgiaCabinetGameTests.BASE, facing, 7),
                    operator);
            helper.assertTrue(
                    loaded.isEmpty() && !loaded.getSongPlayer().isPlaying(),
                    "Platform interaction could not eject the saved disc");
            helper.assertItemEntityCountIs(
                    Items.MUSIC_DISC_13,
                    NostalgiaCabinetGameTests.BASE, 4.0D, 1);
            // Breaking ordinal 2 with drops must clear the machine and yield the cabinet item
            // exactly once.
            helper.getLevel().destroyBlock(
                    helper.absolutePos(
                            section(
                                    NostalgiaCabinetGameTests.BASE,
                                    facing, 2)),
                    true);
            assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            helper.assertItemEntityCountIs(
                    JapaneseArcades
                            .BEATMANIA_IIDX_LIGHTNING_ITEM.get(),
                    NostalgiaCabinetGameTests.BASE, 4.0D, 1);
            helper.succeed();
        });
    }

    /** Invalid IIDX placements consume nothing and occupy no partial cell. */
    @GameTest(template = "nostalgia_test")
    public static void iidxObstructionsAndMissingSupportsNeverPartiallyPlace(
            final GameTestHelper helper) {
        final Player operator =
                NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            // Each cell in turn is filled with stone before placing. The attempt must fail, keep
            // both items, and leave every other cell air, so no partial cabinet may appear.
            for (int blocked = 0; blocked < 8; ++blocked) {
                floors(helper, NostalgiaCabinetGameTests.BASE, facing);
                final BlockPos obstacle = section(
                        NostalgiaCabinetGameTests.BASE, facing, blocked);
                helper.setBlock(obstacle, Blocks.STONE);
                operator.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get(), 2));
                helper.assertFalse(
                        place(helper, operator,
                                NostalgiaCabinetGameTests.BASE, facing),
                        "IIDX replaced an occupied footprint cell");
                helper.assertTrue(
                        operator.getMainHandItem().getCount() == 2,
                        "Failed placement consumed IIDX");
                for (int i = 0; i < 8; ++i) {
                    helper.assertBlockPresent(
                            i == blocked ? Blocks.STONE : Blocks.AIR,
                            section(
                                    NostalgiaCabinetGameTests.BASE,
                                    facing, i));
                }
                // The obstacle is removed, so each round blocks exactly one cell.
                helper.setBlock(obstacle, Blocks.AIR);
            }

            // Floors are laid once for the entity checks; the support loop lays them again each
            // round.
            floors(helper, NostalgiaCabinetGameTests.BASE, facing);
            for (int occupied = 0; occupied < 4; ++occupied) {
                // Armor stands go at four points on the lowest level. occupied / 2 picks lateral
                // offset 8 or 24, and occupied % 2 picks depth 8 or -8. For example, occupied = 3
                // gives (24, 0, -8).
                final Vec3 point = BeatmaniaIidxCabinetBlock.localToWorld(
                        helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                        facing,
                        (occupied / 2) * 16.0D + 8.0D,
                        0.0D,
                        occupied % 2 == 0 ? 8.0D : -8.0D);
                final ArmorStand occupant = helper.spawn(
                        EntityType.ARMOR_STAND,
                        helper.relativeVec(point));
                // blocksBuilding makes the stand count as an obstruction for placement, and
                // turning gravity off keeps it at the tested point.
                occupant.blocksBuilding = true;
                occupant.setNoGravity(true);
                operator.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get(), 2));
                helper.assertFalse(
                        place(helper, operator,
                                NostalgiaCabinetGameTests.BASE, facing),
                        "IIDX placed through an entity in its cabinet or " +
                                "platform");
                helper.assertTrue(
                        operator.getMainHandItem().getCount() == 2,
                        "Entity obstruction consumed IIDX");
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                occupant.discard();
            }

            // Each round lays all four supports again, then removes one using the same side and
            // depth split as floors. For example, support = 1 is side 0, depth 1.
            for (int support = 0; support < 4; ++support) {
                floors(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.setBlock(
                        NostalgiaCabinetGameTests.BASE
                                .relative(facing.getClockWise(),
                                          support / 2)
                                .relative(facing, support % 2)
                                .below(),
                        Blocks.AIR);
                operator.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get(), 2));
                helper.assertFalse(
                        place(helper, operator,
                                NostalgiaCabinetGameTests.BASE, facing),
                        "IIDX placed without one of its four supports");
                helper.assertTrue(
                        operator.getMainHandItem().getCount() == 2,
                        "Unsupported placement consumed IIDX");
                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
            }
        }
        helper.succeed();
    }

    /** All four floor supports are required to keep the machine. */
    @GameTest(template = "nostalgia_test")
    public static void iidxLosingAnyFloorSupportRemovesTheEntireMachineOnce(
            final GameTestHelper helper) {
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            // Sixteen rounds: each facing combined with each of the four supports, every round on
            // a fresh cabinet holding a disc.
            for (int support = 0; support < 4; ++support) {
                final Player operator =
                        cabinet(helper, GameType.SURVIVAL, facing);
                NostalgiaCabinetGameTests.insert(
                        helper, operator,
                        section(
                                NostalgiaCabinetGameTests.BASE, facing,
                                7));
                final BlockPos floor = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), support / 2)
                        .relative(facing, support % 2)
                        .below();
                // The support is removed without drops. The machine must vanish and yield one
                // cabinet item and one disc, even though every cell above the gap loses support.
                helper.getLevel().destroyBlock(
                        helper.absolutePos(floor), false);

                assertGone(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(
                        JapaneseArcades
                                .BEATMANIA_IIDX_LIGHTNING_ITEM.get(),
                        NostalgiaCabinetGameTests.BASE, 4.0D, 1);
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13,
                        NostalgiaCabinetGameTests.BASE, 4.0D, 1);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /** The whole footprint is checked against the world border and build ceiling. */
    @GameTest(template = "nostalgia_test")
    public static void iidxWorldBorderAndBuildCeilingRejectTheWholeFootprint(
            final GameTestHelper helper) {
        final Player operator =
                NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        floors(helper, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
        final WorldBorder border = helper.getLevel().getWorldBorder();
        // The current border is captured so the finally block restores it even if an assertion
        // throws.
        final WorldBorder.Settings savedBorder = border.createSettings();
        final BlockPos anchor =
                helper.absolutePos(NostalgiaCabinetGameTests.BASE);
        operator.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(JapaneseArcades
                        .BEATMANIA_IIDX_LIGHTNING_ITEM.get(), 2));
        try {
            // Centring on the anchor cell's middle with size 1 leaves only the anchor column
            // inside. The following assert guards the assumption that the cell north of it lies
            // outside.
            border.setCenter(anchor.getX() + 0.5D, anchor.getZ() + 0.5D);
            border.setSize(1.0D);
            helper.assertTrue(
                    border.isWithinBounds(anchor) &&
                            !border.isWithinBounds(anchor.north()),
                    "World-border fixture must exclude the platform");
            // With facing NORTH, the placement must fail because a cell lies outside the border,
            // and it must keep both items and set no cell.
            helper.assertFalse(
                    place(helper, operator,
                            NostalgiaCabinetGameTests.BASE,
                            Direction.NORTH),
                    "IIDX placed its platform outside the world border");
            helper.assertTrue(
                    operator.getMainHandItem().getCount() == 2,
                    "Border rejection consumed IIDX");
            assertGone(helper, NostalgiaCabinetGameTests.BASE,
                       Direction.NORTH);
        } finally {
            border.applySettings(savedBorder);
        }

        // The anchor sits two below the maximum build height. The block beneath it gets stone to
        // click on, and the cell two above the anchor lands at getMaxBuildHeight, the first height
        // outside the buildable range.
        final BlockPos high = new BlockPos(
                anchor.getX(),
                helper.getLevel().getMaxBuildHeight() - 2,
                anchor.getZ());
        final BlockState previous =
                helper.getLevel().getBlockState(high.below());
        try {
            // The previous state is put back in the finally block.
            helper.getLevel().setBlock(
                    high.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            final BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(high.below()).add(0.0, 0.5, 0.0),
                    Direction.UP, high.below(), false);
            final BlockPlaceContext context = new BlockPlaceContext(
                    operator, InteractionHand.MAIN_HAND,
                    operator.getMainHandItem(), hit);
            // getStateForPlacement is called directly rather than placing. A null result is the
            // rejection, and the world stays unchanged.
            helper.assertTrue(
                    JapaneseArcades.BEATMANIA_IIDX_LIGHTNING.get()
                            .getStateForPlacement(context) == null,
                    "IIDX allowed its marquee to extend above the build " +
                            "ceiling");
        } finally {
            helper.getLevel().setBlock(high.below(), previous, Block.UPDATE_ALL);
        }
        helper.succeed();
    }

    /** Entities stand on and walk across both halves of the platform. */
    @GameTest(
            template = "nostalgia_test", timeoutTicks = 120)
    public static void iidxPlatformSupportsStandingAndWalkingAcrossBothHalves(
            final GameTestHelper helper) {
        // rotation spaces the four facings 25 ticks apart (0, 25, 50, 75). Each round finishes 18
        // ticks after it starts, so rounds never overlap.
        int rotation = 0;
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            helper.runAtTickTime(rotation++ * 25, () -> {
                final Player operator = cabinet(
                        helper, GameType.SURVIVAL, facing);
                // Two stands start above the platform at lateral offsets 8 and 24, one over each
                // side, at depth -8, and fall onto it.
                final ArmorStand left = helper.spawn(
                        EntityType.ARMOR_STAND,
                        helper.relativeVec(
                                BeatmaniaIidxCabinetBlock.localToWorld(
                                        helper.absolutePos(
                                                NostalgiaCabinetGameTests.BASE),
                                        facing, 8.0D, 20.0D, -8.0D)));
                final ArmorStand right = helper.spawn(
                        EntityType.ARMOR_STAND,
                        helper.relativeVec(
                                BeatmaniaIidxCabinetBlock.localToWorld(
                                        helper.absolutePos(
                                                NostalgiaCabinetGameTests.BASE),
                                        facing, 24.0D, 20.0D, -8.0D)));
                helper.runAfterDelay(18L, () -> {
                    // Top of the low platform above the anchor's floor level.
                    final double surface = helper.absolutePos(
                            NostalgiaCabinetGameTests.BASE).getY() +
                            0.06875D;
                    // Each stand must be on ground within 1e-3 of the surface and overlap nothing.
                    // It is then discarded so the player can walk through the same space.
                    for (final ArmorStand stand : List.of(left, right)) {
                        helper.assertTrue(
                                stand.onGround() &&
                                        Math.abs(stand.getY() - surface) <
                                                1.0E-3D,
                                "A player-sized entity did not settle on " +
                                        "the low IIDX platform facing " +
                                        facing);
                        helper.assertTrue(
                                helper.getLevel().noCollision(
                                        stand, stand.getBoundingBox()),
                                "IIDX blocks the standing space");
                        stand.discard();
                    }

                    // Ground in front of the platform to walk up from.
                    helper.setBlock(
                            NostalgiaCabinetGameTests.BASE
                                    .relative(facing, 2).below(),
                            Blocks.STONE);
                    // The player starts at depth -24, over the stone just laid, then moves 1.1
                    // blocks against facing, toward the cabinet.
                    operator.setPos(
                            BeatmaniaIidxCabinetBlock.localToWorld(
                                    helper.absolutePos(
                                            NostalgiaCabinetGameTests.BASE),
                                    facing, 8.0D, 0.0D, -24.0D));
                    // Movement steps up small ledges only for an entity flagged as on ground, so
                    // the flag is set after the teleport.
                    operator.setOnGround(true);
                    operator.move(
                            MoverType.SELF,
                            new Vec3(-facing.getStepX() * 1.1D, 0.0D,
                                     -facing.getStepZ() * 1.1D));
                    // Ending at the surface height shows that the horizontal move climbed the
                    // platform edge as a step, with no upward motion given.
                    helper.assertTrue(
                            Math.abs(operator.getY() - surface) < 1.0E-3D,
                            "The IIDX platform cannot be stepped onto without " +
                                    "jumping");

                    final Vec3 before = operator.position();
                    // A one-block move toward facing's clockwise side crosses from one half of the
                    // platform to the other.
                    final Direction across = facing.getClockWise();
                    operator.move(
                            MoverType.SELF,
                            new Vec3(across.getStepX(), 0.0D,
                                     across.getStepZ()));
                    // Covering more than 0.99 of that block with no overlap shows that nothing
                    // stops the walk.
                    helper.assertTrue(
                            operator.position().distanceTo(before) > 0.99D &&
                                    helper.getLevel().noCollision(
                                            operator,
                                            operator.getBoundingBox()),
                            "The platform seam or an invisible wall blocks " +
                                    "walking between IIDX players");
                    // Breaking the anchor clears the machine before the next scheduled round
                    // rebuilds at BASE.
                    helper.getLevel().destroyBlock(
                            helper.absolutePos(
                                    NostalgiaCabinetGameTests.BASE),
                            false);
                    assertGone(helper, NostalgiaCabinetGameTests.BASE,
                               facing);
                    clearDrops(helper);
                });
            });
        }
        // Succeeds at tick 98, after the last round's checks at 75 + 18 = 93. The 120-tick timeout
        // leaves slack beyond that.
        helper.runAtTickTime(98L, helper::succeed);
    }
}
