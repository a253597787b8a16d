/*
 * Game tests for the MUSECA cabinet, three of which run shared cabinet routines with the MUSECA
 * item. The fourth turns all three sections to each horizontal facing in turn and clips rays
 * against their shapes. Those rays check that the console selection reaches the spinner deck front
 * and side, that the marquee ornament lies inside its selection, and that the pedal has low
 * collision with empty space beside it. It then ejects a disc in that facing and checks that the
 * item overlaps neither the cabinet nor other world collision.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class MusecaCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void musecaEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper,
            JapaneseArcades.MUSECA_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void musecaSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
        WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper,
            JapaneseArcades.MUSECA_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void musecaCreativeRemovalLeavesAdjacentGrooveCoasterPlaying(GameTestHelper helper) {
        // Groove Coaster is passed as the second cabinet, the neighbour named in the routine.
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(
            helper, JapaneseArcades.MUSECA_ITEM.get(), JapaneseArcades.GROOVE_COASTER_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void musecaOverhangPedalAndDiscClearanceWorkInEveryFacing(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL, JapaneseArcades.MUSECA_ITEM.get());
        BlockPos base = helper.absolutePos(NostalgiaCabinetGameTests.BASE);

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                // The change goes to clients without neighbour updates, so rotating a
                // section does not break the cabinet.
                helper.getLevel().setBlock(pos, helper.getLevel().getBlockState(pos)
                    .setValue(MusecaCabinetBlock.FACING, facing), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // front points out of the cabinet face and sideways to its clockwise side, both unit
            // vectors in the horizontal plane.
            Vec3 front = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
            Direction side = facing.getClockWise();
            Vec3 sideways = new Vec3(side.getStepX(), 0.0, side.getStepZ());
            BlockPos consolePos = base.above();
            Vec3 consoleCenter = Vec3.atCenterOf(consolePos);
            VoxelShape console = helper.getLevel().getBlockState(consolePos)
                .getShape(helper.getLevel(), consolePos);
            // The ray runs from two blocks out toward the centre. Its hit must face along facing
            // and lie more than 0.95 from the centre, nearly half a block past the plain face at
            // 0.5.
            BlockHitResult frontHit = console.clip(consoleCenter.add(front.scale(2.0)), consoleCenter, consolePos);
            helper.assertTrue(frontHit != null && frontHit.getDirection() == facing
                    && frontHit.getLocation().subtract(consoleCenter).dot(front) > 0.95,
                "Selection does not cover MUSECA's projecting spinner deck");
            // The side hit must lie more than 0.65 out, beyond the block edge at 0.5.
            BlockHitResult sideHit = console.clip(consoleCenter.add(sideways.scale(2.0)), consoleCenter, consolePos);
            helper.assertTrue(sideHit != null && sideHit.getDirection() == side
                    && sideHit.getLocation().subtract(consoleCenter).dot(sideways) > 0.65,
                "Selection does not cover the spinner deck's side overhang");
            BlockPos upperPos = base.above(2);
            // The ray origin sits 0.26 behind the centre, and the ornament must reach more than
            // 0.6 sideways from there.
            Vec3 upperCenter = Vec3.atCenterOf(upperPos).subtract(front.scale(0.26));
            VoxelShape upper = helper.getLevel().getBlockState(upperPos).getShape(helper.getLevel(), upperPos);
            BlockHitResult upperHit = upper.clip(upperCenter.add(sideways.scale(2.0)), upperCenter, upperPos);
            helper.assertTrue(upperHit != null && upperHit.getLocation().subtract(upperCenter).dot(sideways) > 0.6,
                "The marquee ornament lies outside selection bounds");

            VoxelShape body = helper.getBlockState(NostalgiaCabinetGameTests.BASE)
                .getCollisionShape(helper.getLevel(), base);
            Vec3 overPedal = Vec3.atCenterOf(base).add(front.scale(1.1));
            // The ray drops one block from 1.1 in front of the base centre, which is 1.6 blocks or
            // 25.6 sixteenths out, inside the pedal's 22.8 to 27.95. The pedal top is 2.3/16,
            // about 0.14, below the 0.2 limit.
            BlockHitResult pedalHit = body.clip(overPedal, overPedal.add(0.0, -1.0, 0.0), base);
            helper.assertTrue(pedalHit != null && pedalHit.getDirection() == Direction.UP
                    && pedalHit.getLocation().y < base.getY() + 0.2,
                "The projecting pedal is missing low collision");
            // Moving half a block sideways puts the ray 8 sixteenths off the centre line, at 0 or
            // 16, outside the pedal's 4 to 12 width, so no hit is expected.
            Vec3 besidePedal = overPedal.add(sideways.scale(0.5));
            helper.assertTrue(body.clip(besidePedal, besidePedal.add(0.0, -1.0, 0.0), base) == null,
                "Invisible collision fills the space beside the narrow pedal");

            NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above());
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above(2), player);
            List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0);
            helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                "MUSECA did not eject exactly one disc");
            ItemEntity disc = drops.getFirst();
            for (int section = 0; section < 3; section++) {
                BlockPos pos = base.above(section);
                // Collision boxes are local to their block, so each is moved by the block position
                // before it is compared with the disc's world box.
                for (AABB box : helper.getLevel().getBlockState(pos)
                    .getCollisionShape(helper.getLevel(), pos).toAabbs()) {
                    helper.assertFalse(box.move(pos.getX(), pos.getY(), pos.getZ())
                            .intersects(disc.getBoundingBox()),
                        "A newly ejected disc intersects MUSECA collision facing " + facing);
                }
            }
            helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                "World collision obstructs the ejected disc");
            // Removing the disc keeps it out of the next facing's drop count, which must find
            // exactly one item.
            disc.discard();
        }
        helper.succeed();
    }
}
