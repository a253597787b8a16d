/*
 * Game tests that drive the arcade ordering kiosk in a live test level. They cover placing and
 * breaking the two-block kiosk, opening its menu from either half, and sending orders straight to
 * the network handler, then check the inventory, ground drops and menu status. The shared helpers
 * run in a fixed order: setup puts stone under BASE, places a north-facing kiosk, empties the
 * inventory and opens the menu. After that, materials fills slots and order sends a payload tagged
 * with that menu's container id. Player creation and aiming come from the gachapon tests, and the
 * two event listeners added here are removed in finally blocks.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end coverage for placement, double-sided interaction/breaking, material detection across both hands,
 * atomic ordering, overflow, stale/forged requests, destruction and the shaped crafting recipe.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadeKioskGameTests {
    /**
     * Relative position of the kiosk's lower half; the upper half sits at BASE.above() and its
     * supporting floor at BASE.below(), which each test sets to stone itself.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Ids in the mod namespace, used both for catalog lookups and to compare the loaded recipe id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("japanesearcades", path);
    }

    /**
     * Calls BlockItem.place directly instead of simulating a click. The player turns to the
     * opposite of facing so the placed kiosk ends up facing that way, as the FACING assertion
     * checks. The hand is refilled with exactly two kiosks on every call, so a count of 1
     * afterwards means one was consumed and a count of 2 means none was. Returns whether placement
     * consumed the action.
     */
    private static boolean place(GameTestHelper helper, ServerPlayer player, BlockPos pos, Direction facing) {
        player.setYRot(facing.getOpposite().toYRot());
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(JapaneseArcades.ARCADE_KIOSK_ITEM.get(), 2));
        BlockPos floor = helper.absolutePos(pos.below());
        // The centre of the floor block raised by 0.5 is the middle of its top face; with
        // Direction.UP the placement targets the cell above the floor, which is pos.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false);
        return ((BlockItem) player.getMainHandItem().getItem()).place(
                new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)
        ).consumesAction();
    }

    /**
     * The main hand is emptied so the use reaches the block instead of placing a held item. Aiming
     * always targets the lower half while the click goes to pos, so either half can be tested with
     * the same aim.
     */
    private static ArcadeKioskMenu open(GameTestHelper helper, ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        helper.useBlock(pos, player);
        helper.assertTrue(player.containerMenu instanceof ArcadeKioskMenu,
                "Either kiosk half must open the ordering menu");
        return (ArcadeKioskMenu) player.containerMenu;
    }

    private static ArcadeKioskMenu setup(GameTestHelper helper, ServerPlayer player) {
        helper.setBlock(BASE.below(), Blocks.STONE);
        helper.assertTrue(place(helper, player, BASE, Direction.NORTH), "Kiosk placement failed");
        // Clears the inventory after placement so the spare kiosk left in hand cannot affect later
        // material counts.
        player.getInventory().clearContent();
        return open(helper, player, BASE);
    }

    /**
     * Clears the inventory, then puts each cost into consecutive slots starting at 0, scaled by
     * multiplier. For the gachapon entry, multiplier 2 leaves 16 iron, so its iron cost is 8; the
     * same figure appears later as 64 - 8 = 56.
     */
    private static void materials(ServerPlayer player, ArcadeOrderCatalog.Entry entry, int multiplier) {
        player.getInventory().clearContent();
        int slot = 0;
        for (ArcadeOrderCatalog.Cost cost : entry.costs()) {
            player.getInventory().setItem(slot++, new ItemStack(cost.item(), cost.count() * multiplier));
        }
    }

    /**
     * Invokes the server-side order handler directly with the open menu's container id, skipping
     * packet transport.
     */
    private static void order(ServerPlayer player, ArcadeKioskMenu menu, ResourceLocation entryId) {
        ArcadeKioskNetwork.handleOrder(player, new ArcadeKioskNetwork.OrderPayload(menu.containerId, entryId));
    }

    /**
     * Removes item entities within 5 blocks, wider than the 4-block radius the count assertions
     * use, so each following drop count starts from zero.
     */
    private static void discardDrops(GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, BASE, 5.0).forEach(Entity::discard);
    }

    /**
     * Runs 4 horizontal facings × 2 break targets = 8 place/break cycles, and each cycle opens the
     * menu from both halves.
     */
    @GameTest(template = "nostalgia_test")
    public static void kioskBothHalvesOpenAndBreakOnceInEveryFacing(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskPlace", GameType.SURVIVAL);
        helper.setBlock(BASE.below(), Blocks.STONE);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // broken 0 destroys the lower half and broken 1 the upper, through BASE.above(broken)
            // below.
            for (int broken = 0; broken < 2; broken++) {
                helper.assertTrue(place(helper, player, BASE, facing), "Placement failed facing " + facing);
                helper.assertTrue(player.getMainHandItem().getCount() == 1, "Placement must consume exactly one kiosk");
                helper.assertBlockProperty(BASE, ArcadeKioskBlock.HALF, DoubleBlockHalf.LOWER);
                helper.assertBlockProperty(BASE.above(), ArcadeKioskBlock.HALF, DoubleBlockHalf.UPPER);
                helper.assertBlockProperty(BASE.above(), ArcadeKioskBlock.FACING, facing);
                for (int clicked = 0; clicked < 2; clicked++) {
                    // clicked 0 uses the lower half and clicked 1 the upper; both must report the
                    // lower half's absolute position as the menu's block.
                    ArcadeKioskMenu menu = open(helper, player, BASE.above(clicked));
                    helper.assertTrue(menu.getBlockPos().equals(helper.absolutePos(BASE)) && menu.stillValid(player),
                            "Upper and lower interactions did not resolve to the same valid base");
                    if (clicked == 1) {
                        // Stand where only the upper half is within reach; the menu must still stay valid.
                        BlockPos base = helper.absolutePos(BASE);
                        player.setPos(base.getX() + 0.5, base.getY() + 2,
                                base.getZ() - player.blockInteractionRange() + 0.5);
                        helper.assertTrue(!player.canInteractWithBlock(base, 0.0)
                                        && player.canInteractWithBlock(base.above(), 0.0),
                                "Reach fixture must target only the upper half");
                        helper.assertTrue(menu.stillValid(player),
                                "Upper-only reach closed an otherwise valid ordering session");
                        GachaponTransactionGameTests.aimAt(player, base);
                    }
                    player.closeContainer();
                }
                // Destroys with drops enabled. Whichever half is hit, both cells must become air
                // and exactly one kiosk item may appear within 4 blocks.
                helper.getLevel().destroyBlock(helper.absolutePos(BASE.above(broken)), true);
                helper.assertBlockPresent(Blocks.AIR, BASE);
                helper.assertBlockPresent(Blocks.AIR, BASE.above());
                helper.assertItemEntityCountIs(JapaneseArcades.ARCADE_KIOSK_ITEM.get(), BASE, 4.0, 1);
                discardDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskObstructionsSupportsAndCreativeRemovalDoNotLeaveFragments(GameTestHelper helper) {
        // First shows that a blocked upper cell rejects placement without consuming an item, then
        // that removing the floor takes out the whole kiosk.
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskSupport", GameType.SURVIVAL);
        helper.setBlock(BASE.below(), Blocks.STONE);
        helper.setBlock(BASE.above(), Blocks.STONE);
        helper.assertFalse(place(helper, player, BASE, Direction.NORTH), "Kiosk placed through an occupied upper cell");
        helper.assertTrue(player.getMainHandItem().getCount() == 2, "Blocked placement consumed an item");
        helper.assertBlockPresent(Blocks.AIR, BASE);
        helper.setBlock(BASE.above(), Blocks.AIR);
        helper.assertTrue(place(helper, player, BASE, Direction.NORTH), "Unobstructed placement failed");
        // The stone is destroyed without drops, so the single kiosk item asserted below can only
        // come from the kiosk losing its support.
        helper.getLevel().destroyBlock(helper.absolutePos(BASE.below()), false);
        helper.assertBlockPresent(Blocks.AIR, BASE);
        helper.assertBlockPresent(Blocks.AIR, BASE.above());
        helper.assertItemEntityCountIs(JapaneseArcades.ARCADE_KIOSK_ITEM.get(), BASE, 4.0, 1);
        discardDrops(helper);

        helper.setBlock(BASE.below(), Blocks.STONE);
        helper.setBlock(BASE.east().below(), Blocks.STONE);
        // Creative removal runs through every facing and both halves, with an east neighbour
        // standing next to the kiosk being broken.
        player.setGameMode(GameType.CREATIVE);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < 2; broken++) {
                helper.assertTrue(place(helper, player, BASE, facing), "Creative kiosk placement failed");
                // An adjacent kiosk checks that removal only affects the kiosk being broken.
                helper.assertTrue(place(helper, player, BASE.east(), facing), "Adjacent kiosk placement failed");
                BlockPos pos = helper.absolutePos(BASE.above(broken));
                BlockState state = helper.getLevel().getBlockState(pos);
                // playerWillDestroy runs before destroyBlock, in the same order as a player's
                // break, so the kiosk's own handling of its other half takes part in the removal.
                state.getBlock().playerWillDestroy(helper.getLevel(), pos, state, player);
                helper.getLevel().destroyBlock(pos, false, player);
                helper.assertBlockPresent(Blocks.AIR, BASE);
                helper.assertBlockPresent(Blocks.AIR, BASE.above());
                helper.assertTrue(ArcadeKioskBlock.isComplete(helper.getLevel(), helper.absolutePos(BASE.east())),
                        "Removing a kiosk damaged its independent neighbor");
                // Zero kiosk drops: creative removal must not drop an item, not even when the
                // upper half is the one broken.
                helper.assertItemEntityCountIs(JapaneseArcades.ARCADE_KIOSK_ITEM.get(), BASE, 4.0, 0);
                BlockPos neighbor = helper.absolutePos(BASE.east());
                BlockState neighborState = helper.getLevel().getBlockState(neighbor);
                // The neighbour is removed the same way so the next iteration can place into empty
                // cells east of BASE.
                neighborState.getBlock().playerWillDestroy(helper.getLevel(), neighbor, neighborState, player);
                helper.getLevel().destroyBlock(neighbor, false, player);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskEveryMachineOrdersExactlyOnceForItsMaterials(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskCatalog", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // Pins the machine catalog at 25 entries and requires the four named ids to resolve.
        helper.assertTrue(ArcadeOrderCatalog.entries(ArcadeOrderCatalog.MACHINES).size() == 25
                        && List.of("bombergirl", "gitadora_guitarfreaks", "gitadora_drummania", "compact_claw_machine")
                        .stream().allMatch(name -> ArcadeOrderCatalog.find(id(name)).isPresent()),
                "The complete cabinet ordering catalog must include the new cabinets and compact claw machine");
        for (ArcadeOrderCatalog.Entry entry : ArcadeOrderCatalog.entries(ArcadeOrderCatalog.MACHINES)) {
            // Refills exact materials each round; the clear inside materials also removes the
            // machine delivered in the previous round, so the count of 1 stays exact.
            materials(player, entry, 1);
            helper.assertTrue(ArcadeOrderCatalog.canAfford(player, entry), "An exact material set was marked unaffordable");
            order(player, menu, entry.id());
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_ORDERED,
                    "Catalog item did not order: " + entry.id());
            helper.assertTrue(ArcadeOrderCatalog.count(player, entry.result().get()) == 1,
                    "Order must deliver one selected machine");
            for (ArcadeOrderCatalog.Cost cost : entry.costs()) {
                helper.assertTrue(ArcadeOrderCatalog.count(player, cost.item()) == 0,
                        "Order charged the wrong material quantity");
            }
            // The same packet sent again with no materials left must be refused and must leave the
            // machine count at one.
            order(player, menu, entry.id());
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_MISSING_MATERIALS
                            && ArcadeOrderCatalog.count(player, entry.result().get()) == 1,
                    "Repeated packet produced a free second machine");
        }
        // Prize entries must exist, yet the order catalog's PRIZES list is empty and no prize id
        // resolves to an order entry.
        helper.assertTrue(ArcadeOrderCatalog.entries(ArcadeOrderCatalog.PRIZES).isEmpty()
                        && !ArcadePrizeCatalog.entries().isEmpty()
                        && ArcadePrizeCatalog.entries().stream().allMatch(prize -> ArcadeOrderCatalog.find(prize.id()).isEmpty()),
                "Point prizes must remain separate from ordinary material orders");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskPaymentCombinesMainAndOffhandButNeverArmor(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskPayment", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        ArcadeOrderCatalog.Entry entry = ArcadeOrderCatalog.find(id("gachapon")).orElseThrow();
        materials(player, entry, 1);
        // A custom-named stack stands in for the first cost slot. It still counts as iron, because
        // the later successful order leaves no iron at all.
        ItemStack namedIron = new ItemStack(Items.IRON_INGOT, 3);
        namedIron.set(DataComponents.CUSTOM_NAME, Component.literal("Workshop iron"));
        player.getInventory().setItem(0, namedIron);
        // Worked count: 3 named iron + 4 in slot 7 = 7 usable iron, one short of the 8 needed,
        // while armor slot 36 holds 64 that must be ignored.
        player.getInventory().setItem(7, new ItemStack(Items.IRON_INGOT, 4));
        player.getInventory().setItem(36, new ItemStack(Items.IRON_INGOT, 64));
        order(player, menu, entry.id());
        helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_MISSING_MATERIALS,
                "Armor slots were counted as available ingredients");
        // Slot 0 keeps its 3 iron and slot 1 keeps the 2 units of the second cost from materials,
        // so a refused order must leave both stacks whole.
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 3
                        && player.getInventory().getItem(1).getCount() == 2,
                "A failed quote partially consumed materials");

        // One offhand iron brings the total to 8 across main inventory and offhand, which is
        // enough for the order.
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.IRON_INGOT));
        order(player, menu, entry.id());
        helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_ORDERED,
                "Split main/offhand ingredients were not accepted");
        // The iron count is 0 while slot 36 still holds 64, so the count helper also leaves the
        // armor slots out.
        helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 0
                        && player.getInventory().getItem(36).getCount() == 64,
                "Payment consumed armor or missed an ingredient stack");
        helper.assertTrue(ArcadeOrderCatalog.count(player, JapaneseArcades.GACHAPON_ITEM.get()) == 1,
                "Split payment lost its machine");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskRejectsForgedStaleDistantAndDestroyedOrders(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskRequests", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        ArcadeOrderCatalog.Entry entry = ArcadeOrderCatalog.find(id("gachapon")).orElseThrow();

        // Doubled materials give 16 iron, the figure every rejection below must leave unchanged.
        materials(player, entry, 2);
        // A container id one past the open menu's id, then a valid menu with an id that is not an
        // order entry; both must be ignored.
        ArcadeKioskNetwork.handleOrder(player,
                new ArcadeKioskNetwork.OrderPayload(menu.containerId + 1, entry.id()));
        order(player, menu, id("gachapon_capsule"));
        helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 16,
                "Forged request consumed ingredients");

        // Sends an order on the menu after it is closed. The kiosk is then reopened from its upper
        // half and materials are reset to 16 before the reach check.
        player.closeContainer();
        order(player, menu, entry.id());
        menu = open(helper, player, BASE.above());
        materials(player, entry, 2);
        // Moving 30 blocks along X puts the player out of reach of both halves.
        player.setPos(player.getX() + 30.0, player.getY(), player.getZ());
        order(player, menu, entry.id());
        helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 16,
                "Out-of-reach request was accepted");

        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        // A spectator with a stale menu must not be able to buy.
        player.setGameMode(GameType.SPECTATOR);
        order(player, menu, entry.id());
        helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 16,
                "Spectator bought through a stale menu");

        player.setGameMode(GameType.SURVIVAL);
        // Destroying the upper half removes the whole kiosk, so the old menu's order must neither
        // charge iron nor deliver a gachapon.
        helper.getLevel().destroyBlock(helper.absolutePos(BASE.above()), false);
        order(player, menu, entry.id());
        helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 16
                        && ArcadeOrderCatalog.count(player, JapaneseArcades.GACHAPON_ITEM.get()) == 0,
                "Destroyed kiosk still processed an order");
        helper.succeed();
    }

    /**
     * Fills every main inventory slot with full cobblestone stacks, then puts 64 of each of the
     * four materials in slots 0–3. No slot is empty, so a purchased item cannot be inserted
     * anywhere.
     */
    private static void fullInventory(ServerPlayer player) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 64));
        player.getInventory().setItem(1, new ItemStack(Items.GOLD_INGOT, 64));
        player.getInventory().setItem(2, new ItemStack(Items.GLASS, 64));
        player.getInventory().setItem(3, new ItemStack(Items.REDSTONE, 64));
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskOverflowDropsPurchaseForSurvivalAndCreative(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskOverflow", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // In both survival and creative, a full inventory must still complete the order: 8 iron
        // charged (64 → 56) and the machine dropped on the ground instead of inserted.
        for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            player.setGameMode(mode);
            fullInventory(player);
            order(player, menu, id("gachapon"));
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_ORDERED,
                    "A full inventory prevented paid ground delivery");
            helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 56,
                    "Overflow order did not charge exactly eight iron");
            helper.assertItemEntityCountIs(JapaneseArcades.GACHAPON_ITEM.get(), BASE, 4.0, 1);
            helper.assertTrue(ArcadeOrderCatalog.count(player, JapaneseArcades.GACHAPON_ITEM.get()) == 0,
                    "Full inventory order duplicated into an inventory slot");
            discardDrops(helper);
        }
        helper.succeed();
    }

    /**
     * A creative player's ground purchase must outlast a pickup attempt while the inventory is
     * full and be collected once a slot frees up.
     */
    @GameTest(template = "nostalgia_test", timeoutTicks = 80)
    public static void kioskCreativeGroundPurchaseSurvivesPickupUntilSpaceIsAvailable(GameTestHelper helper) {
        // A creative player with a full inventory must not lose a paid ground purchase on pickup.
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskPickup", GameType.CREATIVE);
        ArcadeKioskMenu menu = setup(helper, player);
        fullInventory(player);
        order(player, menu, id("gachapon"));
        ItemEntity purchase = helper.getEntities(EntityType.ITEM, BASE, 4.0).stream()
                .filter(entity -> entity.getItem().is(JapaneseArcades.GACHAPON_ITEM.get()))
                .findFirst().orElseThrow();
        // Save and reload the entity so the overflow marker has to survive serialization.
        CompoundTag saved = new CompoundTag();
        purchase.save(saved);
        // Builds a fresh entity from a copied stack, then load replaces its state from the saved
        // tag, persistent data included.
        ItemEntity reloaded = new ItemEntity(helper.getLevel(), purchase.getX(), purchase.getY(), purchase.getZ(),
                purchase.getItem().copy());
        reloaded.load(saved);
        helper.assertTrue(reloaded.getPersistentData().getBoolean("japanesearcades:arcade_order_overflow"),
                "A saved ground purchase lost protection from full creative inventory pickup");
        purchase.discard();
        // The original is discarded first so only the reloaded copy is in the world when the
        // touches run.
        helper.assertTrue(helper.getLevel().addFreshEntity(reloaded), "Saved purchase could not rejoin the world");

        // Both touches run 15 ticks after the entity rejoins, inside the test's 80-tick timeout.
        helper.runAfterDelay(15L, () -> {
            // First touch with no free slot: the entity must remain with its single gachapon, and
            // neither iron nor inventory may change.
            reloaded.playerTouch(player);
            helper.assertTrue(!reloaded.isRemoved()
                            && reloaded.getItem().is(JapaneseArcades.GACHAPON_ITEM.get())
                            && reloaded.getItem().getCount() == 1,
                    "Full creative inventory silently destroyed a paid ground purchase");
            helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 56
                            && ArcadeOrderCatalog.count(player, JapaneseArcades.GACHAPON_ITEM.get()) == 0,
                    "Delayed pickup changed the payment or inserted without room");

            // Slot 8 holds cobblestone; emptying it gives the purchase exactly one free slot to go
            // into.
            player.getInventory().setItem(8, ItemStack.EMPTY);
            reloaded.playerTouch(player);
            helper.assertTrue(reloaded.isRemoved()
                            && ArcadeOrderCatalog.count(player, JapaneseArcades.GACHAPON_ITEM.get()) == 1,
                    "Protected purchase failed to collect when the buyer made room");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskCanceledOverflowSpawnKeepsEveryIngredient(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskVeto", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        fullInventory(player);
        // Cancels the join of any gachapon item entity within 2 blocks of the player (squared
        // distance below 4), so the overflow drop fails to spawn.
        Consumer<EntityJoinLevelEvent> veto = event -> {
            // The event bus is global, so entities joining other levels are ignored.
            if (event.getLevel() != helper.getLevel()) {
                return;
            }
            if (event.getEntity() instanceof ItemEntity item && item.getItem().is(JapaneseArcades.GACHAPON_ITEM.get())
                    && item.distanceToSqr(player) < 4.0) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            order(player, menu, id("gachapon"));
            // A failed spawn must report STATUS_UNAVAILABLE, keep all four materials at 64 and
            // leave no gachapon drop.
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_UNAVAILABLE,
                    "Vetoed delivery reported success");
            helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 64
                            && ArcadeOrderCatalog.count(player, Items.GOLD_INGOT) == 64
                            && ArcadeOrderCatalog.count(player, Items.GLASS) == 64
                            && ArcadeOrderCatalog.count(player, Items.REDSTONE) == 64,
                    "Failed delivery charged material costs");
            helper.assertItemEntityCountIs(JapaneseArcades.GACHAPON_ITEM.get(), BASE, 4.0, 0);
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving the veto active for
            // later orders or other tests.
            NeoForge.EVENT_BUS.unregister(veto);
        }

        // A listener that swaps the delivered stack must also make the order fail without charging.
        Consumer<EntityJoinLevelEvent> substitute = event -> {
            if (event.getLevel() != helper.getLevel()) {
                return;
            }
            if (event.getEntity() instanceof ItemEntity item && item.getItem().is(JapaneseArcades.GACHAPON_ITEM.get())
                    && item.distanceToSqr(player) < 4.0) {
                item.setItem(new ItemStack(Items.DIRT));
            }
        };
        NeoForge.EVENT_BUS.addListener(substitute);
        try {
            order(player, menu, id("gachapon"));
            // A changed delivery counts as a failure: no charge, and neither dirt nor a gachapon
            // may remain within 4 blocks.
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_UNAVAILABLE,
                    "A substituted purchase reported success");
            helper.assertTrue(ArcadeOrderCatalog.count(player, Items.IRON_INGOT) == 64
                            && ArcadeOrderCatalog.count(player, Items.GOLD_INGOT) == 64
                            && ArcadeOrderCatalog.count(player, Items.GLASS) == 64
                            && ArcadeOrderCatalog.count(player, Items.REDSTONE) == 64,
                    "Changed delivery charged material costs");
            helper.assertItemEntityCountIs(Items.DIRT, BASE, 4.0, 0);
            helper.assertItemEntityCountIs(JapaneseArcades.GACHAPON_ITEM.get(), BASE, 4.0, 0);
        } finally {
            NeoForge.EVENT_BUS.unregister(substitute);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void kioskShapedRecipeWorksOnlyWithTheRightArrangement(GameTestHelper helper) {
        // Arrangement:
        // glass, iron, glass / redstone, gold, redstone / iron, iron, iron.
        ArrayList<ItemStack> ingredients = new ArrayList<>(List.of(
                new ItemStack(Items.GLASS), new ItemStack(Items.IRON_INGOT), new ItemStack(Items.GLASS),
                new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.REDSTONE),
                new ItemStack(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT)));
        // The recipe is found by matching a 3×3 grid, then its id and the assembled output are
        // checked.
        CraftingInput input = CraftingInput.of(3, 3, ingredients);
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel()).orElseThrow();
        ItemStack result = recipe.value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(recipe.id().equals(id("arcade_kiosk"))
                        && result.is(JapaneseArcades.ARCADE_KIOSK_ITEM.get()) && result.getCount() == 1,
                "Loaded shaped recipe did not craft one ordering kiosk");

        // Swapping the centre gold with the top-left glass keeps the same totals (2 glass, 4 iron,
        // 2 redstone, 1 gold), so the mismatch can only come from the changed positions.
        ingredients.set(4, new ItemStack(Items.GLASS));
        ingredients.set(0, new ItemStack(Items.GOLD_INGOT));
        CraftingInput wrong = CraftingInput.of(3, 3, ingredients);
        helper.assertFalse(recipe.value().matches(wrong, helper.getLevel()),
                "Kiosk recipe ignored its required arrangement");
        helper.succeed();
    }
}
