/*
 * Runs server-side game tests for the BeatStream cabinet, a three-section cabinet placed through
 * the shared Nostalgia test helpers. Two tests pass the BeatStream item to the Wacca suite's
 * generic routines, which cover per-section disc play and reloading a saved disc. The other two
 * tests loop over the four horizontal facings and build and tear down cabinets in the same
 * template each time. Each iteration ends by discarding nearby item entities, so the drop counts
 * checked in the next iteration see only that iteration's drops.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server-side coverage for the BeatStream cabinet's independent inventory and bounds. */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class BeatStreamCabinetGameTests {
	@GameTest(template = "nostalgia_test")
	public static void beatstreamEverySectionPlaysEjectsAndDropsOneCabinet(GameTestHelper helper) {
		WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper,
				JapaneseArcades.BEATSTREAM_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void beatstreamSavedDiscPlacementTicksReloadsAndEjects(GameTestHelper helper) {
		WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper,
				JapaneseArcades.BEATSTREAM_ITEM.get());
	}

	@GameTest(template = "nostalgia_test")
	public static void beatstreamRotatesAndLeavesAdjacentNostalgiaPlaying(GameTestHelper helper) {
		// The catalog entry under this id must exist and output the BeatStream item, so ordering
		// it cannot yield a different cabinet.
		var entry = ArcadeOrderCatalog.find(ResourceLocation.fromNamespaceAndPath(
				"japanesearcades", "beatstream"));
		helper.assertTrue(entry.isPresent() && entry.get().output()
				.is(JapaneseArcades.BEATSTREAM_ITEM.get()),
				"The independent BeatStream item is missing from the machine ordering catalog");

		for (Direction facing : Direction.Plane.HORIZONTAL) {
			Player builder = NostalgiaCabinetGameTests.player(helper, GameType.CREATIVE);
			// The player looks toward the opposite of facing, so the placed cabinet should end up
			// with FACING equal to facing, as asserted below.
			builder.setYRot(facing.getOpposite().toYRot());

			builder.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(JapaneseArcades.BEATSTREAM_ITEM.get()));
			helper.assertTrue(NostalgiaCabinetGameTests.place(helper, builder),
					"BeatStream placement failed facing " + facing);
			// The Nostalgia cabinet goes one block clockwise of the BeatStream base, so for every
			// facing their side faces sit flush against each other.
			BlockPos adjacentBase = NostalgiaCabinetGameTests.BASE.relative(facing.getClockWise());
			builder.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(JapaneseArcades.NOSTALGIA_OP3_ITEM.get()));
			helper.assertTrue(NostalgiaCabinetGameTests.place(helper, builder, adjacentBase),
					"Adjacent Nostalgia placement failed");

			// Sections 0, 1 and 2 are compared with Part.values()[0..2], so the PART check also
			// depends on the Part enum running from base to top.
			for (int section = 0; section < 3; section++) {
				helper.assertBlockPresent(JapaneseArcades.BEATSTREAM.get(),
						NostalgiaCabinetGameTests.BASE.above(section));
				helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section),
						NostalgiaCabinetBlock.PART, NostalgiaCabinetBlock.Part.values()[section]);
				helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section),
						NostalgiaCabinetBlock.FACING, facing);

				BlockPos beatStreamSection = helper.absolutePos(
						NostalgiaCabinetGameTests.BASE.above(section));
				BlockPos adjacentSection = helper.absolutePos(adjacentBase.above(section));
				VoxelShape beatStreamShape = helper.getLevel().getBlockState(beatStreamSection)
						.getCollisionShape(helper.getLevel(), beatStreamSection);
				VoxelShape adjacentShape = helper.getLevel().getBlockState(adjacentSection)
						.getCollisionShape(helper.getLevel(), adjacentSection);
				// Both collision bounding boxes are moved to world coordinates. AABB.intersects is
				// strict, so boxes that only touch at the shared face pass, and any real overlap
				// fails.
				helper.assertFalse(
						beatStreamShape.bounds().move(beatStreamSection.getX(),
										beatStreamSection.getY(), beatStreamSection.getZ())
								.intersects(adjacentShape.bounds().move(adjacentSection.getX(),
										adjacentSection.getY(), adjacentSection.getZ())),
						"Flush BeatStream and Nostalgia cabinets overlap facing " + facing);

				// Only the base may own a block entity. A non-null entity higher up would mean a
				// second disc inventory.
				if (section > 0) {
					helper.assertTrue(helper.getLevel().getBlockEntity(beatStreamSection) == null,
							"BeatStream created an extra disc inventory above its base");
				}
			}

			// Discs go in by clicking non-base sections of each cabinet. The drop and playback
			// checks below show which inventory each disc reached.
			builder.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(Items.MUSIC_DISC_13));
			helper.useBlock(NostalgiaCabinetGameTests.BASE.above(), builder);
			builder.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(Items.MUSIC_DISC_CAT));
			helper.useBlock(adjacentBase.above(2), builder);
			NostalgiaJukeboxBlockEntity adjacent = (NostalgiaJukeboxBlockEntity) helper
					.getBlockEntity(adjacentBase);

			// Breaking the topper as the creative player runs playerWillDestroy first, as a real
			// break does, and then removes the block without drops. All three BeatStream cells
			// must vanish while the neighbour keeps its sections.
			BlockPos topper = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(2));
			BlockState state = helper.getLevel().getBlockState(topper);
			state.getBlock().playerWillDestroy(helper.getLevel(), topper, state, builder);
			helper.getLevel().destroyBlock(topper, false, builder);
			for (int section = 0; section < 3; section++) {
				helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
				helper.assertBlockPresent(JapaneseArcades.NOSTALGIA_OP3.get(),
						adjacentBase.above(section));
			}
			helper.assertTrue(adjacent.getTheItem().is(Items.MUSIC_DISC_CAT)
					&& adjacent.getSongPlayer().isPlaying(),
					"Removing BeatStream changed the adjacent Nostalgia disc or playback");
			// Within three blocks of the base, disc 13 must drop exactly once, the neighbour's
			// disc must not drop, and the creative break must yield no cabinet item.
			helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3, 1);
			helper.assertItemEntityCountIs(Items.MUSIC_DISC_CAT, NostalgiaCabinetGameTests.BASE, 3, 0);
			helper.assertItemEntityCountIs(JapaneseArcades.BEATSTREAM_ITEM.get(),
					NostalgiaCabinetGameTests.BASE, 3, 0);

			// The neighbour is removed and stray items are discarded so the next facing starts
			// from an empty area.
			helper.getLevel().destroyBlock(helper.absolutePos(adjacentBase), false);
			discardDrops(helper);
		}
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void beatstreamRejectsBlockedTopAndDropsOnceAfterSupportRemoval(GameTestHelper helper) {
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			// A survival player is used so that placement consumes the item and losing support
			// produces a real drop.
			Player builder = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
			builder.setYRot(facing.getOpposite().toYRot());

			builder.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(JapaneseArcades.BEATSTREAM_ITEM.get()));
			// Stone in the topper cell must make the whole placement fail. The item stays in hand
			// with count 1, and neither the base nor the middle cell is filled.
			helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.STONE);
			helper.assertFalse(NostalgiaCabinetGameTests.place(helper, builder),
					"BeatStream replaced an occupied topper cell");
			helper.assertTrue(builder.getMainHandItem().getCount() == 1,
					"Blocked placement consumed BeatStream");
			helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE);
			helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above());

			helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.AIR);
			helper.assertTrue(NostalgiaCabinetGameTests.place(helper, builder),
					"BeatStream could not place after the obstruction was removed");
			// Removing the block under the base, which drops nothing itself, must bring down all
			// three sections and drop exactly one BeatStream item and no Nostalgia item.
			helper.getLevel().destroyBlock(
					helper.absolutePos(NostalgiaCabinetGameTests.BASE.below()), false);
			for (int section = 0; section < 3; section++) {
				helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
			}
			helper.assertItemEntityCountIs(JapaneseArcades.BEATSTREAM_ITEM.get(),
					NostalgiaCabinetGameTests.BASE, 3, 1);
			helper.assertItemEntityCountIs(JapaneseArcades.NOSTALGIA_OP3_ITEM.get(),
					NostalgiaCabinetGameTests.BASE, 3, 0);
			discardDrops(helper);
		}
		helper.succeed();
	}

	/**
	 * Discards item entities within five blocks of the base, which covers the three-block radius
	 * the count assertions inspect.
	 */
	private static void discardDrops(GameTestHelper helper) {
		helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0D)
				.forEach(item -> item.discard());
	}
}
