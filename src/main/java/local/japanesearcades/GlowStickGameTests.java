/*
 * Game tests for the glow-stick blocks, driven through the server's own item-use and block-break
 * paths on a simulated player. Every test places at the relative cell BASE, using `use` to click
 * the face of a support block next to it, and `clear` to reset that cell, its six neighbours and
 * nearby item drops between cases. The tests check placement and hand consumption in survival and
 * creative, rejection on ceilings, fence sides and lava, and waterlogging with bucket round-trips.
 * They also check how many items drop on break or support loss, and that block light spreads and
 * is removed in the world.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The template name "nostalgia_test" is used as given, without a class-name prefix.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class GlowStickGameTests {
	/**
	 * BASE is relative to the test structure, so each helper call converts it with absolutePos
	 * before touching the level directly.
	 */
	private static final BlockPos BASE = new BlockPos(3, 2, 3);
	/**
	 * Floor and the four walls are the valid mounts; DOWN is left out because the ceiling case is
	 * expected to fail in the rejection test.
	 */
	private static final List<Direction> MOUNTS = List.of(
		Direction.UP,
		Direction.NORTH,
		Direction.SOUTH,
		Direction.EAST,
		Direction.WEST
	);

	@GameTest(template = "nostalgia_test")
	public static void bothHandsMountEachColorOnFloorsAndWallsAndDropExactlyOnce(GameTestHelper helper) {
		var player = GachaponTransactionGameTests.createPlayer(helper, "GlowBothHands", GameType.SURVIVAL);
		for (var glow : JapaneseArcades.GLOW_STICKS) {
			for (var hand : InteractionHand.values()) {
				for (var facing : MOUNTS) {
					clear(helper);
					// The support goes on the side opposite the facing, e.g. facing EAST puts
					// stone at BASE.west(), which is the block `use` clicks.
					helper.setBlock(BASE.relative(facing.getOpposite()), Blocks.STONE);
					var otherHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
					// Index plus one modulo 7 picks another color for the other hand, wrapping
					// index 6 back to 0, so a wrong-hand consumption is detectable.
					var otherGlow = JapaneseArcades.GLOW_STICKS.get((JapaneseArcades.GLOW_STICKS.indexOf(glow) + 1) % 7);
					player.setItemInHand(hand, new ItemStack(glow.item().get(), 2));
					var otherStack = new ItemStack(otherGlow.item().get(), 3);
					player.setItemInHand(otherHand, otherStack.copy());

					helper.assertTrue(
						use(helper, player, hand, facing),
						"Native " + hand + " placement failed for " + glow.path() + " facing " + facing
					);
					helper.assertBlockPresent(glow.block().get(), BASE);
					helper.assertBlockProperty(BASE, GlowStickBlock.FACING, facing);
					// Survival placement must take exactly one from the used hand (2 to 1) and
					// leave the other stack of 3 untouched.
					helper.assertTrue(
						player.getItemInHand(hand).getCount() == 1 && ItemStack.matches(player.getItemInHand(otherHand), otherStack),
						"Placement consumed the wrong hand or quantity"
					);

					var state = helper.getBlockState(BASE);
					var absolutePos = helper.absolutePos(BASE);
					helper.assertTrue(
						state.getCollisionShape(helper.getLevel(), absolutePos).isEmpty()
							&& !state.getShape(helper.getLevel(), absolutePos).isEmpty(),
						"Glow stick must be selectable without blocking movement"
					);
					helper.assertTrue(
						glow.block().get().getCloneItemStack(helper.getLevel(), absolutePos, state).is(glow.item().get()),
						"Pick-block changed the glow-stick color"
					);

					// Breaking with drops on, as the player, must yield exactly one item entity of
					// the matching color within 4 blocks.
					helper.getLevel().destroyBlock(absolutePos, true, player);
					helper.assertItemEntityCountIs(glow.item().get(), BASE, 4.0, 1);
					helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 4.0).size() == 1, "Breaking glow stick produced extra drops");
					// Drops are discarded so the support-loss check below counts only its own
					// drop.
					helper.getEntities(EntityType.ITEM, BASE, 4.0).forEach(Entity::discard);

					player.setItemInHand(hand, new ItemStack(glow.item().get(), 2));
					helper.assertTrue(use(helper, player, hand, facing), "Replacement failed before support-removal test");
					// Removing the support with drops off means any item found must come from the
					// glow stick popping off, not from the stone.
					helper.getLevel().destroyBlock(helper.absolutePos(BASE.relative(facing.getOpposite())), false);
					helper.assertBlockPresent(Blocks.AIR, BASE);
					helper.assertItemEntityCountIs(glow.item().get(), BASE, 4.0, 1);
					helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 4.0).size() == 1, "Support loss duplicated or changed the drop");
				}
			}
		}

		clear(helper);
		player.setGameMode(GameType.CREATIVE);
		for (var hand : InteractionHand.values()) {
			var glow = JapaneseArcades.GLOW_STICKS.getFirst();
			helper.setBlock(BASE.below(), Blocks.STONE);
			player.setItemInHand(hand, new ItemStack(glow.item().get(), 2));
			helper.assertTrue(
				use(helper, player, hand, Direction.UP) && player.getItemInHand(hand).getCount() == 2,
				"Creative placement consumed a held glow stick"
			);
			// In creative the native break must succeed, and the count of 0 shows no item dropped.
			helper.assertTrue(player.gameMode.destroyBlock(helper.absolutePos(BASE)), "Native creative break failed");
			helper.assertItemEntityCountIs(glow.item().get(), BASE, 4.0, 0);
		}
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void ceilingsUnsupportedSurfacesAndLavaRejectWithoutConsumption(GameTestHelper helper) {
		var player = GachaponTransactionGameTests.createPlayer(helper, "GlowInvalid", GameType.SURVIVAL);
		var glow = JapaneseArcades.GLOW_STICKS.getFirst();
		for (var hand : InteractionHand.values()) {
			clear(helper);
			player.setItemInHand(hand, new ItemStack(glow.item().get(), 2));
			helper.setBlock(BASE.above(), Blocks.STONE);
			// Clicking the underside of stone above BASE means a ceiling mount; the assertions
			// also require BASE to stay air and the stack to stay at 2.
			helper.assertFalse(use(helper, player, hand, Direction.DOWN), "Glow stick attached to a ceiling");
			helper.assertBlockPresent(Blocks.AIR, BASE);
			helper.assertTrue(player.getItemInHand(hand).getCount() == 2, "Ceiling rejection consumed an item");

			clear(helper);
			helper.setBlock(BASE.south(), Blocks.OAK_FENCE);
			// The fence sits south of BASE and its north face is clicked, so the wall mount needs
			// a full side that the fence lacks.
			helper.assertFalse(use(helper, player, hand, Direction.NORTH), "Glow stick attached to an unsupported fence side");
			helper.assertBlockPresent(Blocks.AIR, BASE);
			helper.assertTrue(player.getItemInHand(hand).getCount() == 2, "Unsupported wall consumed an item");

			clear(helper);
			helper.setBlock(BASE.below(), Blocks.STONE);
			helper.setBlock(BASE, Blocks.LAVA);
			helper.assertFalse(use(helper, player, hand, Direction.UP), "Glow stick replaced lava");
			helper.assertBlockPresent(Blocks.LAVA, BASE);
			helper.assertTrue(player.getItemInHand(hand).getCount() == 2, "Lava rejection consumed an item");
		}
		clear(helper);
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test")
	public static void waterloggedColorsRemainLitAndReleaseWaterWhenRemoved(GameTestHelper helper) {
		var player = GachaponTransactionGameTests.createPlayer(helper, "GlowWater", GameType.SURVIVAL);
		for (var glow : JapaneseArcades.GLOW_STICKS) {
			for (var facing : List.of(Direction.UP, Direction.NORTH)) {
				clear(helper);
				helper.setBlock(BASE.relative(facing.getOpposite()), Blocks.STONE);
				helper.setBlock(BASE, Blocks.WATER);
				// The off hand starts with 2, so after the first placement one item is left for
				// the waterlogged replacement below.
				player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(glow.item().get(), 2));
				helper.assertTrue(use(helper, player, InteractionHand.OFF_HAND, facing), "Underwater glow-stick placement failed");

				var absolutePos = helper.absolutePos(BASE);
				var state = helper.getBlockState(BASE);
				// The placed block must keep the water source and still emit level 14.
				helper.assertTrue(
					state.getValue(GlowStickBlock.WATERLOGGED)
						&& state.getFluidState().isSourceOfType(Fluids.WATER)
						&& state.getLightEmission(helper.getLevel(), absolutePos) == 14,
					"Water extinguished or removed the glow stick's source water"
				);

				// Bucket pickup must return a water bucket and clear WATERLOGGED while the stick
				// stays; placeLiquid then puts the source back.
				var pickedUp = glow.block().get().pickupBlock(player, helper.getLevel(), absolutePos, state);
				helper.assertTrue(pickedUp.is(Items.WATER_BUCKET) && !helper.getBlockState(BASE).getValue(GlowStickBlock.WATERLOGGED), "Water bucket pickup failed");
				helper.assertTrue(
					glow.block().get().placeLiquid(
						helper.getLevel(),
						absolutePos,
						helper.getBlockState(BASE),
						Fluids.WATER.getSource(false)
					),
					"Replacing bucket water failed"
				);
				helper.assertBlockProperty(BASE, GlowStickBlock.WATERLOGGED, true);

				helper.getLevel().destroyBlock(absolutePos, true, player);
				// After breaking, the cell must hold plain water rather than air, and one item
				// must drop.
				helper.assertBlockPresent(Blocks.WATER, BASE);
				helper.assertItemEntityCountIs(glow.item().get(), BASE, 4.0, 1);
				helper.getEntities(EntityType.ITEM, BASE, 4.0).forEach(Entity::discard);
				helper.assertTrue(use(helper, player, InteractionHand.OFF_HAND, facing), "Waterlogged replacement failed");
				helper.getLevel().destroyBlock(helper.absolutePos(BASE.relative(facing.getOpposite())), false);
				helper.assertBlockPresent(Blocks.WATER, BASE);
				helper.assertItemEntityCountIs(glow.item().get(), BASE, 4.0, 1);
				helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 4.0).size() == 1, "Waterlogged support loss created extra drops");
			}
		}
		clear(helper);
		helper.succeed();
	}

	@GameTest(template = "nostalgia_test", timeoutTicks = 160)
	public static void placedGlowActuallyLightsNearbyAirAndRemovalDarkensIt(GameTestHelper helper) {
		// Builds a closed stone shell over x 0..6, y 0..5, z 0..6 with air inside, so outside
		// light cannot affect the readings.
		for (var x = 0; x <= 6; x++) {
			for (var y = 0; y <= 5; y++) {
				for (var z = 0; z <= 6; z++) {
					var border = x == 0 || x == 6 || y == 0 || y == 5 || z == 0 || z == 6;
					helper.setBlock(new BlockPos(x, y, z), border ? Blocks.STONE : Blocks.AIR);
				}
			}
		}
		helper.setBlock(BASE.below(), Blocks.STONE);
		var player = GachaponTransactionGameTests.createPlayer(helper, "GlowLighting", GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.GLOW_STICKS.getFirst().item().get()));
		helper.assertTrue(use(helper, player, InteractionHand.MAIN_HAND, Direction.UP), "Light fixture placement failed");
		var absoluteSource = helper.absolutePos(BASE);
		helper.startSequence()
			.thenWaitUntil(() -> {
				// Block light falls by one per block: 14 at the source, 13 one block east, 12 two
				// blocks east; waiting covers the delay in light updates.
				helper.assertTrue(
					helper.getLevel().getBrightness(LightLayer.BLOCK, absoluteSource) == 14
						&& helper.getLevel().getBrightness(LightLayer.BLOCK, absoluteSource.east()) == 13
						&& helper.getLevel().getBrightness(LightLayer.BLOCK, absoluteSource.east(2)) == 12,
					"Glow-stick light did not propagate into adjacent air with vanilla attenuation"
				);
			})
			.thenExecute(() -> helper.getLevel().destroyBlock(absoluteSource, false))
			.thenWaitUntil(() -> helper.assertTrue(
				helper.getLevel().getBrightness(LightLayer.BLOCK, absoluteSource) == 0
					&& helper.getLevel().getBrightness(LightLayer.BLOCK, absoluteSource.east()) == 0,
				"Removed glow stick left stale block light"
			))
			.thenSucceed();
	}

	/**
	 * Simulates a right-click on the support block's face, returning true when the interaction
	 * consumed the action, which counts as placed. The hit point is the centre of that face: for
	 * face UP with support at BASE.below(), the block centre plus 0.5 in y lands on its top face.
	 */
	private static boolean use(GameTestHelper helper, ServerPlayer player, InteractionHand hand, Direction face) {
		var support = helper.absolutePos(BASE.relative(face.getOpposite()));
		GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
		var hit = Vec3.atCenterOf(support)
			.add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
		return player.gameMode.useItemOn(
			player,
			helper.getLevel(),
			player.getItemInHand(hand),
			hand,
			new BlockHitResult(hit, face, support, false)
		).consumesAction();
	}

	/**
	 * Item entities within 4 blocks of BASE are discarded too, so drop counts start from zero in
	 * each case.
	 */
	private static void clear(GameTestHelper helper) {
		helper.setBlock(BASE, Blocks.AIR);
		for (var direction : Direction.values()) {
			helper.setBlock(BASE.relative(direction), Blocks.AIR);
		}
		helper.getEntities(EntityType.ITEM, BASE, 4.0).forEach(Entity::discard);
	}
}
