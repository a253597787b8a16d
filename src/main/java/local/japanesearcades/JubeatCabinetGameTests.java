/*
 * Game tests for the three-section Jubeat cabinet, run in the shared "nostalgia_test" template and
 * built on helpers from NostalgiaCabinetGameTests. Most tests loop over the four horizontal
 * facings. Each one places a cabinet through placeFacing, acts on it, and checks the result with
 * collision or selection ray clips. Those clips take their coordinates from point(), which turns
 * north-frame sixteenth offsets into world positions for the current facing. Tests that reuse BASE
 * across facings call discardDrops at the end of each iteration, so item counts from one facing
 * never leak into the next.
 */
package local.japanesearcades;

import java.util.ArrayList;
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
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, the bare "nostalgia_test" template name is used as written.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class JubeatCabinetGameTests {

    @GameTest(template = "nostalgia_test")
    public static void jubeatEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
        // Runs the shared section-by-section play and eject test from the Wacca suite, using the
        // Jubeat item.
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(
                helper, JapaneseArcades.JUBEAT_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void jubeatSavedDiscPlacementTicksAndReloadsInEveryFacing(GameTestHelper helper) {
        // The four bases sit four blocks apart so the three-tall cabinets never touch. Base i gets
        // the i-th facing in Direction.Plane.HORIZONTAL order.
        List<BlockPos> bases = List.of(
                new BlockPos(1, 1, 1), new BlockPos(5, 1, 1),
                new BlockPos(1, 1, 5), new BlockPos(5, 1, 5));
        // Each cabinet's placer is kept so the delayed check can eject with that same player.
        List<Player> players = new ArrayList<>();
        int index = 0;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player operator = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
            players.add(operator);
            ItemStack stack = new ItemStack(JapaneseArcades.JUBEAT_ITEM.get());
            CompoundTag data = new CompoundTag();
            // The disc and a play position of 40 ticks are stored as block entity data on the
            // item, so they should be applied to the base entity on placement.
            data.put("RecordItem", new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
            data.putLong("ticks_since_song_started", 40L);
            BlockItem.setBlockEntityData(stack, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), data);
            placeFacing(helper, operator, bases.get(index++), facing, stack);
        }

        // After 25 ticks, a counter that started at 40 must read at least 60. That means at least
        // 20 ticks of playback were counted after placement and survived the save.
        helper.runAfterDelay(25L, () -> {
            for (int i = 0; i < bases.size(); i++) {
                BlockPos base = bases.get(i);
                NostalgiaJukeboxBlockEntity original = entity(helper, base);
                // A save and load round trip through full metadata stands in for a chunk reload.
                // The restored instance then replaces the live entity, so the following eject acts
                // on the reloaded state.
                BlockEntity loaded = BlockEntity.loadStatic(
                        helper.absolutePos(base), helper.getBlockState(base),
                        original.saveWithFullMetadata(helper.getLevel().registryAccess()),
                        helper.getLevel().registryAccess());
                helper.assertTrue(loaded instanceof NostalgiaJukeboxBlockEntity,
                        "Jubeat saved inventory did not load");
                NostalgiaJukeboxBlockEntity restored = (NostalgiaJukeboxBlockEntity) loaded;
                helper.assertTrue(restored.getTheItem().is(Items.MUSIC_DISC_13)
                        && restored.getSongPlayer().getTicksSinceSongStarted() >= 60L,
                        "Jubeat lost its disc or restored playback did not tick");
                helper.getLevel().setBlockEntity(restored);

                // The empty-handed use targets the topper, not the base. placeFacing shows the
                // topper has no block entity, so the eject must reach the base's inventory.
                players.get(i).setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.useBlock(base.above(2), players.get(i));
                helper.assertTrue(restored.isEmpty() && !restored.getSongPlayer().isPlaying(),
                        "Reloaded Jubeat could not eject from its topper");
                helper.assertBlockProperty(base, NostalgiaCabinetBlock.HAS_RECORD, false);
            }
            // One disc per cabinet is expected, so four in total.
            helper.assertItemEntityCountIs(
                    Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 6.0, 4);
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void jubeatFlushNeighborsSurviveCreativeRemovalInEveryFacing(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player operator = NostalgiaCabinetGameTests.player(helper, GameType.CREATIVE);
            // The clockwise neighbour of BASE puts the second cabinet flush against the first's
            // side for this facing.
            BlockPos neighbor = NostalgiaCabinetGameTests.BASE.relative(facing.getClockWise());
            placeFacing(helper, operator, NostalgiaCabinetGameTests.BASE, facing,
                    new ItemStack(JapaneseArcades.JUBEAT_ITEM.get()));
            placeFacing(helper, operator, neighbor, facing,
                    new ItemStack(JapaneseArcades.JUBEAT_ITEM.get()));

            // Different discs go in through different sections: disc 13 through the first
            // cabinet's middle and cat through the neighbour's topper. Each drop can then be
            // traced to its cabinet.
            operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_13));
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above(), operator);
            operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_CAT));
            helper.useBlock(neighbor.above(2), operator);
            NostalgiaJukeboxBlockEntity neighborEntity = entity(helper, neighbor);

            for (int section = 0; section < 3; section++) {
                BlockPos first = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section));
                BlockPos second = helper.absolutePos(neighbor.above(section));
                // Collision boxes are block-local, so both are shifted to world coordinates before
                // comparison. AABB.intersects uses strict comparisons, so faces that only touch do
                // not count as overlap.
                for (AABB firstBox : helper.getLevel().getBlockState(first)
                        .getCollisionShape(helper.getLevel(), first).toAabbs()) {
                    for (AABB secondBox : helper.getLevel().getBlockState(second)
                            .getCollisionShape(helper.getLevel(), second).toAabbs()) {
                        helper.assertFalse(firstBox.move(first.getX(), first.getY(), first.getZ())
                                        .intersects(secondBox.move(
                                                second.getX(), second.getY(), second.getZ())),
                                "Flush Jubeat cabinets overlap collision facing " + facing);
                    }
                }
            }

            BlockPos top = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(2));
            BlockState state = helper.getLevel().getBlockState(top);
            // Calling playerWillDestroy before destroyBlock without drops mimics a creative player
            // breaking the topper. The whole first cabinet must go while the neighbour keeps its
            // sections, its disc and its playback.
            state.getBlock().playerWillDestroy(helper.getLevel(), top, state, operator);
            helper.getLevel().destroyBlock(top, false, operator);

            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
                helper.assertBlockPresent(JapaneseArcades.JUBEAT.get(), neighbor.above(section));
            }
            helper.assertTrue(neighborEntity.getTheItem().is(Items.MUSIC_DISC_CAT)
                            && neighborEntity.getSongPlayer().isPlaying(),
                    "Removing Jubeat affected the adjacent cabinet's disc");
            // Creative removal still releases the held disc once but drops no cabinet item. The
            // neighbour's cat disc must stay inside.
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_CAT, NostalgiaCabinetGameTests.BASE, 3.0, 0);
            helper.assertItemEntityCountIs(JapaneseArcades.JUBEAT_ITEM.get(),
                    NostalgiaCabinetGameTests.BASE, 3.0, 0);
            // Breaking the neighbour's base with drops enabled must yield exactly one cabinet item
            // and its cat disc.
            helper.getLevel().destroyBlock(helper.absolutePos(neighbor), true);
            helper.assertItemEntityCountIs(JapaneseArcades.JUBEAT_ITEM.get(),
                    NostalgiaCabinetGameTests.BASE, 3.0, 1);
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_CAT, NostalgiaCabinetGameTests.BASE, 3.0, 1);
            discardDrops(helper);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void jubeatSlopedControlsNarrowPedestalAndDiscClearanceRotateTogether(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player operator = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
            placeFacing(helper, operator, NostalgiaCabinetGameTests.BASE, facing,
                    new ItemStack(JapaneseArcades.JUBEAT_ITEM.get()));
            // Ray points are built from the absolute base, and each clip passes the section
            // position it is probing.
            BlockPos base = helper.absolutePos(NostalgiaCabinetGameTests.BASE);

            VoxelShape lower = helper.getBlockState(NostalgiaCabinetGameTests.BASE)
                    .getCollisionShape(helper.getLevel(), base);
            // A ray across the pedestal at height 12 and depth 12.5 must stop at x 3.9. For NORTH
            // that is base plus (0.24375, 0.75, 0.78125).
            BlockHitResult lowerHit = lower.clip(
                    point(base, facing, -8.0, 12.0, 12.5),
                    point(base, facing, 8.0, 12.0, 12.5), base);
            helper.assertTrue(lowerHit != null && lowerHit.getLocation()
                            .distanceTo(point(base, facing, 3.9, 12.0, 12.5)) < 1.0E-3,
                    "Jubeat's pedestal collision is wider than its body facing " + facing);
            // At height 6, both depths must stop at x 3.4, which checks the glass cube's width at
            // its front and rear depth.
            for (double depth : new double[] {4.0, 10.5}) {
                BlockHitResult glassHit = lower.clip(
                        point(base, facing, -8.0, 6.0, depth),
                        point(base, facing, 8.0, 6.0, depth), base);
                helper.assertTrue(glassHit != null && glassHit.getLocation()
                                .distanceTo(point(base, facing, 3.4, 6.0, depth)) < 1.0E-3,
                        "The lower glass cube is missing its full width or physical depth");
            }
            // These rays run from outside one side to outside the other. A null result means no
            // collision anywhere along that line.
            helper.assertTrue(lower.clip(
                            point(base, facing, -8.0, 10.5, 2.5),
                            point(base, facing, 24.0, 10.5, 2.5), base) == null,
                    "The old flat plaque collision remains in front of the tilted glass cube");
            helper.assertTrue(lower.clip(
                            point(base, facing, -8.0, 14.0, 3.0),
                            point(base, facing, 24.0, 14.0, 3.0), base) == null,
                    "The old wedge collision remains below the tilted control cube");

            // The console is probed with getShape, the selection outline, rather than collision,
            // because these checks concern what the player can target.
            BlockPos consolePos = base.above();
            VoxelShape console = helper.getLevel().getBlockState(consolePos)
                    .getShape(helper.getLevel(), consolePos);
            helper.assertTrue(console.clip(
                            point(base, facing, -8.0, 26.0, 2.5),
                            point(base, facing, 24.0, 26.0, 2.5), consolePos) == null,
                    "Invisible selection fills the open space above the tilted controls");
            BlockHitResult controlsHit = console.clip(
                    point(base, facing, -8.0, 21.5, 7.5),
                    point(base, facing, 8.0, 21.5, 7.5), consolePos);
            helper.assertTrue(controlsHit != null && controlsHit.getLocation()
                            .distanceTo(point(base, facing, 3.0, 21.5, 7.5)) < 1.0E-3,
                    "The lower control cube has the wrong width facing " + facing);
            helper.assertTrue(console.clip(
                            point(base, facing, -8.0, 26.0, 10.6),
                            point(base, facing, 8.0, 26.0, 10.6), consolePos) != null,
                    "The sloped display neck above the controls cannot be selected");
            helper.assertTrue(console.clip(
                            point(base, facing, -8.0, 26.0, 9.0),
                            point(base, facing, 24.0, 26.0, 9.0), consolePos) == null,
                    "Invisible collision fills the space in front of the sloped display neck");
            helper.assertTrue(console.clip(
                            point(base, facing, 5.0, 27.4, 10.3),
                            point(base, facing, 11.0, 27.4, 10.3), consolePos) == null,
                    "Steep collision remains above the display neck's continued control-deck slope");
            BlockHitResult rearHit = console.clip(
                    point(base, facing, -8.0, 22.0, 14.5),
                    point(base, facing, 8.0, 22.0, 14.5), consolePos);
            helper.assertTrue(rearHit != null && rearHit.getLocation()
                            .distanceTo(point(base, facing, 3.9, 22.0, 14.5)) < 1.0E-3,
                    "The fuller rear chassis has no selection at its outer side");
            // The speakers are hit from opposite sides. Their edges are mirrored about the centre
            // line: 0.45 and 16 − 0.45 = 15.55.
            BlockHitResult leftSpeakerHit = console.clip(
                    point(base, facing, -8.0, 29.0, 10.5),
                    point(base, facing, 2.05, 29.0, 10.5), consolePos);
            BlockHitResult rightSpeakerHit = console.clip(
                    point(base, facing, 24.0, 29.0, 10.5),
                    point(base, facing, 13.95, 29.0, 10.5), consolePos);
            helper.assertTrue(leftSpeakerHit != null && rightSpeakerHit != null
                            && leftSpeakerHit.getLocation()
                            .distanceTo(point(base, facing, 0.45, 29.0, 10.5)) < 1.0E-3
                            && rightSpeakerHit.getLocation()
                            .distanceTo(point(base, facing, 15.55, 29.0, 10.5)) < 1.0E-3,
                    "An enlarged speaker cannot be selected at its outer edge");
            helper.assertTrue(console.clip(
                            point(base, facing, -8.0, 30.5, 13.4),
                            point(base, facing, 3.65, 30.5, 13.4), consolePos) == null,
                    "Upright collision remains behind the upward-tilted speaker");

            BlockPos topPos = base.above(2);
            VoxelShape top = helper.getLevel().getBlockState(topPos)
                    .getCollisionShape(helper.getLevel(), topPos);
            // A downward ray through the topper (sixteenths 48 to 35 above base) must land
            // 2.583625 blocks above the base, which is about 41.34 sixteenths.
            BlockHitResult topHit = top.clip(
                    point(base, facing, 8.0, 48.0, 13.5),
                    point(base, facing, 8.0, 35.0, 13.5), topPos);
            helper.assertTrue(topHit != null
                            && Math.abs(topHit.getLocation().y - base.getY() - 2.583625) < 1.0E-3,
                    "The cube topper has the wrong collision height");
            helper.assertTrue(top.clip(
                            point(base, facing, -8.0, 40.5, 15.2),
                            point(base, facing, 24.0, 40.5, 15.2), topPos) == null,
                    "Upright collision remains behind the forward-tilted cube");
            // getCollisionShape bounds are block-local, so each must stay within the unit cube of
            // its own cell.
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                AABB bounds = helper.getLevel().getBlockState(pos)
                        .getCollisionShape(helper.getLevel(), pos).bounds();
                helper.assertTrue(bounds.minX >= 0.0 && bounds.maxX <= 1.0
                                && bounds.minZ >= 0.0 && bounds.maxZ <= 1.0
                                && bounds.minY >= 0.0 && bounds.maxY <= 1.0,
                        "Jubeat collision protrudes into an adjacent cell");
            }

            // The disc goes in through the middle section and is ejected by an empty hand on the
            // base. The single drop must spawn where its own box is free of collision.
            operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_13));
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above(), operator);
            operator.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            helper.useBlock(NostalgiaCabinetGameTests.BASE, operator);
            List<ItemEntity> drops = helper.getEntities(
                    EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0);
            helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                    "Jubeat must eject exactly one disc");
            ItemEntity disc = drops.getFirst();
            helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                    "Jubeat ejected its disc inside collision facing " + facing);
            discardDrops(helper);
            // The base is broken without drops before the next facing places a cabinet on the same
            // spot.
            helper.getLevel().destroyBlock(base, false);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void jubeatRejectsBlockedTopAndDropsOnceWhenSupportBreaks(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player operator = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
            // The player looks opposite to facing, so the placed cabinet faces back toward them in
            // the expected direction.
            operator.setYRot(facing.getOpposite().toYRot());
            operator.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(JapaneseArcades.JUBEAT_ITEM.get()));
            // Stone in the topper cell must make placement fail without using the item and without
            // leaving any lower section behind.
            helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.STONE);
            helper.assertFalse(NostalgiaCabinetGameTests.place(helper, operator),
                    "Jubeat replaced an obstructed topper cell");
            helper.assertTrue(operator.getMainHandItem().getCount() == 1,
                    "Failed placement consumed the cabinet");
            helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE);
            helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above());
            helper.assertBlockPresent(Blocks.STONE, NostalgiaCabinetGameTests.BASE.above(2));
            helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.AIR);

            helper.assertTrue(NostalgiaCabinetGameTests.place(helper, operator),
                    "Jubeat failed to place after obstruction removal");
            // Removing the block under the base must clear all three sections and drop the cabinet
            // item exactly once.
            helper.getLevel().destroyBlock(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE.below()), false);
            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(
                        Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
            }
            helper.assertItemEntityCountIs(JapaneseArcades.JUBEAT_ITEM.get(),
                    NostalgiaCabinetGameTests.BASE, 3.0, 1);
            discardDrops(helper);
        }
        helper.succeed();
    }

    /**
     * Places a cabinet at base facing the given direction, then checks each section's block,
     * facing and PART. Part.values()[section] relies on the enum being declared bottom to top.
     * Only the base may own a block entity, so one disc inventory serves all three sections.
     */
    private static void placeFacing(
            GameTestHelper helper, Player operator, BlockPos base,
            Direction facing, ItemStack stack) {
        operator.setYRot(facing.getOpposite().toYRot());
        operator.setItemInHand(InteractionHand.MAIN_HAND, stack);
        helper.assertTrue(NostalgiaCabinetGameTests.place(helper, operator, base),
                "Jubeat placement failed facing " + facing);
        for (int section = 0; section < 3; section++) {
            helper.assertBlockPresent(JapaneseArcades.JUBEAT.get(), base.above(section));
            helper.assertBlockProperty(base.above(section), NostalgiaCabinetBlock.PART,
                    NostalgiaCabinetBlock.Part.values()[section]);
            helper.assertBlockProperty(base.above(section), NostalgiaCabinetBlock.FACING, facing);
            if (section > 0) {
                helper.assertTrue(helper.getLevel().getBlockEntity(
                                helper.absolutePos(base.above(section))) == null,
                        "Jubeat created a duplicate disc inventory");
            }
        }
    }

    /**
     * The cast fails with ClassCastException if the base holds any other block entity type.
     */
    private static NostalgiaJukeboxBlockEntity entity(GameTestHelper helper, BlockPos base) {
        return (NostalgiaJukeboxBlockEntity) helper.getBlockEntity(base);
    }

    /**
     * Converts a point in sixteenths, given in a north-facing frame (x across, y up, z depth),
     * into world coordinates for the facing. NORTH, UP and DOWN use the frame unchanged. Example:
     * EAST with (3.9, 12, 12.5) gives local (3.5, 12, 3.9), then scaled by 1/16 to (0.21875, 0.75,
     * 0.24375).
     */
    private static Vec3 point(
            BlockPos base, Direction facing, double x, double y, double z) {
        Vec3 local = switch (facing) {
            case EAST -> new Vec3(16.0 - z, y, x);
            case SOUTH -> new Vec3(16.0 - x, y, 16.0 - z);
            case WEST -> new Vec3(z, y, 16.0 - x);
            default -> new Vec3(x, y, z);
        };
        return Vec3.atLowerCornerOf(base).add(local.scale(0.0625));
    }

    /**
     * The radius of 5 is wider than the 3 used in the count checks, so drops on the edge of that
     * range are also removed.
     */
    private static void discardDrops(GameTestHelper helper) {
        helper.getEntities(
                EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0)
                .forEach(net.minecraft.world.entity.Entity::discard);
    }

}
