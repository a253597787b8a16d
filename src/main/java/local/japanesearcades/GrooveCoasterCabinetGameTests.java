/*
 * Runs game tests for the Groove Coaster cabinet, each built in the "nostalgia_test" structure
 * template; the disabled prefix means the template name is used as given rather than prefixed by
 * the class. Three tests hand this cabinet's item to shared scenarios in other cabinet test
 * classes. The other two inspect the placed block states directly, rotating them through all four
 * horizontal facings. One fires selection rays at the front and side overhangs of the console and
 * the marquee. The other checks that the footwell is open in the middle but solid at its columns
 * and floor, then inserts and ejects a disc and requires the dropped item to spawn clear of all
 * collision.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class GrooveCoasterCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void grooveCoasterEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
        // Runs the shared Wacca scenario with this cabinet's item, so the same section and
        // ejection checks apply to it.
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(
            helper, JapaneseArcades.GROOVE_COASTER_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void grooveCoasterSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
        // Runs the shared saved-disc scenario with this cabinet's item instead of the Wacca one.
        WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(
            helper, JapaneseArcades.GROOVE_COASTER_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void grooveCoasterCreativeRemovalLeavesAdjacentChunithmPlaying(GameTestHelper helper) {
        // The Chunithm item is passed as the neighbouring cabinet that must keep playing after
        // this one is removed.
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(
            helper, JapaneseArcades.GROOVE_COASTER_ITEM.get(), JapaneseArcades.CHUNITHM_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void grooveCoasterWideDeepConsoleCanBeSelectedInEveryFacing(GameTestHelper helper) {
        // The section one above BASE is read below; the returned player is not needed because
        // nothing is used or inserted.
        NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL, JapaneseArcades.GROOVE_COASTER_ITEM.get());
        BlockPos pos = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above());
        Vec3 center = Vec3.atCenterOf(pos);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Only a rotated copy of the state is built; it is never written to the world, so its
            // shape is queried without touching the placed blocks.
            BlockState state = helper.getBlockState(NostalgiaCabinetGameTests.BASE.above())
                .setValue(NostalgiaCabinetBlock.FACING, facing);
            VoxelShape shape = state.getShape(helper.getLevel(), pos);
            // Each facing is probed from its front and from the clockwise side, so over four
            // facings every horizontal side is covered.
            for (Direction approach : new Direction[] {facing, facing.getClockWise()}) {
                Vec3 outward = new Vec3(approach.getStepX(), 0, approach.getStepZ());
                // The ray starts two blocks outside the centre and ends at the centre, so clip
                // reports the first face of the shape it reaches from outside.
                BlockHitResult hit = shape.clip(center.add(outward.scale(2)), center, pos);
                helper.assertTrue(hit != null, "Selection ray missed the large console facing " + facing);
                // The hit face's direction points back toward the ray's origin, so it equals the
                // approach direction when the outer face was struck.
                helper.assertTrue(hit.getDirection() == approach, "Selection hit the wrong side of the rotated console");
                // A block face lies 0.5 from the centre, so a reach above 1.0 means the front
                // shape sticks out more than half a block past the face, and 0.75 means the side
                // sticks out more than a quarter block.
                double minimumReach = approach == facing ? 1.0 : 0.75;
                helper.assertTrue(hit.getLocation().subtract(center).dot(outward) > minimumReach,
                    "Selection bounds fail to cover the console's "
                        + (approach == facing ? "front" : "side") + " overhang");
            }
            // The marquee's wide header must also be selectable at its side overhang.
            BlockPos marqueePos = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(2));
            Vec3 marqueeCenter = Vec3.atCenterOf(marqueePos);
            BlockState marquee = helper.getBlockState(NostalgiaCabinetGameTests.BASE.above(2))
                .setValue(NostalgiaCabinetBlock.FACING, facing);
            Direction side = facing.getClockWise();
            Vec3 outward = new Vec3(side.getStepX(), 0, side.getStepZ());
            BlockHitResult hit = marquee.getShape(helper.getLevel(), marqueePos)
                .clip(marqueeCenter.add(outward.scale(2)), marqueeCenter, marqueePos);
            helper.assertTrue(hit != null && hit.getDirection() == side,
                "Selection ray missed the marquee's side overhang");
            // With the face 0.5 from the centre, a reach above 0.6 requires the header to extend
            // more than 0.1 block past the marquee's side face.
            helper.assertTrue(hit.getLocation().subtract(marqueeCenter).dot(outward) > 0.6,
                "The wide header's outer edge lies outside the marquee selection bounds");
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void grooveCoasterOpenFootwellKeepsEjectedDiscsClearInEveryFacing(GameTestHelper helper) {
        // The returned player is reused below to insert the disc and trigger the ejection.
        Player player = NostalgiaCabinetGameTests.cabinet(
            helper, GameType.SURVIVAL, JapaneseArcades.GROOVE_COASTER_ITEM.get());
        BlockPos base = helper.absolutePos(NostalgiaCabinetGameTests.BASE);
        Vec3 center = Vec3.atCenterOf(base);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Rotate the three stacked sections so the assertions follow the
            // displayed model.
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                // Neighbour shape updates are skipped, so rotating one section does not make its siblings drop as mismatched.
                helper.getLevel().setBlock(pos, helper.getLevel().getBlockState(pos)
                    .setValue(NostalgiaCabinetBlock.FACING, facing), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Read only after the rotation above, so the shapes follow the current facing.
            BlockState state = helper.getBlockState(NostalgiaCabinetGameTests.BASE);
            Vec3 front = new Vec3(facing.getStepX(), 0, facing.getStepZ());
            Direction right = facing.getClockWise();
            Vec3 sideways = new Vec3(right.getStepX(), 0, right.getStepZ());
            VoxelShape collision = state.getCollisionShape(helper.getLevel(), base);

            // The middle of the footwell must be open.
            helper.assertTrue(collision.clip(center.add(front.scale(2)), center, base) == null,
                "The central legroom is blocked by invisible collision facing " + facing);
            // The selection outline must leave the same line open, not just the collision shape.
            helper.assertTrue(state.getShape(helper.getLevel(), base).clip(
                    center.add(front.scale(2)), center, base) == null,
                "The selection outline closes the central legroom");
            // ...while solid front structure still exists on both sides, and
            // the footwell floor keeps its collision.
            for (int side : new int[] {-1, 1}) {
                // Each column ray runs parallel to the front axis, offset 0.6 block to the left or
                // right of the centre line.
                Vec3 column = center.add(sideways.scale(side * 0.6));
                helper.assertTrue(collision.clip(column.add(front.scale(2)), column, base) != null,
                    "A front support column is missing collision");
            }
            // The ray drops from the centre to one block lower and must first strike an
            // upward-facing face.
            BlockHitResult floorHit = collision.clip(center, center.add(0, -1, 0), base);
            helper.assertTrue(floorHit != null && floorHit.getDirection() == Direction.UP,
                "The footwell floor is missing collision");

            // Insert a disc, eject it, and check that the dropped item spawns
            // clear of cabinet and world collision.
            NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above());
            // Clearing the hand makes the next use empty-handed, which is what the ejection step
            // relies on.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // An empty-handed use of the top section is expected to release the inserted disc as
            // the single drop counted next.
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above(2), player);
            // Items are gathered within 3.0 blocks of BASE, which must be wide enough to reach
            // where the ejected disc lands.
            List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0);
            helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                "Ejection did not produce exactly one disc");
            ItemEntity disc = drops.getFirst();
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                VoxelShape shape = helper.getLevel().getBlockState(pos)
                    .getCollisionShape(helper.getLevel(), pos);
                for (AABB box : shape.toAabbs()) {
                    // Collision boxes are in block-local coordinates, so each is shifted to the
                    // section's world position before comparing with the item's world box.
                    helper.assertFalse(box.move(pos.getX(), pos.getY(), pos.getZ())
                            .intersects(disc.getBoundingBox()),
                        "The newly ejected disc intersects cabinet collision facing " + facing);
                }
            }
            // A second check covers collision from any other block or entity near the spawn point,
            // not just the cabinet.
            helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                "The newly ejected disc is obstructed by world collision");
            // Discarding the disc ensures the next facing's drop search finds exactly one item
            // again.
            disc.discard();
        }
        helper.succeed();
    }
}
