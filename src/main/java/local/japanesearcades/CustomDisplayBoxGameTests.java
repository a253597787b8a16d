/*
 * Game tests that exercise the custom display box block and item from a server player's point of
 * view. Each test places a box at one fixed position on a stone floor, drives it through the
 * block's interaction methods, the game-mode dispatcher or the item's use method, and checks the
 * resulting block-entity data with component-exact stack comparisons. Payload stacks carry names,
 * custom data, damage and nested contents, so a lost component shows up as a mismatch. Overflow
 * tests fill the inventory and hook item-spawn events to cancel or alter ground output, then check
 * whether the box commits or rolls back.
 */
package local.japanesearcades;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class CustomDisplayBoxGameTests {
	/**
	 * Position relative to the test structure where every helper places and inspects the box; the
	 * block below it becomes the stone floor.
	 */
	private static final BlockPos BASE = new BlockPos(3, 1, 3);

	/**
	 * Adds a custom name and a custom data tag to the stack and returns the same stack. Any code
	 * path that rebuilds the item instead of copying it loses these, and isSameItemSameComponents
	 * then stops matching.
	 */
	private static ItemStack marked(ItemStack stack, String name) {
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
		CompoundTag data = new CompoundTag();
		data.putString("collector", "museum-original");
		data.putInt("serial", 731);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		return stack;
	}

	/**
	 * Builds four fresh payloads on each call, so tests can change them without affecting later
	 * calls: a damaged sword with a glint override (count 1), three diamonds, two barrels whose
	 * container component holds the diamond stack, and two of the first mob figure. Tests that use
	 * getFirst get the single sword.
	 */
	private static List<ItemStack> payloads() {
		ItemStack sword = marked(new ItemStack(Items.DIAMOND_SWORD), "Worn ceremonial sword");
		sword.setDamageValue(73);
		sword.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		ItemStack nested = marked(new ItemStack(Items.DIAMOND, 3), "Exhibit diamond");
		ItemStack bundle = marked(new ItemStack(Items.BARREL, 2), "Supply barrel");
		// The container gets a copy, so the nested stack is separate from the diamond payload that
		// follows it in the list.
		bundle.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(nested.copy())));
		ItemStack figure = marked(new ItemStack(JapaneseArcades.MOB_FIGURES.getFirst().figureItem().get(), 2),
				"Collector creeper");
		return List.of(sword, nested, bundle, figure);
	}

	/**
	 * Display box item stack of the given count carrying the data as its display-box component.
	 */
	private static ItemStack box(CustomDisplayBoxData data, int count) {
		ItemStack stack = new ItemStack(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get(), count);
		stack.set(JapaneseArcades.DISPLAY_BOX_DATA.get(), data);
		return stack;
	}

	/**
	 * Casts the block entity at BASE; tests call this only after a display box has been placed
	 * there.
	 */
	private static CustomDisplayBoxBlockEntity entity(GameTestHelper helper) {
		return (CustomDisplayBoxBlockEntity) helper.getBlockEntity(BASE);
	}

	/**
	 * The player's yaw is set to the opposite of facing, and the final assertion checks that
	 * placement gives the block that facing. The hand receives a copy, so the caller's stack keeps
	 * its count. The hit is on the floor's top face, at its centre plus half a block of height.
	 */
	private static void place(GameTestHelper helper, ServerPlayer player, ItemStack stack, Direction facing) {
		helper.setBlock(BASE.below(), Blocks.STONE);
		GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
		player.setYRot(facing.getOpposite().toYRot());
		player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
		BlockPos absoluteFloor = helper.absolutePos(BASE.below());
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absoluteFloor).add(0, 0.5, 0), Direction.UP,
				absoluteFloor, false);
		// Placement must consume the action; a placement that is rejected fails the test here,
		// before any data checks run.
		helper.assertTrue(((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND,
				player.getMainHandItem(), hit)).consumesAction(), "Custom display box failed to place");
		helper.assertBlockPresent(JapaneseArcades.CUSTOM_DISPLAY_BOX.get(), BASE);
		helper.assertBlockProperty(BASE, CustomDisplayBoxBlock.FACING, facing);
	}

	/**
	 * Calls the block's item interaction directly, skipping the game-mode dispatcher, against the
	 * box's north face. The result is ignored because callers check the block-entity data instead.
	 */
	private static void use(GameTestHelper helper, ServerPlayer player, InteractionHand hand) {
		BlockPos absolute = helper.absolutePos(BASE);
		BlockState state = helper.getLevel().getBlockState(absolute);
		JapaneseArcades.CUSTOM_DISPLAY_BOX.get().useItemOn(player.getItemInHand(hand), state,
				helper.getLevel(), absolute, player, hand,
				new BlockHitResult(Vec3.atCenterOf(absolute), Direction.NORTH, absolute, false));
	}

	/**
	 * Direct call to the empty-hand interaction; it is not routed through the hand the player
	 * holds.
	 */
	private static void useWithoutItem(GameTestHelper helper, ServerPlayer player) {
		BlockPos absolute = helper.absolutePos(BASE);
		BlockState state = helper.getLevel().getBlockState(absolute);
		JapaneseArcades.CUSTOM_DISPLAY_BOX.get().useWithoutItem(state, helper.getLevel(),
				absolute, player, new BlockHitResult(Vec3.atCenterOf(absolute), Direction.NORTH, absolute, false));
	}

	/**
	 * Routes the click through the player's game mode, the path a normal client click takes, so
	 * both item and empty-hand handling are reached as they would be in play; the click must be
	 * consumed.
	 */
	private static void useThroughGameMode(GameTestHelper helper, ServerPlayer player) {
		BlockPos absolute = helper.absolutePos(BASE);
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.NORTH, absolute, false);
		helper.assertTrue(player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(),
				InteractionHand.MAIN_HAND, hit).consumesAction(), "Native display-box interaction was not consumed");
	}

	/**
	 * Sneak-click with the given hand; the earlier sneak state is restored in finally, so a failed
	 * assertion inside use does not leave the player crouching for later steps.
	 */
	private static void extract(GameTestHelper helper, ServerPlayer player, InteractionHand hand) {
		boolean previous = player.isShiftKeyDown();
		player.setShiftKeyDown(true);
		try {
			use(helper, player, hand);
		} finally {
			player.setShiftKeyDown(previous);
		}
	}

	/**
	 * Fills the 36 main slots with 64 cobblestone each, 2304 in all, so no output fits in the
	 * inventory; armour and offhand slots stay empty.
	 */
	private static void full(ServerPlayer player) {
		player.getInventory().clearContent();
		for (int slot = 0; slot < 36; slot++) {
			player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
		}
	}

	/**
	 * Sums the counts of every slot whose item and components equal expected, ignoring count, so
	 * one output split across slots still adds up.
	 */
	private static int exactInventory(ServerPlayer player, ItemStack expected) {
		int count = 0;
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (ItemStack.isSameItemSameComponents(stack, expected)) {
				count += stack.getCount();
			}
		}
		return count;
	}

	/**
	 * Counts matching stacks in the inventory plus item entities within 6 blocks of BASE, so an
	 * output that overflowed onto the ground is still counted as delivered.
	 */
	private static int exactDelivered(GameTestHelper helper, ServerPlayer player, ItemStack expected) {
		return exactInventory(player, expected) + helper.getEntities(EntityType.ITEM, BASE, 6).stream()
				.filter(item -> ItemStack.isSameItemSameComponents(item.getItem(), expected))
				.mapToInt(item -> item.getItem().getCount())
				.sum();
	}

	/**
	 * Any item entity near the box fails the test, whatever its item.
	 */
	private static void noDrops(GameTestHelper helper) {
		helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6).isEmpty(),
				"Display box leaked an unexpected or partial output");
	}

	/**
	 * Compares the empty flag, orientation and both stacks; ItemStack.matches includes count and
	 * components, so a payload whose count or name drifted fails.
	 */
	private static void dataMatches(GameTestHelper helper, CustomDisplayBoxData actual,
			CustomDisplayBoxData expected, String message) {
		helper.assertTrue(actual.isEmpty() == expected.isEmpty()
				&& actual.straightOn() == expected.straightOn()
				&& ItemStack.matches(actual.containedItem(), expected.containedItem())
				&& ItemStack.matches(actual.retainedItem(), expected.retainedItem()), message);
	}

	/**
	 * For both modes and all four facings: toggles through the dispatcher, back with the direct
	 * empty-hand call and again with an empty offhand, checks the network update, sneak-extracts,
	 * confirms an empty box ignores clicks and refills with a different payload.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxTogglePreservesItemsAndSurvivesUnpackingAndRefillingInEveryFacing(
			GameTestHelper helper) {
		CustomDisplayBoxData filled = CustomDisplayBoxData.filled(payloads().getFirst());
		for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
			ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayToggle" + mode.getName(), mode);
			for (Direction facing : Direction.Plane.HORIZONTAL) {
				place(helper, player, box(filled, 1), facing);
				// Clearing after placement gives survival and creative the same empty hands,
				// whether or not placement consumed the box.
				player.getInventory().clearContent();
				ItemStack inventoryItem = marked(new ItemStack(Items.EMERALD, 13), "Unrelated collection");
				// Marked emeralds in slot 5 detect any inventory change a toggle should not make.
				player.getInventory().setItem(5, inventoryItem.copy());

				useThroughGameMode(helper, player);
				dataMatches(helper, entity(helper).data(), filled.withStraightOn(true),
						"Normal empty-hand interaction did not toggle the item straight without changing its components");
				helper.assertBlockProperty(BASE, CustomDisplayBoxBlock.FACING, facing);
				helper.assertTrue(ItemStack.matches(player.getInventory().getItem(5), inventoryItem)
						&& player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
						&& exactInventory(player, filled.containedItem()) == 0, "Toggling extracted the displayed item or changed inventory");

				// The direct empty-hand call returns the view to angled, so each click flips the
				// orientation rather than setting it.
				useWithoutItem(helper, player);
				dataMatches(helper, entity(helper).data(), filled,
						"The second click did not restore the original angled view");
				use(helper, player, InteractionHand.OFF_HAND);
				dataMatches(helper, entity(helper).data(), filled.withStraightOn(true),
						"Empty-offhand toggling did not set the same orientation");

				// Feeding the server's update tag into a new block entity mimics what a client
				// would receive and must keep the straight-on flag and the item.
				ClientboundBlockEntityDataPacket packet = entity(helper).getUpdatePacket();
				CustomDisplayBoxBlockEntity rendered = new CustomDisplayBoxBlockEntity(helper.absolutePos(BASE),
						helper.getBlockState(BASE));
				rendered.handleUpdateTag(packet.getTag(), helper.getLevel().registryAccess());
				dataMatches(helper, rendered.data(), filled.withStraightOn(true),
						"Block-entity update omitted the selected orientation or item identity");

				// Sneaking is cleared in finally, so the rest of the loop runs unsneaked even if
				// the click throws.
				player.setShiftKeyDown(true);
				try {
					useThroughGameMode(helper, player);
				} finally {
					player.setShiftKeyDown(false);
				}
				// Extraction is expected to keep orientation and the retained item while clearing
				// the live content; exactly one sword then reaches the inventory.
				dataMatches(helper, entity(helper).data(), filled.withStraightOn(true).emptied(),
						"Sneak extraction failed to keep the selected orientation and label");
				helper.assertTrue(exactInventory(player, filled.containedItem()) == 1,
						"Sneak extraction did not return exactly the displayed item");

				// With an empty inventory, the empty-hand click on an empty box must leave its
				// data as it was.
				player.getInventory().clearContent();
				useWithoutItem(helper, player);
				dataMatches(helper, entity(helper).data(), filled.withStraightOn(true).emptied(),
						"An empty display box changed orientation or regenerated its item");

				// The replacement is three diamonds; after insertion the hand must hold two, and
				// the box must show the diamond while staying straight-on.
				ItemStack replacement = payloads().get(1);
				player.setItemInHand(InteractionHand.MAIN_HAND, replacement.copy());
				use(helper, player, InteractionHand.MAIN_HAND);
				dataMatches(helper, entity(helper).data(),
						CustomDisplayBoxData.filled(replacement).withStraightOn(true),
						"Refilling with a different item reset orientation or kept the previous label");
				helper.assertTrue(ItemStack.matches(player.getMainHandItem(),
						replacement.copyWithCount(replacement.getCount() - 1)),
						"Refilling consumed the wrong quantity or changed the remaining item's components");
				noDrops(helper);
				// Removing without drops leaves the spot clear for the next facing's placement.
				helper.getLevel().destroyBlock(helper.absolutePos(BASE), false, player);
			}
		}
		helper.succeed();
	}

	/**
	 * Checks that data saved without the straight_on key loads as angled, then round-trips
	 * straight, angled and emptied data through the network stream codec.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxLegacyDataDefaultsToAngledAndBothOrientationsRoundTripOverTheNetwork(
			GameTestHelper helper) {
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayLegacy", GameType.SURVIVAL);
		RegistryAccess registries = helper.getLevel().registryAccess();
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		CustomDisplayBoxData filled = CustomDisplayBoxData.filled(payloads().getFirst());
		// Encoding straight-on data and then deleting the key shows that the parsed result is
		// angled because the field defaults, not because false was written.
		CompoundTag legacy = (CompoundTag) CustomDisplayBoxData.CODEC.encodeStart(ops,
				filled.withStraightOn(true)).getOrThrow();
		legacy.remove("straight_on");
		CustomDisplayBoxData loaded = CustomDisplayBoxData.CODEC.parse(ops, legacy).getOrThrow();
		place(helper, player, box(loaded, 1), Direction.NORTH);
		dataMatches(helper, entity(helper).data(), filled,
				"A legacy box without orientation failed to place with its original angled view");
		player.getInventory().clearContent();
		useWithoutItem(helper, player);
		dataMatches(helper, entity(helper).data(), filled.withStraightOn(true),
				"A loaded legacy box could not toggle normally");

		// The list is built before the loop, so its first entry is the straight-on data left by
		// the toggle above.
		for (CustomDisplayBoxData expected : List.of(entity(helper).data(), filled,
				entity(helper).data().emptied())) {
			RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
			try {
				CustomDisplayBoxData.STREAM_CODEC.encode(buffer, expected);
				dataMatches(helper, CustomDisplayBoxData.STREAM_CODEC.decode(buffer), expected,
						"Network item components lost orientation, contents, or the retained empty-box identity");
				// Bytes left in the buffer would mean the decoder reads fewer bytes than the
				// encoder writes.
				helper.assertTrue(buffer.readableBytes() == 0, "Display data's network decoder left orientation bytes unread");
			} finally {
				// Released in finally, since each pass allocates a new unpooled buffer.
				buffer.release();
			}
		}
		noDrops(helper);
		helper.succeed();
	}

	/**
	 * Checks that spectator and adventure players, a player holding sticks and a player 12 blocks
	 * away all leave the orientation unchanged, and that a valid toggle still works afterwards.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxRejectsUnauthorizedOrNonemptyHandOrientationChanges(
			GameTestHelper helper) {
		ServerPlayer denied = GachaponTransactionGameTests.createPlayer(helper, "DisplayDenied", GameType.SURVIVAL);
		CustomDisplayBoxData filled = CustomDisplayBoxData.filled(payloads().getFirst());
		place(helper, denied, box(filled, 1), Direction.NORTH);
		denied.getInventory().clearContent();

		for (GameType mode : new GameType[]{GameType.SPECTATOR, GameType.ADVENTURE}) {
			// Each denied mode is tried through both interaction methods, since either could apply
			// the toggle on its own.
			denied.setGameMode(mode);
			use(helper, denied, InteractionHand.MAIN_HAND);
			dataMatches(helper, entity(helper).data(), filled,
					"A player without building permission changed orientation through the item interaction");
			useWithoutItem(helper, denied);
			dataMatches(helper, entity(helper).data(), filled,
					"A player without building permission changed the display orientation");
		}

		denied.setGameMode(GameType.SURVIVAL);
		// A stick is not a valid payload, so the filled box must neither toggle nor take it; the
		// count of 2 shows nothing was consumed.
		denied.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 2));
		use(helper, denied, InteractionHand.MAIN_HAND);
		dataMatches(helper, entity(helper).data(), filled,
				"A nonempty hand toggled an occupied display through the item interaction");
		useWithoutItem(helper, denied);
		dataMatches(helper, entity(helper).data(), filled,
				"A nonempty main hand toggled an occupied display");
		helper.assertTrue(denied.getMainHandItem().getCount() == 2,
				"A rejected toggle consumed held items");

		denied.getInventory().clearContent();
		// Moves the player 12 blocks along X without turning them.
		denied.setPos(denied.getX() + 12, denied.getY(), denied.getZ());
		use(helper, denied, InteractionHand.MAIN_HAND);
		dataMatches(helper, entity(helper).data(), filled,
				"An out-of-reach player toggled the display through the item interaction");
		useWithoutItem(helper, denied);
		dataMatches(helper, entity(helper).data(), filled,
				"An out-of-reach player toggled the display");

		// Aiming at the box again comes before the one use that is expected to succeed; with an
		// empty hand it toggles and gives no item.
		GachaponTransactionGameTests.aimAt(denied, helper.absolutePos(BASE));
		use(helper, denied, InteractionHand.MAIN_HAND);
		dataMatches(helper, entity(helper).data(), filled.withStraightOn(true),
				"Rejected interactions prevented the next legitimate toggle");
		helper.assertTrue(denied.getMainHandItem().isEmpty()
				&& exactInventory(denied, filled.containedItem()) == 0,
				"A denied interaction extracted or duplicated the displayed item");
		noDrops(helper);
		helper.succeed();
	}

	/**
	 * For every payload in both modes: insertion takes exactly one item, the stored copy does not
	 * share state with the held stack, an occupied box refuses dirt, sneak extraction returns the
	 * item once, and a second extraction gives nothing.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxPreservesOneArbitraryItemAndRetainsItsIdentityAfterUnpacking(
			GameTestHelper helper) {
		for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
			ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayInsert" + mode.getName(), mode);
			for (ItemStack payload : payloads()) {
				place(helper, player, new ItemStack(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get()), Direction.EAST);
				player.getInventory().clearContent();
				player.setItemInHand(InteractionHand.MAIN_HAND, payload.copy());

				// The stored stack must equal the payload at count one, both as live content and
				// as the retained item.
				ItemStack expected = payload.copyWithCount(1);
				use(helper, player, InteractionHand.MAIN_HAND);
				helper.assertTrue(player.getMainHandItem().getCount() == payload.getCount() - 1,
						"Insertion must consume one source item, including creative");
				helper.assertTrue(ItemStack.matches(entity(helper).containedItem(), expected)
						&& ItemStack.matches(entity(helper).retainedItem(), expected),
						"Insertion changed the item's name, damage, nested contents, or other components");
				// Renaming whatever is left in the hand would show up in the box if its stored
				// stack were the same object; the single sword leaves the hand empty, so for it
				// this step is skipped.
				if (!player.getMainHandItem().isEmpty()) {
					player.getMainHandItem().set(DataComponents.CUSTOM_NAME, Component.literal("Changed remainder"));
				}
				helper.assertTrue(ItemStack.matches(entity(helper).containedItem(), expected),
						"Stored payload aliases the source stack");

				// Two dirt are offered to an occupied box and must stay in the hand.
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 2));
				use(helper, player, InteractionHand.MAIN_HAND);
				helper.assertTrue(player.getMainHandItem().getCount() == 2
						&& ItemStack.matches(entity(helper).containedItem(), expected),
						"An occupied box accepted a replacement item");

				player.getInventory().clearContent();
				extract(helper, player, InteractionHand.MAIN_HAND);
				helper.assertTrue(entity(helper).data().isEmpty() && ItemStack.matches(entity(helper).retainedItem(), expected),
						"Unpacking erased the display identity or kept a second live item");
				helper.assertTrue(exactInventory(player, expected) == 1,
						"Unpacking lost components or delivered more than one item");

				// After extraction the box keeps only the retained copy, which must not come back
				// as a real item.
				player.getInventory().clearContent();
				extract(helper, player, InteractionHand.MAIN_HAND);
				helper.assertTrue(entity(helper).data().isEmpty() && exactInventory(player, expected) == 0,
						"An empty labeled box regenerated its retained item");
				noDrops(helper);
				helper.getLevel().destroyBlock(helper.absolutePos(BASE), false, player);
			}
		}
		helper.succeed();
	}

	/**
	 * Covers filled and emptied data in both orientations across four facings: item serialization,
	 * block-entity save and reload, breaking with drops, and re-placing the dropped box facing the
	 * other way.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxContentsAndRetainedIdentitySurviveSaveLootAndReplacementInEveryFacing(
			GameTestHelper helper) {
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplaySave", GameType.SURVIVAL);
		CustomDisplayBoxData filled = CustomDisplayBoxData.filled(payloads().getFirst());
		for (CustomDisplayBoxData data : List.of(filled, filled.emptied(), filled.withStraightOn(true),
				filled.emptied().withStraightOn(true))) {
			for (Direction facing : Direction.Plane.HORIZONTAL) {
				ItemStack source = box(data, 1);
				// Saving and parsing the box item first makes placement use components that have
				// gone through registry-aware serialization.
				source = ItemStack.parse(helper.getLevel().registryAccess(), source.save(helper.getLevel().registryAccess())).orElseThrow();
				place(helper, player, source, facing);
				helper.assertTrue(player.getMainHandItem().isEmpty(), "Survival placement did not consume its display box");
				dataMatches(helper, entity(helper).data(), data, "Placed item components were not applied to its block entity");

				RegistryAccess registries = helper.getLevel().registryAccess();
				CustomDisplayBoxBlockEntity original = entity(helper);
				// Full-metadata save fed to loadStatic mimics a chunk reload; the new entity
				// replaces the live one before the data check.
				CustomDisplayBoxBlockEntity loaded = (CustomDisplayBoxBlockEntity) BlockEntity.loadStatic(
						original.getBlockPos(), original.getBlockState(), original.saveWithFullMetadata(registries), registries);
				helper.assertTrue(loaded != null, "Saved custom display box did not reload");
				helper.getLevel().setBlockEntity(loaded);
				dataMatches(helper, entity(helper).data(), data,
						"Reloading changed payload components or retained label identity");
				helper.assertBlockProperty(BASE, CustomDisplayBoxBlock.FACING, facing);

				// Breaking with drops must yield one box item of count 1 holding the data, with no
				// separate payload entity next to it.
				helper.getLevel().destroyBlock(helper.absolutePos(BASE), true, player);
				helper.assertBlockPresent(Blocks.AIR, BASE);
				var drops = helper.getEntities(EntityType.ITEM, BASE, 6);
				helper.assertTrue(drops.size() == 1
						&& drops.getFirst().getItem().is(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get())
						&& drops.getFirst().getItem().getCount() == 1,
						"Breaking a display box lost it or separately duplicated its content");
				ItemStack dropped = drops.getFirst().getItem().copy();
				dataMatches(helper, CustomDisplayBoxData.from(dropped), data, "Display box loot lost its saved data");
				// Drops are discarded so the next pass counts only its own output.
				drops.forEach(Entity::discard);

				place(helper, player, dropped, facing.getOpposite());
				dataMatches(helper, entity(helper).data(), data,
						"Re-placing the recovered box changed its display data");
				helper.getLevel().destroyBlock(helper.absolutePos(BASE), false, player);
			}
		}
		helper.succeed();
	}

	/**
	 * A creative player breaks filled and emptied straight-on boxes in each facing.
	 * playerWillDestroy is called first and destroyBlock is told not to drop, so the single
	 * expected box item must come from the block's own handling; an emptied box must drop nothing.
	 */
	@GameTest(template = "nostalgia_test")
	public static void creativeBreakingPreservesStoredDisplayItemsWithoutDuplicatingEmptyCases(GameTestHelper helper) {
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayCreative", GameType.CREATIVE);
		CustomDisplayBoxData filled = CustomDisplayBoxData.filled(payloads().getFirst()).withStraightOn(true);
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			for (CustomDisplayBoxData data : List.of(filled, filled.emptied())) {
				place(helper, player, box(data, 1), facing);
				player.getInventory().clearContent();
				BlockPos absolute = helper.absolutePos(BASE);
				BlockState state = helper.getLevel().getBlockState(absolute);
				state.getBlock().playerWillDestroy(helper.getLevel(), absolute, state, player);
				helper.getLevel().destroyBlock(absolute, false, player);
				helper.assertBlockPresent(Blocks.AIR, BASE);
				if (data.isEmpty()) {
					noDrops(helper);
					continue;
				}
				var drops = helper.getEntities(EntityType.ITEM, BASE, 6);
				helper.assertTrue(drops.size() == 1
						&& drops.getFirst().getItem().is(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get())
						&& drops.getFirst().getItem().getCount() == 1,
						"Creative destruction deleted the stored display item or duplicated its package");
				dataMatches(helper, CustomDisplayBoxData.from(drops.getFirst().getItem()), data,
						"Creative destruction changed the stored item's components or retained identity");
				drops.forEach(Entity::discard);
			}
		}
		helper.succeed();
	}

	/**
	 * With the box held in either hand in both modes: using it unsneaked leaves the stack as it
	 * was, while sneaking opens one of two boxes into the payload plus an empty case that keeps
	 * the outer name. An empty case opened while sneaking gives nothing.
	 */
	@GameTest(template = "nostalgia_test")
	public static void heldCustomDisplayBoxesOpenOnePreservingOuterAndInnerComponentsInBothHands(
			GameTestHelper helper) {
		ItemStack payload = payloads().getFirst();
		CustomDisplayBoxData data = CustomDisplayBoxData.filled(payload).withStraightOn(true);
		for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
			ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayHeld" + mode.getName(), mode);
			for (InteractionHand hand : InteractionHand.values()) {
				player.getInventory().clearContent();
				// The outer stack has count 2 and its own name, so after opening the filled box
				// left at count 1 and the empty case both keep that name.
				ItemStack filledStack = marked(box(data, 2), "My display case");
				ItemStack emptyStack = filledStack.copyWithCount(1);
				emptyStack.set(JapaneseArcades.DISPLAY_BOX_DATA.get(), data.emptied());
				player.setItemInHand(hand, filledStack.copy());

				player.setShiftKeyDown(false);
				JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get()
						.use(helper.getLevel(), player, hand);
				helper.assertTrue(ItemStack.matches(player.getItemInHand(hand), filledStack),
						"Display box opened without sneaking");

				player.setShiftKeyDown(true);
				JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get()
						.use(helper.getLevel(), player, hand);
				helper.assertTrue(exactInventory(player, filledStack) == 1
						&& exactInventory(player, emptyStack) == 1 && exactInventory(player, payload) == 1,
						"Held opening failed to preserve both payload and labeled outer box, or consumed the wrong count");

				player.getInventory().clearContent();
				player.setItemInHand(hand, emptyStack.copy());
				// Sneaking is still on here, so the check is that opening an empty case while
				// crouched gives no payload.
				JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get()
						.use(helper.getLevel(), player, hand);
				helper.assertTrue(ItemStack.matches(player.getItemInHand(hand), emptyStack)
						&& exactInventory(player, payload) == 0, "An empty held box regenerated its retained display item");
				noDrops(helper);
			}
			player.setShiftKeyDown(false);
		}
		helper.succeed();
	}

	/**
	 * Offers a plain box and a filled box, two of each, to an empty placed box; both must stay in
	 * the hand. The preset creeper box next to it must still unpack normally.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxesRejectDirectNestingAndLeavePresetBoxesIndependent(
			GameTestHelper helper) {
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayReject", GameType.SURVIVAL);
		JapaneseArcades.MobFigureSet creeper = JapaneseArcades.MOB_FIGURES.getFirst();
		helper.setBlock(BASE.east(), creeper.boxedFigure().get());
		place(helper, player, new ItemStack(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get()), Direction.SOUTH);
		ItemStack customBox = box(CustomDisplayBoxData.filled(payloads().getFirst()), 2);
		for (ItemStack direct : List.of(new ItemStack(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get(), 2), customBox)) {
			player.setItemInHand(InteractionHand.MAIN_HAND, direct.copy());
			use(helper, player, InteractionHand.MAIN_HAND);
			helper.assertTrue(ItemStack.matches(player.getMainHandItem(), direct) && entity(helper).data().isEmpty(),
					"A display box accepted another custom display box as its direct content");
		}

		helper.assertBlockPresent(creeper.boxedFigure().get(), BASE.east());
		BlockPos absolute = helper.absolutePos(BASE.east());
		GachaponTransactionGameTests.aimAt(player, absolute);
		player.getInventory().clearContent();
		BlockState state = helper.getLevel().getBlockState(absolute);
		// Empty-hand use on the preset box must turn it into the empty preset box and give one
		// figure.
		creeper.boxedFigure().get().useWithoutItem(state, helper.getLevel(), absolute, player,
				new BlockHitResult(Vec3.atCenterOf(absolute), Direction.NORTH, absolute, false));
		helper.assertBlockPresent(creeper.emptyBox().get(), BASE.east());
		helper.assertTrue(ArcadeOrderCatalog.count(player, creeper.figureItem().get()) == 1,
				"Adding custom boxes changed preset mob-box unpacking");
		helper.assertBlockPresent(JapaneseArcades.CUSTOM_DISPLAY_BOX.get(), BASE);
		helper.assertTrue(entity(helper).data().isEmpty(), "Unpacking a preset neighbor modified the custom box");
		noDrops(helper);
		helper.succeed();
	}

	/**
	 * A filled, straight-on box is extracted into a full inventory three times. The listener
	 * cancels the payload's ground spawn, swaps it for dirt, or lets it through.
	 */
	@GameTest(template = "nostalgia_test")
	public static void customDisplayBoxCanceledOrSubstitutedOverflowKeepsTheExactPlacedPayload(
			GameTestHelper helper) {
		ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayOverflow", GameType.SURVIVAL);
		ItemStack payload = payloads().getFirst();
		CustomDisplayBoxData data = CustomDisplayBoxData.filled(payload).withStraightOn(true);
		place(helper, player, box(data, 1), Direction.WEST);

		for (int failure = 0; failure < 3; failure++) {
			full(player);
			// The lambda needs an effectively final copy of the loop counter.
			int mode = failure;
			// Matches only item entities in the test level carrying the payload's item and within
			// 4 blocks of the player (squared distance 16).
			Consumer<EntityJoinLevelEvent> manipulator = event -> {
				if (event.getLevel() == helper.getLevel() && event.getEntity() instanceof ItemEntity item
						&& item.getItem().is(payload.getItem()) && item.distanceToSqr(player) < 16) {
					if (mode == 0) {
						event.setCanceled(true);
					}
					if (mode == 1) {
						item.setItem(new ItemStack(Items.DIRT));
					}
				}
			};
			NeoForge.EVENT_BUS.addListener(manipulator);
			try {
				extract(helper, player, InteractionHand.OFF_HAND);
			} finally {
				// Unregistered in finally so the hook cannot affect later passes or other tests.
				NeoForge.EVENT_BUS.unregister(manipulator);
			}
			// 36 × 64 = 2304 cobblestone must remain, and the empty offhand must still be empty,
			// so the output did not take a used slot.
			helper.assertTrue(ArcadeOrderCatalog.count(player, Items.COBBLESTONE) == 36 * 64
					&& player.getOffhandItem().isEmpty(), "Placed extraction overwrote an unrelated full inventory slot");
			// For passes 0 and 1 the box must keep its payload and no entity may remain; on pass 2
			// the box empties and exactly one payload arrives, in the inventory or on the ground.
			if (failure < 2) {
				dataMatches(helper, entity(helper).data(), data, "Rejected ground output consumed or changed the placed payload");
				noDrops(helper);
			} else {
				dataMatches(helper, entity(helper).data(), data.emptied(),
						"Successful overflow failed to retain the empty display's identity");
				helper.assertTrue(exactDelivered(helper, player, payload) == 1,
						"Successful overflow lost payload components or duplicated it");
			}
		}
		helper.succeed();
	}

	/**
	 * In both modes, with one or two sneaked boxes held in a full inventory, the listener cancels,
	 * alters or allows the empty case's ground spawn; cancelling or altering must roll back both
	 * outputs.
	 */
	@GameTest(template = "nostalgia_test")
	public static void heldCustomDisplayBoxRollsBackBothOutputsIfReturningTheEmptyCaseFails(GameTestHelper helper) {
		ItemStack payload = payloads().getFirst();
		CustomDisplayBoxData data = CustomDisplayBoxData.filled(payload).withStraightOn(true);
		for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
			ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "DisplayFull" + mode.getName(), mode);
			// Sneaking stays on through every pass for this mode, so each use tries to open the
			// box.
			player.setShiftKeyDown(true);
			for (int sourceCount : new int[]{1, 2}) {
				for (int failure = 0; failure < 3; failure++) {
					full(player);
					ItemStack source = marked(box(data, sourceCount), "Original case");
					// Expected empty case: one copy of the source with the emptied data and the
					// same outer name.
					ItemStack emptyExpected = source.copyWithCount(1);
					emptyExpected.set(JapaneseArcades.DISPLAY_BOX_DATA.get(), data.emptied());
					// The main hand is a hotbar slot that full just filled, so one cobblestone
					// stack is replaced: 2304 − 64 = 2240 remain.
					player.setItemInHand(InteractionHand.MAIN_HAND, source.copy());
					int outcome = failure;
					Consumer<EntityJoinLevelEvent> manipulator = event -> {
						// Targets display-box item entities near the player, which covers the
						// empty case and not the sword payload.
						if (event.getLevel() == helper.getLevel() && event.getEntity() instanceof ItemEntity item
								&& item.getItem().is(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get())
								&& item.distanceToSqr(player) < 16) {
							if (outcome == 0) {
								event.setCanceled(true);
							}
							if (outcome == 1) {
								item.setItem(new ItemStack(Items.DIRT));
							}
						}
					};
					NeoForge.EVENT_BUS.addListener(manipulator);
					try {
						JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get()
								.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
					} finally {
						NeoForge.EVENT_BUS.unregister(manipulator);
					}
					helper.assertTrue(ArcadeOrderCatalog.count(player, Items.COBBLESTONE) == 36 * 64 - 64,
							"Held opening overwrote an unrelated full inventory slot");
					// If the case cannot drop, the hand must hold the untouched source and neither
					// output may exist anywhere; otherwise one source fewer remains and each
					// output is delivered exactly once.
					if (failure < 2) {
						helper.assertTrue(ItemStack.matches(player.getMainHandItem(), source)
								&& exactInventory(player, payload) == 0 && exactInventory(player, emptyExpected) == 0,
								"Canceled second output lost the original filled box or committed a partial inventory delivery");
						noDrops(helper);
					} else {
						helper.assertTrue(exactInventory(player, source) == sourceCount - 1
								&& exactDelivered(helper, player, payload) == 1
								&& exactDelivered(helper, player, emptyExpected) == 1,
								"Successful held overflow lost or duplicated a component-preserving output");
					}
					// Clears ground output so each pass's counts and noDrops check start from
					// nothing.
					helper.getEntities(EntityType.ITEM, BASE, 6).forEach(Entity::discard);
				}
			}
			player.setShiftKeyDown(false);
		}
		helper.succeed();
	}
}
