/*
 * Game tests for the CHUNITHM cabinet. Three tests pass the item to shared routines for playback
 * and ejection, for saved placement, and for creative removal next to a WACCA cabinet. The fourth
 * checks, for every horizontal facing, that the selection shape of each upper section reaches well
 * in front of its block column.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ChunithmCabinetGameTests {
	@GameTest(template = "nostalgia_test")
	public static void chunithmEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
		WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper, JapaneseArcades.CHUNITHM_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void chunithmSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
		WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper, JapaneseArcades.CHUNITHM_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void chunithmCreativeRemovalLeavesAdjacentWaccaPlaying(GameTestHelper helper) {
		SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(helper, JapaneseArcades.CHUNITHM_ITEM.get(), JapaneseArcades.WACCA_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void chunithmOverhangingWingsCanBeSelectedInEveryFacing(GameTestHelper helper) {
		NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL, JapaneseArcades.CHUNITHM_ITEM.get());
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			// Only sections 1 and 2 are checked; the base section is skipped.
			for (int section = 1; section < 3; section++) {
				BlockPos pos = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section));
				// The rotated state is built in memory and never written to the level, so its
				// shape is read straight from the state at pos.
				BlockState state = helper.getBlockState(NostalgiaCabinetGameTests.BASE.above(section))
					.setValue(NostalgiaCabinetBlock.FACING, facing);
				Vec3 center = Vec3.atCenterOf(pos);
				Vec3 towardFront = new Vec3(facing.getStepX(), 0.0D, facing.getStepZ());
				// The ray runs from two blocks in front back to the centre. A dot product above
				// 0.8 means the shape extends more than 0.3 past the block's front face, which
				// sits at 0.5.
				BlockHitResult hit = state.getShape(helper.getLevel(), pos)
					.clip(center.add(towardFront.scale(2.0D)), center, pos);
				// The null check has to come first because the next assertions read hit.
				helper.assertTrue(hit != null, "Selection ray missed an upper cabinet section facing " + facing);
				helper.assertTrue(hit.getDirection() == facing, "Selection hit the wrong face of the rotated wing enclosure");
				helper.assertTrue(hit.getLocation().subtract(center).dot(towardFront) > 0.8D,
					"Selection does not extend far enough in front of the placement column to cover the acrylic wing");
			}
		}
		helper.succeed();
	}
}
