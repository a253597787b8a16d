/*
 * Game tests that put the Initial D cabinet through real placement, breaking, seating and disc use
 * inside the shared "nostalgia_test" structure. The cabinet() helper places it the way a survival
 * player's click does, on a stone floor. It then checks all seven sections, their facing, and that
 * only the first section holds a disc inventory. Seat tests aim a real player's view at the seat,
 * ray-pick along it and then click, so mounting goes through the same path as play. Helper calls
 * take positions relative to the structure, while raw level calls go through absolutePos. Loops
 * clear drops after each round so item counts start from zero.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class InitialDCabinetGameTests {

	/**
	 * The row is used as an ordinal into Section, so rows 0 to 6 reach the seven sections that
	 * every loop here walks.
	 */
	private static BlockPos section(BlockPos anchor, Direction direction, int row) {
		return InitialDCabinetBlock.sectionPosition(anchor, direction,
				InitialDCabinetBlock.Section.values()[row]);
	}

	/**
	 * Stone goes under the anchor and the two cells after it along the facing; the floor-loss test
	 * treats exactly these three blocks as the cabinet's support.
	 */
	private static void floors(GameTestHelper helper, BlockPos anchor, Direction direction) {
		for (int row = 0; row < 3; row++) {
			helper.setBlock(anchor.relative(direction, row).below(), Blocks.STONE);
		}
	}

	/**
	 * An 8 by 8 stone floor at height 0 gives seated players ground to step off onto around the
	 * cabinet.
	 */
	private static void aisleFloor(GameTestHelper helper) {
		for (int x = 0; x <= 7; x++) {
			for (int z = 0; z <= 7; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
			}
		}
	}

	/**
	 * Builds a right-click on the top face of the block under the anchor, so the item places at
	 * the anchor. The player is turned to face opposite the direction, and cabinet() then asserts
	 * FACING equals the direction. Returns false when placement is rejected, which the
	 * blocked-cell test relies on.
	 */
	private static boolean place(GameTestHelper helper, Player player, BlockPos anchor,
			Direction direction) {
		player.setYRot(direction.getOpposite().toYRot());
		BlockPos support = helper.absolutePos(anchor.below());
		// The hit point is the support's centre raised half a block, the middle of its top face.
		BlockHitResult hit = new BlockHitResult(
				Vec3.atCenterOf(support).add(0.0D, 0.5D, 0.0D),
				Direction.UP, support, false);
		BlockPlaceContext context = new BlockPlaceContext(player,
				InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
		return ((BlockItem) player.getMainHandItem().getItem())
				.place(context).consumesAction();
	}

	/**
	 * Places one cabinet and verifies every section. It returns the placing survival player so a
	 * caller can use it later as the operator for disc interactions.
	 */
	private static Player cabinet(GameTestHelper helper, BlockPos anchor, Direction direction) {
		Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
		floors(helper, anchor, direction);
		player.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(JapaneseArcades.INITIAL_D_ITEM.get()));
		helper.assertTrue(place(helper, player, anchor, direction),
				"Initial D placement failed facing " + direction);
		for (int row = 0; row < 7; row++) {
			BlockPos position = section(anchor, direction, row);
			helper.assertBlockPresent(JapaneseArcades.INITIAL_D.get(), position);
			helper.assertBlockProperty(position, InitialDCabinetBlock.SECTION,
					InitialDCabinetBlock.Section.values()[row]);
			helper.assertBlockProperty(position, InitialDCabinetBlock.FACING, direction);
			// Only section 0 may carry the jukebox block entity; any other section with a block
			// entity would be a second disc inventory.
			helper.assertTrue(row == 0
					? helper.getBlockEntity(position) instanceof NostalgiaJukeboxBlockEntity
					: helper.getLevel().getBlockEntity(helper.absolutePos(position)) == null,
					"Seat or controls created an extra disc inventory");
		}
		return player;
	}

	private static void gone(GameTestHelper helper, BlockPos anchor, Direction direction) {
		for (int row = 0; row < 7; row++) {
			helper.assertBlockPresent(Blocks.AIR, section(anchor, direction, row));
		}
	}

	/**
	 * Discards every item entity within 5 blocks of the base, so the next round's count assertions
	 * see only their own drops.
	 */
	private static void drops(GameTestHelper helper) {
		helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0D)
				.forEach(item -> item.discard());
	}

	/**
	 * Calls playerWillDestroy before a drop-less destroyBlock, so the block's own break hook runs
	 * with the creative player, as it does when a real player breaks it.
	 */
	private static void creativeRemove(GameTestHelper helper, Player player, BlockPos relative) {
		BlockPos actual = helper.absolutePos(relative);
		BlockState state = helper.getLevel().getBlockState(actual);
		state.getBlock().playerWillDestroy(helper.getLevel(), actual, state, player);
		helper.getLevel().destroyBlock(actual, false, player);
	}

	@GameTest(template = "nostalgia_test")
	public static void initialDSevenCellsRemoveOnceAndStayInsideOneColumn(GameTestHelper helper) {
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			// Survival: collision stays inside each cell and breaking any cell drops the cabinet and disc once.
			for (int clicked = 0; clicked < 7; clicked++) {
				Player player = cabinet(helper, NostalgiaCabinetGameTests.BASE, direction);
				// Collision boxes are in block-local coordinates. Keeping X and Z within 0 to 1
				// means no section reaches into a neighbouring cell.
				for (int row = 0; row < 7; row++) {
					BlockPos position = helper.absolutePos(
							section(NostalgiaCabinetGameTests.BASE, direction, row));
					for (AABB box : helper.getLevel().getBlockState(
							position).getCollisionShape(helper.getLevel(), position).toAabbs()) {
						helper.assertTrue(box.minX >= 0.0D && box.maxX <= 1.0D
								&& box.minZ >= 0.0D && box.maxZ <= 1.0D,
								"Collision overhang would overlap the next cabinet in a row");
					}
				}
				// A disc goes into the cabinet through section 1. Breaking any section must then
				// release that disc exactly once, alongside exactly one cabinet item.
				NostalgiaCabinetGameTests.insert(helper, player,
						section(NostalgiaCabinetGameTests.BASE, direction, 1));
				helper.getLevel().destroyBlock(helper.absolutePos(
						section(NostalgiaCabinetGameTests.BASE, direction, clicked)), true);
				gone(helper, NostalgiaCabinetGameTests.BASE, direction);
				helper.assertItemEntityCountIs(JapaneseArcades.INITIAL_D_ITEM.get(),
						NostalgiaCabinetGameTests.BASE, 5.0D, 1);
				helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE,
						5.0D, 1);
				drops(helper);
			}

			// Creative: any click clears the whole cabinet but two adjacent columns are independent.
			for (int clicked = 0; clicked < 7; clicked++) {
				cabinet(helper, NostalgiaCabinetGameTests.BASE, direction);
				// The second cabinet stands one block clockwise, side by side with the first and
				// facing the same way.
				BlockPos adjacent = NostalgiaCabinetGameTests.BASE.relative(direction.getClockWise());
				cabinet(helper, adjacent, direction);
				Player creative = NostalgiaCabinetGameTests.player(helper, GameType.CREATIVE);
				creativeRemove(helper, creative, section(NostalgiaCabinetGameTests.BASE, direction, clicked));
				gone(helper, NostalgiaCabinetGameTests.BASE, direction);
				for (int row = 0; row < 7; row++) {
					helper.assertBlockPresent(JapaneseArcades.INITIAL_D.get(),
							section(adjacent, direction, row));
				}
				// Creative removal must drop no cabinet item.
				helper.assertItemEntityCountIs(JapaneseArcades.INITIAL_D_ITEM.get(),
						NostalgiaCabinetGameTests.BASE, 5.0D, 0);
				// Clearing the neighbour through its anchor alone relies on the whole-cabinet
				// removal the loop has just proven.
				creativeRemove(helper, creative, adjacent);
			}
		}
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void initialDBlockedCellsAndMissingFloorNeverLeaveFragments(GameTestHelper helper) {
		// Any occupied seat or controls cell must reject placement without consuming the item.
		Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			// Each of sections 1 to 6 is blocked in turn with stone, and is cleared again before
			// the next row.
			for (int blocked = 1; blocked < 7; blocked++) {
				floors(helper, NostalgiaCabinetGameTests.BASE, direction);
				BlockPos obstacle = section(NostalgiaCabinetGameTests.BASE, direction, blocked);
				helper.setBlock(obstacle, Blocks.STONE);
				// Two items are given so that a consumed item would show as a count of 1.
				player.setItemInHand(InteractionHand.MAIN_HAND,
						new ItemStack(JapaneseArcades.INITIAL_D_ITEM.get(), 2));
				helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, direction),
						"Cabinet placed through occupied controls or seat");
				helper.assertTrue(player.getMainHandItem().getCount() == 2,
						"Blocked placement consumed an item");
				// A rejected placement must not leave a lone block at the anchor either.
				helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE);
				helper.setBlock(obstacle, Blocks.AIR);
			}

			// Losing any supporting floor block removes the whole cabinet with a single drop.
			for (int row = 0; row < 3; row++) {
				cabinet(helper, NostalgiaCabinetGameTests.BASE, direction);
				helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE
						.relative(direction, row).below()), false);
				gone(helper, NostalgiaCabinetGameTests.BASE, direction);
				helper.assertItemEntityCountIs(JapaneseArcades.INITIAL_D_ITEM.get(),
						NostalgiaCabinetGameTests.BASE, 4.0D, 1);
				drops(helper);
			}
		}
		helper.succeed();
	}

	/**
	 * Puts the player where a view line hits the seat cell. The target is the centre of the cell
	 * two blocks along the facing, moved 0.32 further along it and 0.6 up. The eye sits one block
	 * further out and 0.6 higher. For NORTH the step is (0, -1), so the view delta is (0, -0.6,
	 * 1). Returns section 6, the position later clicked.
	 */
	private static BlockPos aimSeat(GameTestHelper helper, ServerPlayer player, BlockPos anchor,
			Direction direction) {
		BlockPos actualAnchor = helper.absolutePos(anchor);
		Vec3 seat = Vec3.atCenterOf(actualAnchor.relative(direction, 2))
				.add(direction.getStepX() * 0.32D, 0.6D, direction.getStepZ() * 0.32D);
		Vec3 eye = seat.add(direction.getStepX(), 0.6D, direction.getStepZ());
		// Feet go one eye height below the chosen eye point, so changing the player's scale
		// changes where they stand. The scale test re-aims after resizing for this reason.
		player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
		Vec3 delta = seat.subtract(eye);
		// Minecraft yaw 0 looks toward +Z, with look x = -sin(yaw) and z = cos(yaw). So atan2(-dx,
		// dz) recovers it: for NORTH, atan2(0, 1) = 0, which looks south toward the seat.
		float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		player.setYRot(yaw);
		player.setYHeadRot(yaw);
		// Positive pitch looks down. For NORTH, -atan2(-0.6, 1) is about 31 degrees downward.
		player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y,
				Math.sqrt(delta.x * delta.x + delta.z * delta.z))));
		// The hand is emptied because seat mounting rejects a held item, as the held-stick check
		// below shows.
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		return section(anchor, direction, 6);
	}

	private static InitialDSeatEntity sit(GameTestHelper helper, ServerPlayer player,
			BlockPos anchor, Direction direction) {
		BlockPos seat = aimSeat(helper, player, anchor, direction);
		// Picks along the view within the player's block reach, ignoring fluids. This proves the
		// click below could come from the player's own line of sight.
		HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
		// Depth 2 is the section value the seat click is expected to land on; any other hit means
		// the fixture view is blocked.
		helper.assertTrue(hit instanceof BlockHitResult block
				&& (helper.getLevel().getBlockState(block.getBlockPos()).is(JapaneseArcades.INITIAL_D.get())
				&& helper.getLevel().getBlockState(block.getBlockPos()).getValue(
				InitialDCabinetBlock.SECTION).depth == 2),
				"The fixture must have an unobstructed view of the seat");
		helper.useBlock(seat, player);
		helper.assertTrue(player.getVehicle() instanceof InitialDSeatEntity,
				"An empty-hand seat click failed to mount");
		return (InitialDSeatEntity) player.getVehicle();
	}

	@GameTest(template = "nostalgia_test")
	public static void initialDSeatFacesMonitorIsExclusiveAndSneakDismountsEveryFacing(GameTestHelper helper) {
		aisleFloor(helper);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			cabinet(helper, NostalgiaCabinetGameTests.BASE, direction);
			ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper,
					"InitialDRider", GameType.SURVIVAL);
			ServerPlayer second = GachaponTransactionGameTests.createPlayer(helper,
					"InitialDVisitor", GameType.SURVIVAL);
			InitialDSeatEntity seat = sit(helper, player, NostalgiaCabinetGameTests.BASE,
					direction);
			// The seat records the cabinet's absolute anchor, not the clicked cell, and carries
			// exactly one passenger.
			helper.assertTrue(seat.getAnchor().equals(helper.absolutePos(
					NostalgiaCabinetGameTests.BASE)) && seat.getPassengers().size() == 1,
					"Seat must bind one player to the clicked cabinet");
			// Wrapping the yaw difference into -180 to 180 lets 360-degree equivalents pass. The
			// rider must match the placer's yaw, which is the direction's opposite.
			helper.assertTrue(Math.abs(Mth.wrapDegrees(
					player.getYRot() - direction.getOpposite().toYRot())) < 0.1D,
					"The seated player faces away from the monitor");
			helper.assertFalse(seat.save(new CompoundTag()),
					"An occupied utility seat must not persist a ghost vehicle");

			// The second player clicks the same occupied seat from the same aimed spot.
			BlockPos opposite = aimSeat(helper, second, NostalgiaCabinetGameTests.BASE, direction);
			helper.useBlock(opposite, second);
			helper.assertTrue(!second.isPassenger() && player.getVehicle() == seat
					&& seat.getPassengers().size() == 1,
					"Another visitor stole or joined an occupied seat");

			// Holding sneak and ticking the seat once must both dismount the rider and remove the
			// seat entity.
			player.setShiftKeyDown(true);
			seat.tick();
			helper.assertTrue(!player.isPassenger() && seat.isRemoved(),
					"Sneaking failed to dismount and remove the riding anchor");
			// The rider's bounding box must be free of blocks after being moved off the seat.
			helper.assertTrue(helper.getLevel().noCollision(player, player.getBoundingBox()),
					"Dismount placed the rider inside solid geometry");
			helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
			drops(helper);
		}
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void initialDFullRowDismountUsesTheRearAisle(GameTestHelper helper) {
		aisleFloor(helper);
		Direction direction = Direction.NORTH;
		cabinet(helper, NostalgiaCabinetGameTests.BASE, direction);
		cabinet(helper, NostalgiaCabinetGameTests.BASE.east(), direction);
		cabinet(helper, NostalgiaCabinetGameTests.BASE.west(), direction);
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper,
				"InitialDRow", GameType.SURVIVAL);
		InitialDSeatEntity seat = sit(helper, player, NostalgiaCabinetGameTests.BASE, direction);
		player.stopRiding();
		seat.tick();
		// With cabinets on both sides, the expected exit is the centre of the cell three steps
		// along the facing, just past the cabinet's back row.
		Vec3 rear = helper.absolutePos(NostalgiaCabinetGameTests.BASE.relative(direction, 3)).getCenter();
		helper.assertTrue(Math.abs(player.getX() - rear.x) < 0.01D
				&& Math.abs(player.getZ() - rear.z) < 0.01D,
				"With both side exits occupied, dismount must choose the clear rear aisle");
		helper.assertTrue(helper.getLevel().noCollision(player, player.getBoundingBox()),
				"Rear dismount intersects another cabinet");
		for (int row = 0; row < 7; row++) {
			helper.assertBlockPresent(JapaneseArcades.INITIAL_D.get(),
					section(NostalgiaCabinetGameTests.BASE.east(), direction, row));
			helper.assertBlockPresent(JapaneseArcades.INITIAL_D.get(),
					section(NostalgiaCabinetGameTests.BASE.west(), direction, row));
		}
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void initialDSeatRejectsRemoteSpectatorHeldItemAndBlockedHeadroom(
			GameTestHelper helper) {
		aisleFloor(helper);
		cabinet(helper, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper,
				"InitialDChecks", GameType.SURVIVAL);
		BlockPos opposite = aimSeat(helper, player, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
		// mount() takes the absolute position, unlike the helper methods.
		BlockPos clicked = helper.absolutePos(opposite);

		// Each rejection below changes one condition and re-aims afterwards. Re-aiming restores
		// the position and clears the hand, so only that one condition differs per check.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
		helper.assertFalse(InitialDSeatEntity.mount(player, clicked),
				"A held item bypassed the empty-hand seat interaction");
		aimSeat(helper, player, NostalgiaCabinetGameTests.BASE, Direction.NORTH);

		// Moving 15 blocks toward north puts the player far beyond reach of the seat cell.
		player.setPos(player.getX(), player.getY(), player.getZ() - 15.0D);
		helper.assertFalse(InitialDSeatEntity.mount(player, clicked),
				"A remote forged seat interaction mounted a player");
		aimSeat(helper, player, NostalgiaCabinetGameTests.BASE, Direction.NORTH);

		player.setGameMode(GameType.SPECTATOR);
		helper.assertFalse(InitialDSeatEntity.mount(player, clicked), "A spectator mounted a seat");
		player.setGameMode(GameType.SURVIVAL);

		// A 1.2 scale makes the player taller. Stone directly above the seat section then leaves
		// too little headroom to mount.
		player.getAttribute(Attributes.SCALE).setBaseValue(1.2D);
		player.refreshDimensions();
		aimSeat(helper, player, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
		helper.setBlock(section(NostalgiaCabinetGameTests.BASE, Direction.NORTH, 6).above(),
				Blocks.STONE);
		helper.assertFalse(InitialDSeatEntity.mount(player, clicked),
				"An enlarged player's head clipped through the low ceiling");
		// None of the rejected attempts may leave a seat entity behind.
		helper.assertTrue(helper.getEntities(JapaneseArcades.INITIAL_D_SEAT.get(),
				NostalgiaCabinetGameTests.BASE, 5.0D).isEmpty(),
				"Rejected requests left orphan riding anchors");
		helper.setBlock(section(NostalgiaCabinetGameTests.BASE, Direction.NORTH, 6).above(),
				Blocks.AIR);
		// With the ceiling removed, the same enlarged, aimed player must mount. This shows that
		// only the headroom blocked the previous try.
		helper.assertTrue(InitialDSeatEntity.mount(player, clicked),
				"Removing the low ceiling failed to allow the otherwise valid seat interaction");
		helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void initialDRemovalSupportLossAndLogoutCleanUpOccupiedSeats(GameTestHelper helper) {
		aisleFloor(helper);
		// Modes are 0 for breaking a non-seat section with drops, 1 for breaking the third floor
		// block, and 2 for the rider logging out. Each mode must free the rider and remove the
		// seat.
		for (int mode = 0; mode < 3; mode++) {
			cabinet(helper, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
			ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper,
					"InitialDCleanup", GameType.SURVIVAL);
			InitialDSeatEntity seat = sit(helper, player, NostalgiaCabinetGameTests.BASE,
					Direction.NORTH);
			if (mode == 0) {
				helper.getLevel().destroyBlock(helper.absolutePos(
						section(NostalgiaCabinetGameTests.BASE, Direction.NORTH, 4)), true);
			} else if (mode == 1) {
				helper.getLevel().destroyBlock(helper.absolutePos(
						NostalgiaCabinetGameTests.BASE.north(2).below()), false);
			} else {
				// Removing the player from the server list is the logout path.
				helper.getLevel().getServer().getPlayerList().remove(player);
			}
			helper.assertTrue(!player.isPassenger() && seat.isRemoved(),
					"Seat anchor survived removal, support loss or logout");
			helper.assertTrue(helper.getLevel().noCollision(player, player.getBoundingBox()),
					"Seat cleanup failed to move the rider to a safe exit");
			// Logout leaves the cabinet standing, so it is broken here before the shared gone()
			// check.
			if (mode == 2) {
				helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
			}
			gone(helper, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
			drops(helper);
			// The floor is re-laid each round before the next cabinet is placed.
			aisleFloor(helper);
		}
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test", timeoutTicks = 80)
	public static void initialDSavedJukeboxPlaysWhileSeatedAndEjectsClearOfTheChair(
			GameTestHelper helper) {
		aisleFloor(helper);
		Player operator = cabinet(helper, NostalgiaCabinetGameTests.BASE, Direction.NORTH);
		NostalgiaCabinetGameTests.insert(helper, operator,
				NostalgiaCabinetGameTests.BASE.above());
		// Saves the live jukebox with full metadata and loads a fresh block entity from that tag.
		// The reloaded copy replaces the original, so playback is tested on state that went
		// through saving.
		CompoundTag update = NostalgiaCabinetGameTests.entity(helper)
				.saveWithFullMetadata(helper.getLevel().registryAccess());
		NostalgiaJukeboxBlockEntity saved = (NostalgiaJukeboxBlockEntity) BlockEntity
				.loadStatic(helper.absolutePos(NostalgiaCabinetGameTests.BASE),
				helper.getBlockState(NostalgiaCabinetGameTests.BASE), update,
				helper.getLevel().registryAccess());
		helper.getLevel().setBlockEntity(saved);

		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper,
				"InitialDMusic", GameType.SURVIVAL);
		InitialDSeatEntity seat = sit(helper, player, NostalgiaCabinetGameTests.BASE,
				Direction.NORTH);
		// Runs the checks five ticks later; succeed() is inside the callback so the test stays
		// open until then, within the 80-tick timeout.
		helper.runAfterDelay(5L, () -> {
			// The song player must report at least 5 ticks since starting, so seating the rider
			// did not restart or stop the disc.
			helper.assertTrue(saved.getTheItem().is(Items.MUSIC_DISC_13)
							&& saved.getSongPlayer().isPlaying()
							&& saved.getSongPlayer().getTicksSinceSongStarted() >= 5L,
					"Sitting interrupted saved jukebox playback");
			helper.assertTrue(player.getVehicle() == seat,
					"Rider unexpectedly left the chair during playback");
			operator.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			// An empty-hand click by the operator two blocks above the base ejects the disc while
			// the seat is still occupied.
			helper.useBlock(NostalgiaCabinetGameTests.BASE.above(2), operator);
			helper.assertTrue(saved.isEmpty(), "Rear cabinet interaction failed to eject a disc while occupied");
			helper.assertItemEntityCountIs(Items.MUSIC_DISC_13,
					NostalgiaCabinetGameTests.BASE, 5.0D, 1);
			ItemEntity disc = helper.getEntities(EntityType.ITEM,
							NostalgiaCabinetGameTests.BASE, 5.0D)
					.stream().filter(entity -> entity.getItem().is(Items.MUSIC_DISC_13))
					.findFirst().orElseThrow();
			// The dropped disc's box must not overlap any block, including the seat.
			helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
					"Ejected disc intersects the chair");
			helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
			helper.succeed();
		});
	}
}
