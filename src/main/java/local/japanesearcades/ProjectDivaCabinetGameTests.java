/*
 * Game tests for the Project DIVA arcade cabinet. Three tests reuse shared scenarios from the
 * other cabinet test classes and pass in the Project DIVA item, with Museca as the neighbouring
 * cabinet in the removal test. The fourth test rotates one placed three-section cabinet through
 * every horizontal facing. For each facing it probes the outline shapes by clipping rays from
 * outside toward a section's centre, checks collision clearance under the button deck, then
 * inserts and ejects a disc and checks that the disc lands clear of all collision.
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
import net.minecraft.world.item.Item;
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
public final class ProjectDivaCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void projectDivaEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper,
                JapaneseArcades.PROJECT_DIVA_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void projectDivaSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
        WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper,
                JapaneseArcades.PROJECT_DIVA_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void projectDivaCreativeRemovalLeavesAdjacentMusecaPlaying(GameTestHelper helper) {
        // The second item is the adjacent cabinet that must keep playing after the Project DIVA
        // cabinet is removed in creative mode.
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(
                helper, JapaneseArcades.PROJECT_DIVA_ITEM.get(), JapaneseArcades.MUSECA_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void projectDivaDeckMarqueeAndDiscClearanceWorkInEveryFacing(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL,
                JapaneseArcades.PROJECT_DIVA_ITEM.get());
        BlockPos base = helper.absolutePos(NostalgiaCabinetGameTests.BASE);
        // The same placed cabinet is reused for all four facings, so each pass has to leave the
        // world as it found it apart from rotation.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                // Neighbour shape updates are skipped so
                // rotating one section does not make the others react mid-loop.
                helper.getLevel().setBlock(pos, helper.getLevel().getBlockState(pos)
                        .setValue(NostalgiaCabinetBlock.FACING, facing), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }

            // Unit vectors for the cabinet's front and for its clockwise side, used both as ray
            // directions and to measure how far a hit lies from a centre.
            Vec3 front = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
            Direction side = facing.getClockWise();
            Vec3 sideways = new Vec3(side.getStepX(), 0.0, side.getStepZ());

            BlockPos consolePos = base.above();
            Vec3 consoleCenter = Vec3.atCenterOf(consolePos);
            VoxelShape console = helper.getLevel().getBlockState(consolePos)
                    .getShape(helper.getLevel(), consolePos);
            // The ray starts two blocks in front and runs toward the console centre. A hit more
            // than 0.99 ahead of centre means the outline reaches at least 0.49 past the cell's
            // front face, which is 0.5 from centre.
            BlockHitResult frontHit = console.clip(consoleCenter.add(front.scale(2.0)), consoleCenter, consolePos);
            helper.assertTrue(frontHit != null
                            && frontHit.getDirection() == facing
                            && frontHit.getLocation().subtract(consoleCenter).dot(front) > 0.99,
                    "Selection does not cover Project DIVA's projecting button deck");
            BlockHitResult sideHit = console.clip(consoleCenter.add(sideways.scale(2.0)), consoleCenter, consolePos);
            // The same kind of probe from the side: more than 0.57 means the outline sticks out at
            // least 0.07 past the side face.
            helper.assertTrue(sideHit != null && sideHit.getDirection() == side
                            && sideHit.getLocation().subtract(consoleCenter).dot(sideways) > 0.57,
                    "Selection does not cover the console's side overhang");

            BlockPos upperPos = base.above(2);
            // The probe point is moved 0.1 toward the back, so the sideways ray tests the topper's
            // width at a plane behind the cell centre.
            Vec3 upperCenter = Vec3.atCenterOf(upperPos).subtract(front.scale(0.1));
            VoxelShape upper = helper.getLevel().getBlockState(upperPos).getShape(helper.getLevel(), upperPos);
            BlockHitResult upperHit = upper.clip(upperCenter.add(sideways.scale(2.0)), upperCenter, upperPos);
            helper.assertTrue(upperHit != null && upperHit.getDirection() == side
                            && upperHit.getLocation().subtract(upperCenter).dot(sideways) > 0.63,
                    "The broad geometric topper lies outside selection bounds");

            VoxelShape lower = helper.getBlockState(NostalgiaCabinetGameTests.BASE)
                    .getCollisionShape(helper.getLevel(), base);
            // This point is 0.95 ahead of the base centre, which is 0.45 blocks outside the base
            // cell, under where the deck projects.
            Vec3 underDeck = Vec3.atCenterOf(base).add(front.scale(0.95));
            // A horizontal ray from one block further out must hit nothing, so the base has no
            // collision in that strip at mid height.
            helper.assertTrue(lower.clip(underDeck.add(front), underDeck, base) == null,
                    "Invisible collision fills the clearance beneath the button deck");
            // A ray dropping from 0.7 above the point must land on an upward face within 0.02 of
            // the top of the base cell, so there is collision just under the deck at the section
            // boundary.
            BlockHitResult ledgeHit = lower.clip(underDeck.add(0.0, 0.7, 0.0), underDeck, base);
            helper.assertTrue(ledgeHit != null && ledgeHit.getDirection() == Direction.UP
                            && ledgeHit.getLocation().y > base.getY() + 0.98,
                    "The projecting deck underside is missing collision at the section boundary");

            // The disc goes into the console section. The hand is then emptied so that using the
            // top section ejects the disc instead of inserting something.
            NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above());
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above(2), player);
            // Drops are searched within three blocks of the base. Because each pass discards its
            // disc at the end, exactly one music disc 13 is expected every time.
            List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0);
            helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                    "Project DIVA did not eject exactly one disc");
            ItemEntity disc = drops.getFirst();
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                // Collision boxes are local to their cell, so each one is moved to world
                // coordinates before it is tested against the disc's box.
                for (AABB box : helper.getLevel().getBlockState(pos)
                        .getCollisionShape(helper.getLevel(), pos).toAabbs()) {
                    helper.assertFalse(box.move(pos.getX(), pos.getY(), pos.getZ())
                                    .intersects(disc.getBoundingBox()),
                            "A newly ejected disc intersects Project DIVA collision facing " + facing);
                }
            }
            helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                    "World collision obstructs the ejected disc");
            // Removing the disc keeps it from being counted again on the next facing.
            disc.discard();
        }
        helper.succeed();
    }
}
