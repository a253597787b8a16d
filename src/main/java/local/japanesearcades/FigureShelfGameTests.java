/*
 * Game tests for the mod's figure shelves that drive real server paths instead of writing block
 * state directly. Shelves are placed through BlockItem placement with a synthetic click, opened
 * through the player's game-mode interaction, and then changed with shift-click moves, slot
 * clicks, breaks, explosions and support removal. The tests share one fixed position, BASE, in the
 * same template and reuse the cells around it, so each scenario calls clean first and must place a
 * shelf before opening or querying it. Results are checked by summing stored cell counts and by
 * counting matching item entities near BASE.
 */
package local.japanesearcades;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Exercises placement, ownership, retrieval, persistence, and breakage of figure shelves. */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class FigureShelfGameTests {
    /** Shelf position under test; one block above the template floor so a support fits below it. */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Clears the shelf cell, the floor support below it, the stacked cell above it and the four
     * horizontal neighbours used as wall supports, so a later placement never finds a shelf or
     * stone left from an earlier iteration.
     */
    private static void clean(GameTestHelper helper) {
        helper.setBlock(BASE.above(), Blocks.AIR);
        helper.setBlock(BASE, Blocks.AIR);
        helper.setBlock(BASE.below(), Blocks.AIR);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            helper.setBlock(BASE.relative(direction), Blocks.AIR);
        }
        // Uses the same 6-block radius as dropped, so any drop counted afterwards was spawned
        // after this cleanup.
        helper.getEntities(EntityType.ITEM, BASE, 6.0d).forEach(Entity::discard);
    }

    /**
     * Places a shelf through the item's own placement logic, so the block's support and facing
     * rules run as they would for a player click, then asserts the block, its facing and the item
     * cost.
     */
    private static void place(GameTestHelper helper, ServerPlayer player, FigureShelfBlock block, BlockPos relative, Direction facing, boolean wall) {
        // A wall shelf is supported by the block behind it (opposite its facing); a floor shelf is
        // supported by the block below it.
        BlockPos support = wall ? relative.relative(facing.getOpposite()) : relative.below();
        // Stone is only added when the support is not already a shelf, so a unit placed on another
        // unit keeps the lower shelf as its real support.
        if (!(helper.getBlockState(support).getBlock() instanceof FigureShelfBlock)) {
            helper.setBlock(support, Blocks.STONE);
        }
        BlockPos absolute = helper.absolutePos(relative);
        GachaponTransactionGameTests.aimAt(player, absolute);
        // Turns the player to look opposite the expected facing, like a player standing in front
        // of the shelf.
        player.setYRot(facing.getOpposite().toYRot());
        // Two items make the cost visible: survival should leave 1 and creative should leave 2.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block, 2));
        Direction face = wall ? facing : Direction.UP;
        BlockPos absoluteSupport = helper.absolutePos(support);
        // The hit point is the support's centre moved half a block toward the clicked face, which
        // is that face's surface; for a floor support at y this gives y + 1.0.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absoluteSupport).relative(face, 0.5d), face, absoluteSupport, false);
        helper.assertTrue(((BlockItem)block.asItem())
                .place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit))
                .consumesAction(), "Shelf did not place on its supported surface");
        helper.assertBlockPresent(block, relative);
        helper.assertBlockProperty(relative, FigureShelfBlock.FACING, facing);
        helper.assertTrue(player.getMainHandItem().getCount() == (player.isCreative() ? 2 : 1),
                "Shelf placement consumed the wrong count");
    }

    /**
     * Always reads the shelf at BASE; tests that need the stacked unit above it cast that block
     * entity directly.
     */
    private static FigureShelfBlockEntity shelf(GameTestHelper helper) {
        return (FigureShelfBlockEntity)helper.getBlockEntity(BASE);
    }

    /**
     * Opens the shelf with a full server-side use on the block, holding whatever is in the main
     * hand, and returns the menu that this opened.
     */
    private static FigureShelfMenu open(GameTestHelper helper, ServerPlayer player) {
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        // Sneaking with an item in hand makes vanilla skip the block's own use, so sneaking is
        // cleared first.
        player.setShiftKeyDown(false);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(helper.absolutePos(BASE)), Direction.NORTH, helper.absolutePos(BASE), false);
        helper.assertTrue(player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit).consumesAction(),
                "Native shelf interaction did not consume exactly one use");
        helper.assertTrue(player.containerMenu instanceof FigureShelfMenu, "Shelf interaction did not open its inventory");
        return (FigureShelfMenu)player.containerMenu;
    }

    /**
     * The figure item of the first registered mob figure set serves as the standard plain
     * collectible.
     */
    private static ItemStack figure(int count) {
        return new ItemStack(JapaneseArcades.MOB_FIGURES.getFirst().figureItem().get(), count);
    }

    /**
     * Builds a figure that has a custom name, custom data and a glint override, so checks on
     * components can tell it apart from a plain figure(1) and notice any component that is lost.
     */
    private static ItemStack marked() {
        ItemStack stack = figure(1);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Museum original"));
        CompoundTag tag = new CompoundTag();
        tag.putInt("serial", 791);
        tag.putString("collection", "shelf-test");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    /**
     * Sums counts over every cell; because each cell holds at most one item here, this also counts
     * occupied cells.
     */
    private static int stored(FigureShelfBlockEntity shelf) {
        int count = 0;
        for (int slot = 0; slot < shelf.size(); slot++) {
            count += shelf.item(slot).getCount();
        }
        return count;
    }

    /**
     * Totals the stack counts of nearby item entities whose item and components both match, so a
     * plain figure and the marked figure are counted separately.
     */
    private static int dropped(GameTestHelper helper, ItemStack expected) {
        return helper.getEntities(EntityType.ITEM, BASE, 6.0d).stream()
                .filter(drop -> ItemStack.isSameItemSameComponents(drop.getItem(), expected))
                .mapToInt(drop -> drop.getItem().getCount())
                .sum();
    }

    /** Both shelf sizes place on every horizontal wall, units stack on floors, and rotation keeps the facing. */
    @GameTest(template = "nostalgia_test")
    public static void figureShelvesPlaceOnWallsFloorsAndStackInEveryFacing(GameTestHelper helper) {
        // Running both modes lets place check the survival cost (one item) and the creative case
        // (no cost).
        for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            // The mode name is added to the player name so each mode gets its own player.
            ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfPlace" + mode.getName(), mode);
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (FigureShelfBlock block : List.of(
                        JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), JapaneseArcades.FIGURE_WALL_SHELF.get())) {
                    clean(helper);
                    place(helper, player, block, BASE, facing, true);
                    // Capacity is rows times 4; the menu checks below give 8 cells for the display
                    // unit and 4 for the wall shelf.
                    helper.assertTrue(shelf(helper).size() == block.rows() * 4, "Wrong capacity for placed shelf");
                    // A null container here means hoppers find nothing to pull from or push into
                    // at the shelf.
                    helper.assertTrue(HopperBlockEntity.getContainerAt(helper.getLevel(), helper.absolutePos(BASE)) == null,
                            "Hopper automation accessed a decorative shelf");
                    BlockState state = helper.getBlockState(BASE);
                    // Rotating the state a quarter turn clockwise must turn its facing the same
                    // way, e.g. NORTH becomes EAST.
                    helper.assertTrue(state.rotate(Rotation.CLOCKWISE_90).getValue(FigureShelfBlock.FACING) == facing.getClockWise(),
                            "Shelf rotation did not retain the correct facing");
                }
                clean(helper);
                place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, facing, false);
                // The second unit's support is the first unit, so place skips the stone and the
                // stack itself is what is tested.
                place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE.above(), facing, false);
                helper.assertTrue(((FigureShelfBlockEntity)helper.getBlockEntity(BASE.above())).size() == 8,
                        "Stacked unit missing inventory");
            }
        }
        clean(helper);
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfUnsupported", GameType.SURVIVAL);
        helper.setBlock(BASE.below(), Blocks.STONE);
        BlockPos floor = helper.absolutePos(BASE.below());
        // Placement is tried by hand here because place would assert success.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.FIGURE_WALL_SHELF_ITEM.get(), 2));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0d, 0.5d, 0.0d), Direction.UP, floor, false);
        // Clicking the top of a floor block gives the wall shelf no wall, so placement must fail
        // and the hand must still hold 2.
        helper.assertTrue(!JapaneseArcades.FIGURE_WALL_SHELF_ITEM.get()
                        .place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)).consumesAction()
                        && player.getMainHandItem().getCount() == 2,
                "A wall shelf placed without a wall or consumed an item");
        helper.succeed();
    }

    /** Shelves accept every collectible form one item per cell and reject other items. */
    @GameTest(template = "nostalgia_test")
    public static void shelfMenusAcceptEveryCollectibleAndRejectOtherItems(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfKinds", GameType.SURVIVAL);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
        // Opening while holding an ordinary item checks that the shelf still opens when the hand
        // holds no collectible.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        FigureShelfMenu menu = open(helper, player);
        // 44 slots are the 8 shelf cells plus the player's 36 inventory slots; the wall shelf's 40
        // below is 4 plus 36.
        helper.assertTrue(menu.shelfSize() == 8 && menu.slots.size() == 44, "Two-row menu has wrong slots");
        for (JapaneseArcades.MobFigureSet set : JapaneseArcades.MOB_FIGURES) {
            for (Item item : List.of(set.figureItem().get(), set.emptyBoxItem().get(), set.boxedFigureItem().get())) {
                player.getInventory().clearContent();
                // The move below starts from menu index shelfSize(), which these tests use as the
                // player's inventory slot 9.
                player.getInventory().setItem(9, new ItemStack(item, 2));

                // quickMoveStack is the shift-click path.
                menu.quickMoveStack(player, menu.shelfSize());

                // Each display cell holds a single item, so the two copies land in separate cells.
                helper.assertTrue(shelf(helper).item(0).is(item) && shelf(helper).item(1).is(item)
                        && shelf(helper).item(0).getCount() == 1 && shelf(helper).item(1).getCount() == 1,
                        "Supported mob form did not move into separate display slots: " + item);

                // Moving both cells back returns both copies to the player.
                menu.quickMoveStack(player, 0);
                menu.quickMoveStack(player, 1);
                // After both cells are moved back, the shelf must be empty and the player must
                // again hold both copies.
                helper.assertTrue(stored(shelf(helper)) == 0 && ArcadeOrderCatalog.count(player, item) == 2,
                        "Retrieval duplicated or lost a collectible");
            }
        }
        // Character figures are accepted too; each one is removed again from cell 0 so the next
        // one lands in an empty shelf.
        for (Item item : List.of(
                JapaneseArcades.HATSUNE_MIKU_FIGURE_ITEM.get(), JapaneseArcades.KASANE_TETO_FIGURE_ITEM.get())) {
            player.getInventory().clearContent();
            player.getInventory().setItem(9, new ItemStack(item));
            menu.quickMoveStack(player, 8);
            helper.assertTrue(shelf(helper).item(0).is(item), "Character figure was rejected");
            menu.quickMoveStack(player, 0);
        }
        // The rejected items are ordinary items and display items such as the box, the cutout and
        // the shelf's own item, which must not be nested inside a shelf.
        for (Item item : List.of(Items.DIRT, Items.DIAMOND_SWORD, JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get(),
                JapaneseArcades.HATSUNE_MIKU_CUTOUT_ITEM.get(), JapaneseArcades.FIGURE_DISPLAY_UNIT_ITEM.get())) {
            player.getInventory().clearContent();
            player.getInventory().setItem(9, new ItemStack(item));
            // Both the slot's own placement check and the shift-click path are checked, and the
            // item must stay in slot 9.
            helper.assertTrue(!menu.getSlot(0).mayPlace(new ItemStack(item))
                            && menu.quickMoveStack(player, 8).isEmpty()
                            && stored(shelf(helper)) == 0
                            && player.getInventory().getItem(9).is(item),
                    "Shelf accepted an unrelated or nested display item");
        }
        // The menu is closed before clean removes the block it belongs to.
        player.closeContainer();
        clean(helper);
        // A north-facing wall shelf is supported by the block on its south side.
        place(helper, player, JapaneseArcades.FIGURE_WALL_SHELF.get(), BASE, Direction.NORTH, true);
        FigureShelfMenu wall = open(helper, player);
        helper.assertTrue(wall.shelfSize() == 4 && wall.slots.size() == 40, "Single-row menu has wrong slots");
        helper.succeed();
    }

    /** Each cell receives exactly one item and the player's overflow stays in the inventory. */
    @GameTest(template = "nostalgia_test")
    public static void shelfMenuMovesOnePerCellAndRetainsOverflowInBothGameModes(GameTestHelper helper) {
        for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            clean(helper);
            ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfTransfer" + mode.getName(), mode);
            place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
            player.getInventory().clearContent();
            // Twelve figures are more than the 8 cells: one shift-click should store 8 and leave
            // 12 - 8 = 4 in slot 9.
            player.getInventory().setItem(9, figure(12));
            FigureShelfMenu menu = open(helper, player);

            menu.quickMoveStack(player, 8);
            helper.assertTrue(stored(shelf(helper)) == 8 && player.getInventory().getItem(9).getCount() == 4,
                    "Shift-click did not fill eight cells once and preserve the remainder");
            // A second shift-click into a full shelf must move nothing and must not use up the 4
            // left over.
            helper.assertTrue(menu.quickMoveStack(player, 8).isEmpty() && player.getInventory().getItem(9).getCount() == 4,
                    "Full shelf consumed overflow");

            // All 36 inventory slots are filled with full stacks of cobblestone, so a figure taken
            // from the shelf has nowhere to go.
            for (int index = 0; index < 36; index++) {
                player.getInventory().setItem(index, new ItemStack(Items.COBBLESTONE, 64));
            }
            // A full destination must never delete a stored cell.
            helper.assertTrue(menu.quickMoveStack(player, 0).isEmpty() && stored(shelf(helper)) == 8,
                    "Full player inventory consumed a displayed figure");

            player.getInventory().clearContent();
            // With the inventory empty again, taking each of the 8 cells back must give exactly 8
            // figures.
            for (int index = 0; index < 8; index++) {
                menu.quickMoveStack(player, index);
            }
            helper.assertTrue(stored(shelf(helper)) == 0
                            && ArcadeOrderCatalog.count(player, figure(1).getItem()) == 8,
                    "Collectibles were duplicated or lost during batch retrieval");

            player.getInventory().clearContent();
            // With 12 on the cursor, a left click (button 0) on cell 0 and a right click (button
            // 1) on cell 1 should each place one, leaving 12 - 2 = 10.
            menu.setCarried(figure(12));
            menu.clicked(0, 0, ClickType.PICKUP, player);
            menu.clicked(1, 1, ClickType.PICKUP, player);
            helper.assertTrue(stored(shelf(helper)) == 2 && menu.getCarried().getCount() == 10,
                    "Normal or right-click insertion did not honor the one-item limit");
            // Closing returns the cursor stack to the player but leaves stored contents on the shelf.
            player.closeContainer();
            // The 10 cursor figures go back to the inventory and the 2 stored ones stay, so the
            // player holds 10, not 12.
            helper.assertTrue(stored(shelf(helper)) == 2
                            && ArcadeOrderCatalog.count(player, figure(1).getItem()) == 10,
                    "Closing shelf lost the cursor stack or returned stored display contents");
        }
        helper.succeed();
    }

    /** Exact item components and cell placement survive menu edits and world-save/client-update round trips. */
    @GameTest(template = "nostalgia_test")
    public static void shelfComponentsRoundTripInSaveAndClientUpdates(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfSave", GameType.SURVIVAL);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.WEST, false);
        ItemStack original = marked();
        FigureShelfMenu menu = open(helper, player);
        // Cell 7 is the last of the 8 cells, so the check also shows that the slot index is kept,
        // not just the item.
        menu.getSlot(7).setByPlayer(original.copy());
        BlockState state = helper.getBlockState(BASE);
        FigureShelfBlockEntity source = shelf(helper);

        // Full metadata adds the block entity's id and position, which loadStatic needs to choose
        // and build the right type.
        CompoundTag saved = source.saveWithFullMetadata(helper.getLevel().registryAccess());
        FigureShelfBlockEntity restored = (FigureShelfBlockEntity)BlockEntity.loadStatic(
                helper.absolutePos(BASE), state, saved, helper.getLevel().registryAccess());
        helper.assertTrue(restored != null && restored.size() == 8
                        && ItemStack.matches(restored.item(7), original) && stored(restored) == 1,
                "Saved shelf omitted the exact item components or slot");

        // A new, empty block entity fed only the update packet's tag stands for a client receiving
        // the shelf's sync.
        FigureShelfBlockEntity synced = new FigureShelfBlockEntity(helper.absolutePos(BASE), state);
        synced.handleUpdateTag(source.getUpdatePacket().getTag(), helper.getLevel().registryAccess());
        helper.assertTrue(ItemStack.matches(synced.item(7), original) && stored(synced) == 1,
                "Block update did not retain displayed item components");

        menu.quickMoveStack(player, 7);
        // ItemStack.matches compares item, count and components, so the stack in the inventory
        // must be identical to the marked original.
        helper.assertTrue(stored(source) == 0 && player.getInventory().items.stream().anyMatch(stack -> ItemStack.matches(stack, original)),
                "Retrieval changed the stored item's custom components");
        helper.succeed();
    }

    /** Survival breaks, creative breaks, removed supports, and explosions return every item once. */
    @GameTest(template = "nostalgia_test")
    public static void shelfBreakAndSupportLossDropContentsExactlyOnce(GameTestHelper helper) {
        ItemStack original = marked();
        for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            clean(helper);
            ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfBreak" + mode.getName(), mode);
            place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
            FigureShelfBlockEntity removed = shelf(helper);
            // The marked figure is put in cell 0 through the menu, as a player would put it there.
            open(helper, player).getSlot(0).setByPlayer(original.copy());
            BlockState state = helper.getBlockState(BASE);
            // Follows the vanilla break order, playerWillDestroy then destroyBlock, which drops
            // the block only outside creative.
            state.getBlock().playerWillDestroy(helper.getLevel(), helper.absolutePos(BASE), state, player);
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), !player.isCreative(), player);
            // Calling dropContents again on the removed block entity must not drop the figure a
            // second time; the assertion expects exactly 1.
            removed.dropContents();
            helper.assertTrue(dropped(helper, original) == 1,
                    "Breaking in " + mode + " lost or duplicated displayed contents");
        }

        // Support loss removes the shelves without a player breaking them.
        clean(helper);
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfSupport", GameType.SURVIVAL);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE.above(), Direction.NORTH, false);
        // Contents are written directly to each inventory, skipping the menu, to set up the
        // support-loss cases.
        shelf(helper).inventory().setItem(0, original.copy());
        ((FigureShelfBlockEntity)helper.getBlockEntity(BASE.above())).inventory().setItem(0, original.copy());
        // Removing the stone under the lower unit must remove both units, since the upper one
        // stands only on the lower, so two figures drop.
        helper.setBlock(BASE.below(), Blocks.AIR);
        helper.assertBlockPresent(Blocks.AIR, BASE);
        helper.assertBlockPresent(Blocks.AIR, BASE.above());
        helper.assertTrue(dropped(helper, original) == 2, "Stack support loss did not return both figures exactly once");

        clean(helper);
        place(helper, player, JapaneseArcades.FIGURE_WALL_SHELF.get(), BASE, Direction.NORTH, true);
        shelf(helper).inventory().setItem(0, original.copy());
        // The north-facing wall shelf stands on its south neighbour, so clearing that block
        // removes its support.
        helper.setBlock(BASE.south(), Blocks.AIR);
        helper.assertBlockPresent(Blocks.AIR, BASE);
        helper.assertTrue(dropped(helper, original) == 1, "Wall support loss did not return its figure");

        clean(helper);
        // The display unit is also placed against a wall here, on the south stone, before the
        // explosion.
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, true);
        shelf(helper).inventory().setItem(0, original.copy());
        Vec3 center = Vec3.atCenterOf(helper.absolutePos(BASE));
        // A power-2 explosion with no source entity, centred on the shelf and allowed to break
        // blocks, must destroy it and drop the figure once.
        helper.getLevel().explode(null, center.x, center.y, center.z, 2.0f, Level.ExplosionInteraction.BLOCK);
        helper.assertBlockPresent(Blocks.AIR, BASE);
        helper.assertTrue(dropped(helper, original) == 1, "Explosion lost or duplicated the display's contents");
        helper.succeed();
    }

    /** A vetoed drop is kept for recovery and delivered exactly once across repeated retries. */
    @GameTest(template = "nostalgia_test")
    public static void shelfRecoveryRetainsCanceledDropsWithoutDuplicatingOnRetry(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfRecovery", GameType.SURVIVAL);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
        ItemStack original = marked();
        FigureShelfBlockEntity removed = shelf(helper);
        removed.inventory().setItem(0, original.copy());
        // Cancels any matching item entity that would join this test's level within 2 blocks of
        // the shelf centre (squared distance below 4), so the break's drop is vetoed.
        Consumer<EntityJoinLevelEvent> veto = event -> {
            if (event.getLevel() != helper.getLevel()) {
                return;
            }
            if (event.getEntity() instanceof ItemEntity item && ItemStack.isSameItemSameComponents(item.getItem(), original)
                    && item.position().distanceToSqr(Vec3.atCenterOf(helper.absolutePos(BASE))) < 4.0d) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        // The listener is unregistered in finally, so the veto covers only this break even if
        // destroyBlock throws.
        try {
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), true, player);
        } finally {
            NeoForge.EVENT_BUS.unregister(veto);
        }
        // After the veto there must be no live drop, and the figure must not also be left in the
        // shelf's cells.
        helper.assertTrue(dropped(helper, original) == 0 && stored(removed) == 0,
                "Canceled recovery left a live or retained duplicate");
        // A second dropContents call and two recovery retries must add up to exactly one delivered
        // drop.
        removed.dropContents();
        ClawMachineRecovery.retry(helper.getLevel());
        ClawMachineRecovery.retry(helper.getLevel());
        helper.assertTrue(dropped(helper, original) == 1,
                "Queued shelf recovery did not deliver exactly once after the veto ended");
        helper.succeed();
    }

    /** Menus refuse foreign, spectating, distant and dead players, and stop working once the shelf is removed. */
    @GameTest(template = "nostalgia_test")
    public static void staleShelfMenusCannotMutateRemovedOrUnreachableDisplays(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfSession", GameType.SURVIVAL);
        ServerPlayer other = GachaponTransactionGameTests.createPlayer(helper, "ShelfOther", GameType.SURVIVAL);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
        player.getInventory().clearContent();
        player.getInventory().setItem(9, figure(3));
        FigureShelfMenu menu = open(helper, player);
        // The second player never opened this menu, so it must be invalid for them and a
        // shift-click by them must move nothing.
        helper.assertTrue(!menu.stillValid(other) && menu.quickMoveStack(other, 8).isEmpty(), "Foreign player reused a shelf menu");
        player.setGameMode(GameType.SPECTATOR);
        helper.assertTrue(!menu.stillValid(player) && menu.quickMoveStack(player, 8).isEmpty(), "Spectator changed a shelf");
        player.setGameMode(GameType.SURVIVAL);
        // Moving the player 30 blocks along x puts the shelf out of reach.
        player.setPos(player.getX() + 30.0d, player.getY(), player.getZ());
        helper.assertTrue(!menu.stillValid(player) && menu.quickMoveStack(player, 8).isEmpty(), "Unreachable shelf accepted a transaction");
        // The player is aimed at the shelf again before the death check, and the session is
        // expected to work once health is back, so death alone makes it fail.
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        player.setHealth(0.0f);
        helper.assertTrue(!menu.stillValid(player) && menu.quickMoveStack(player, 8).isEmpty(), "Dead player changed a shelf");
        player.setHealth(20.0f);
        // With health restored, the same menu must work again and move all 3 figures into the
        // shelf.
        menu.quickMoveStack(player, 8);
        helper.assertTrue(stored(shelf(helper)) == 3, "Valid shelf session did not recover after invalid access checks");
        // Breaking the shelf drops its 3 figures, after which the menu must refuse the player and
        // release nothing.
        helper.getLevel().destroyBlock(helper.absolutePos(BASE), true, player);
        helper.assertTrue(!menu.stillValid(player) && menu.quickMoveStack(player, 0).isEmpty(),
                "Stale menu extracted a removed shelf's contents");
        // A click on a cell of the removed shelf must put nothing on the cursor, and the world
        // must still hold only the 3 dropped figures.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty() && dropped(helper, figure(1)) == 3,
                "A stale slot click duplicated the already dropped contents");
        player.closeContainer();
        helper.succeed();
    }

    /** Fatal close and removal paths retain the cursor stack without dropping stored display contents too. */
    @GameTest(template = "nostalgia_test")
    public static void deathAndRemovedViewersKeepShelfAndCursorItemsSeparate(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfDeath", GameType.SURVIVAL);
        place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), BASE, Direction.NORTH, false);
        player.getInventory().clearContent();
        FigureShelfMenu menu = open(helper, player);
        // Two marked figures are put on the cursor; the click stores one and leaves one carried.
        menu.setCarried(marked().copyWithCount(2));
        menu.clicked(0, 0, ClickType.PICKUP, player);

        // Closing after death drops the carried figure while the stored one stays on the shelf.
        player.setHealth(0.0f);
        player.closeContainer();
        // Only the carried copy is expected in the world; the stored copy must stay on the shelf,
        // so one of each.
        helper.assertTrue(stored(shelf(helper)) == 1 && dropped(helper, marked()) == 1,
                "Death returned the stored figure or lost/duplicated the carried figure");

        // A second player opens the same shelf and is then removed from the world while the menu
        // is open.
        ServerPlayer removed = GachaponTransactionGameTests.createPlayer(helper, "ShelfRemoved", GameType.SURVIVAL);
        removed.getInventory().clearContent();
        removed.getInventory().setItem(9, figure(3));
        FigureShelfMenu removedMenu = open(helper, removed);
        removed.discard();
        // The removed player's menu must be invalid, move none of their 3 figures, and leave the
        // shelf with its single stored item.
        helper.assertTrue(!removedMenu.stillValid(removed) && removedMenu.quickMoveStack(removed, 8).isEmpty()
                && stored(shelf(helper)) == 1, "Removed viewer retained access to shelf contents");
        helper.succeed();
    }
}
