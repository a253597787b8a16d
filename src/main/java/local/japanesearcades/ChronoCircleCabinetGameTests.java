/*
 * Game tests for the Chrono Circle cabinet, all run in the "nostalgia_test" template. Three tests
 * pass the cabinet item to shared routines in other test classes: one covers playback and
 * ejection, one covers saved disc placement, and one covers creative removal next to a Project
 * Diva cabinet. The fourth builds a survival cabinet and turns its three stacked sections to each
 * horizontal facing. For each facing it casts rays at the selection and collision shapes, then
 * ejects a disc and checks that the dropped item is clear of every collision box.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ChronoCircleCabinetGameTests {
	@GameTest(template = "nostalgia_test")
	public static void chronoCircleEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
		WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper, JapaneseArcades.CHRONO_CIRCLE_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void chronoCircleSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
		WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper, JapaneseArcades.CHRONO_CIRCLE_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void chronoCircleCreativeRemovalLeavesAdjacentProjectDivaPlaying(GameTestHelper helper) {
		SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(
			helper, JapaneseArcades.CHRONO_CIRCLE_ITEM.get(), JapaneseArcades.PROJECT_DIVA_ITEM.get()
		);
	}

	@GameTest(template = "nostalgia_test")
	public static void chronoCircleClockPlatformAndDiscClearanceWorkInEveryFacing(GameTestHelper helper) {
		Player player = NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL, JapaneseArcades.CHRONO_CIRCLE_ITEM.get());
		BlockPos base = helper.absolutePos(NostalgiaCabinetGameTests.BASE);
		// Every facing runs on the same cabinet in turn, so the sections must be rotated again and
		// the previous disc removed before each pass.
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			for (int section = 0; section < 3; section++) {
				BlockPos pos = base.above(section);
				// 18: notify clients without triggering neighbor shape updates
				helper.getLevel().setBlock(
					pos, helper.getLevel().getBlockState(pos).setValue(NostalgiaCabinetBlock.FACING, facing), 18
				);
			}

			// Unit vectors in the horizontal plane: for NORTH, front is (0, 0, -1), and the
			// clockwise side is EAST, (1, 0, 0).
			Vec3 front = new Vec3(facing.getStepX(), 0.0D, facing.getStepZ());
			Direction side = facing.getClockWise();
			Vec3 sideways = new Vec3(side.getStepX(), 0.0D, side.getStepZ());
			BlockPos consolePos = base.above();
			Vec3 consoleCenter = Vec3.atCenterOf(consolePos);
			VoxelShape console = helper.getLevel().getBlockState(consolePos).getShape(helper.getLevel(), consolePos);
			// The ray starts two blocks in front and runs back to the centre, so the first face it
			// meets is the outermost front face. A dot product above 0.89 means the shape reaches
			// 0.39 past the block's own face, which sits at 0.5.
			BlockHitResult frontHit = console.clip(consoleCenter.add(front.scale(2.0D)), consoleCenter, consolePos);
			helper.assertTrue(
				frontHit != null && frontHit.getDirection() == facing
					&& frontHit.getLocation().subtract(consoleCenter).dot(front) > 0.89D,
				"Selection does not cover the forward clock controls"
			);
			// The side ray works the same way: above 0.65 means the shape overhangs the block's
			// side by more than 0.15.
			BlockHitResult sideHit = console.clip(consoleCenter.add(sideways.scale(2.0D)), consoleCenter, consolePos);
			helper.assertTrue(
				sideHit != null && sideHit.getDirection() == side
					&& sideHit.getLocation().subtract(consoleCenter).dot(sideways) > 0.65D,
				"Selection does not cover the clock face's side overhang"
			);
			BlockPos upperPos = base.above(2);
			Vec3 upperCenter = Vec3.atCenterOf(upperPos);
			VoxelShape upper = helper.getLevel().getBlockState(upperPos).getShape(helper.getLevel(), upperPos);
			BlockHitResult upperHit = upper.clip(upperCenter.add(sideways.scale(2.0D)), upperCenter, upperPos);
			helper.assertTrue(
				upperHit != null && upperHit.getDirection() == side
					&& upperHit.getLocation().subtract(upperCenter).dot(sideways) > 0.65D,
				"The character hood lies outside selection bounds"
			);
			// This check uses the collision shape, not the selection shape. The ray runs at 0.49
			// above the centre, just under the top of the base block, and above 0.59 means
			// collision sticks out more than 0.09 past the side face.
			VoxelShape lower = helper.getBlockState(NostalgiaCabinetGameTests.BASE).getCollisionShape(helper.getLevel(), base);
			Vec3 lowerClock = Vec3.atCenterOf(base).add(0.0D, 0.49D, 0.0D);
			BlockHitResult lowerClockHit = lower.clip(lowerClock.add(sideways.scale(2.0D)), lowerClock, base);
			helper.assertTrue(
				lowerClockHit != null && lowerClockHit.getDirection() == side
					&& lowerClockHit.getLocation().subtract(lowerClock).dot(sideways) > 0.59D,
				"The reclined clock's lower edge is missing collision at the section boundary"
			);
			// This point is 1.15 in front of the base centre, 0.65 past the front face. Rays drop
			// one block from three points spread 0.55 to each side. Each must land on an upward
			// face lower than 0.12 above the base, so the platform is low and at least 1.1 blocks
			// wide.
			Vec3 abovePlatform = Vec3.atCenterOf(base).add(front.scale(1.15D));
			for (double offset : new double[] {-0.55D, 0.0D, 0.55D}) {
				Vec3 point = abovePlatform.add(sideways.scale(offset));
				BlockHitResult hit = lower.clip(point, point.add(0.0D, -1.0D, 0.0D), base);
				helper.assertTrue(
					hit != null && hit.getDirection() == Direction.UP && hit.getLocation().y < base.getY() + 0.12D,
					"The broad floor platform is missing low collision"
				);
			}
			// A ray from one block further out back to the point above the platform must hit
			// nothing, so no collision fills the space over the platform.
			helper.assertTrue(
				lower.clip(abovePlatform.add(front), abovePlatform, base) == null,
				"Invisible collision fills the space above the low floor platform"
			);

			// A disc goes into the middle section, then the top section is used with an empty hand
			// to eject it. The drop search covers 3 blocks around BASE.
			NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above());
			player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			helper.useBlock(NostalgiaCabinetGameTests.BASE.above(2), player);
			List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 3.0D);
			helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13), "Chrono Circle did not eject exactly one disc");
			ItemEntity disc = drops.getFirst();
			for (int section = 0; section < 3; section++) {
				BlockPos pos = base.above(section);
				// Collision boxes are relative to their block, so each one is shifted by pos into
				// world coordinates before it is compared with the entity's bounding box.
				for (AABB box : helper.getLevel().getBlockState(pos).getCollisionShape(helper.getLevel(), pos).toAabbs()) {
					helper.assertFalse(box.move(pos.getX(), pos.getY(), pos.getZ()).intersects(disc.getBoundingBox()),
						"A newly ejected disc intersects Chrono Circle collision facing " + facing);
				}
			}
			// This is wider than the per-section loop, because it also covers blocks around the
			// cabinet.
			helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()), "World collision obstructs the ejected disc");
			// Without this discard, the next facing would find two item entities and fail the
			// exactly-one check.
			disc.discard();
		}
		helper.succeed();
	}
}
