/*
 * Runs JUnit checks on the arcade kiosk through a game-test helper and simulated server players.
 * Some scenarios are scripted inline. They place and open a kiosk with placeAndOpen, switch tabs
 * with menu buttons, send kiosk payloads as a named player through PacketDistributor, and read
 * back the menu status and pass data. The other tests hand a named scenario to GameTestRun.run.
 * The inline steps rely on menu slots 36 and 37 being the From and To pass slots and on button 2
 * opening the passes tab.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The arcade kiosk and its passes, machine orders, prizes and returns. */
class ArcadeKioskTest {
    /** The kiosk's lower half, on the stone floor at relative y 0. */
    private static final BlockPos BASE = GameTestRun.ORIGIN.offset(3, 1, 3);

    /** Places a kiosk with the item, as a player's right click on the floor does, and opens it by using its upper half. */
    private static ArcadeKioskMenu placeAndOpen(GameTestHelper helper, ServerPlayer player, ItemStack kiosk) {
        // Both clicks go through the server game mode, so placement and opening take the same path
        // as a real player's right click.
        ServerLevel level = helper.getLevel();
        player.setItemInHand(InteractionHand.MAIN_HAND, kiosk);
        BlockPos floor = BASE.below();
        // The hit lands at the centre of the floor block's top face, half a block above its
        // centre. Placing against Direction.UP puts the kiosk's lower half at BASE.
        player.gameMode.useItemOn(player, level, kiosk, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false));
        // Turns the player toward the kiosk base before the second click, which uses the upper
        // half at BASE.above().
        GachaponTransactionGameTests.aimAt(player, BASE);
        // The main hand is read again here, because placement may have used up the kiosk stack.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(BASE.above()), Direction.NORTH, BASE.above(), false));
        // The cast assumes opening succeeded. If no kiosk menu opened, it throws and fails the
        // calling test.
        return (ArcadeKioskMenu) player.containerMenu;
    }

    private static ItemStack kiosk() {
        // A fresh single kiosk item, used where the test needs no crafted one.
        return new ItemStack(JapaneseArcades.ARCADE_KIOSK_ITEM.get());
    }

    // ---- the five jobs ----

    @Test
    void kioskIsCraftedPlacedOpenedAtItsLowerHalfAndSwitchesTabs() {
        GameTestHelper helper = GameTestRun.helper();
        ServerLevel level = helper.getLevel();
        // The grid is read row by row: glass, iron, glass; redstone, gold, redstone; then three
        // iron.
        CraftingInput grid = CraftingInput.of(3, 3, List.of(new ItemStack(Items.GLASS), new ItemStack(Items.IRON_INGOT),
                new ItemStack(Items.GLASS), new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.REDSTONE),
                new ItemStack(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT)));
        // orElseThrow fails the test when no crafting recipe matches this grid.
        ItemStack crafted = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level).orElseThrow()
                .value().assemble(grid, level.registryAccess());
        // The result must be exactly one kiosk.
        assertTrue(crafted.is(JapaneseArcades.ARCADE_KIOSK_ITEM.get()) && crafted.getCount() == 1);

        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskJob", GameType.SURVIVAL);
        ArcadeKioskMenu menu = placeAndOpen(helper, player, crafted);
        assertEquals(DoubleBlockHalf.LOWER, level.getBlockState(BASE).getValue(ArcadeKioskBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(BASE.above()).getValue(ArcadeKioskBlock.HALF));
        // Opening through the upper half still reports the lower half as the menu's position.
        assertEquals(BASE, menu.getBlockPos());
        // Buttons 0 / 1 / 2: machines (no pass slot), prizes (To only), passes (From and To).
        boolean[][] shown = {{false, false}, {false, true}, {true, true}};
        // For each of buttons 0, 1 and 2, the click must be accepted and the active flags of slots
        // 36 and 37 must equal that button's row of shown.
        for (int button = 0; button < 3; button++) {
            assertTrue(menu.clickMenuButton(player, button));
            assertArrayEquals(shown[button], new boolean[]{menu.getSlot(36).isActive(), menu.getSlot(37).isActive()});
        }
    }

    @Test
    void passesAreIssuedFilledByExchangeMergedByTransferAndShowTheirBalance() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassJob", GameType.SURVIVAL);
        ArcadeKioskMenu menu = placeAndOpen(helper, player, kiosk());
        // Button 2 opens the passes tab, which is where the To slot receives the new pass.
        menu.clickMenuButton(player, 2);
        PacketDistributor.setClientPlayer(player);
        PacketDistributor.sendToServer(new ArcadeKioskNetwork.IssuePassPayload(menu.containerId));
        assertEquals(ArcadeKioskMenu.STATUS_PASS_ISSUED, menu.getStatus());
        // Each round puts one unit of a single material in slot 0. It reads the target pass again,
        // so every request carries the pass's current id and revision.
        for (Item material : List.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.EMERALD, Items.DIAMOND)) {
            player.getInventory().setItem(0, new ItemStack(material));
            ArcadePassData to = ArcadePassItem.data(menu.getTargetPass());
            PacketDistributor.sendToServer(new ArcadeKioskNetwork.ExchangePayload(menu.containerId, 37, to.id(), to.revision(),
                    BuiltInRegistries.ITEM.getKey(material)));
        }
        // The four exchanges together must add 440 credits, and every material must have left the
        // inventory.
        assertEquals(20 + 60 + 120 + 240, ArcadePassItem.data(menu.getTargetPass()).credits());
        assertTrue(player.getInventory().isEmpty());

        ItemStack from = ArcadePassItem.createPass();
        // The source pass gets balances of 5 and 7. The merge check below expects 445 = 440 + 5
        // credits and 7 prize points.
        ArcadePassItem.setData(from, ArcadePassItem.data(from).withBalances(5, 7));
        menu.getSlot(36).set(from);
        ArcadePassData source = ArcadePassItem.data(menu.getSourcePass()), target = ArcadePassItem.data(menu.getTargetPass());
        PacketDistributor.sendToServer(new ArcadeKioskNetwork.TransferPayload(menu.containerId, 36, source.id(), source.revision(),
                37, target.id(), target.revision()));
        assertEquals(ArcadeKioskMenu.STATUS_TRANSFERRED, menu.getStatus());
        ArcadePassData merged = ArcadePassItem.data(menu.getTargetPass());
        assertTrue(merged.credits() == 445 && merged.prizePoints() == 7);
        // After the transfer the source pass must hold no credits, and it is left in its slot.
        assertEquals(0, ArcadePassItem.data(menu.getSourcePass()).credits());

        // A copy is put in the hand, so using it does not touch the pass in the menu's To slot.
        player.setItemInHand(InteractionHand.MAIN_HAND, menu.getTargetPass().copy());
        player.gameMode.useItem(player, helper.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        TranslatableContents shown = (TranslatableContents) player.messages.getLast().getContents();
        assertEquals("arcade.pass.balance", shown.getKey());
        // The balance message carries its two values as longs: 445 credits and 7 prize points.
        assertArrayEquals(new Object[]{445L, 7L}, shown.getArgs());
    }

    @Test
    void machineOrdersTakeTheMaterialsAndGiveTheMachineOrRefuseWithoutThem() {
        GameTestRun.run(ArcadeKioskGameTests::kioskEveryMachineOrdersExactlyOnceForItsMaterials);
    }

    @Test
    void prizesDebitExactlyTheirPriceOrRefuseWhenPointsAreShort() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeEveryConfiguredPrizeChargesOnlyItsPointPrice);
    }

    @Test
    void passesComeBackWhenTheKioskBreaksThePlayerLogsOutOrDies() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePhysicalCardsReturnOnKioskBreakLogoutAndDeath);
    }

    // ---- kiosk block and recipe ----

    @Test
    void recipeRefusesTheSameIngredientsInAnotherArrangement() {
        GameTestRun.run(ArcadeKioskGameTests::kioskShapedRecipeWorksOnlyWithTheRightArrangement);
    }

    @Test
    void breakingEitherHalfInEveryFacingClearsBothAndDropsOneKiosk() {
        GameTestRun.run(ArcadeKioskGameTests::kioskBothHalvesOpenAndBreakOnceInEveryFacing);
    }

    @Test
    void blockedPlacementLostSupportAndCreativeBreakLeaveNoFragments() {
        GameTestRun.run(ArcadeKioskGameTests::kioskObstructionsSupportsAndCreativeRemovalDoNotLeaveFragments);
    }

    // ---- passes ----

    @Test
    void secondPassIsRefusedWhereverThePlayerHoldsOne() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePassIssueIsBlankAndDetectsInventoryOffhandAndCursor);
    }

    @Test
    void passSurvivesSaveLoadAndRejectsNegativeBalances() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePassPersistsComponentsAndRoundTripsItsVersionedCodec);
    }

    @Test
    void exchangeUsesEachRateOnceAndNeverArmour() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeMaterialExchangeUsesEveryConfiguredRateOnceAndNeverArmor);
    }

    @Test
    void transferRefusesReplaysSameIdentityAndOverflow() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePassTransferConservesBothBalancesAndPreservesBothCards);
    }

    @Test
    void staleForgedForeignDistantAndDestroyedKioskRequestsChangeNothing() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePassRejectsStaleSlotsIdentitiesSessionsAndBalanceOverflow);
    }

    @Test
    void passSlotsTakeOnlyPassesObeyTabsAndReturnOnceOnClose() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePhysicalPassSlotsRestrictItemsRespectTabsAndInvalidateReinsertedCards);
    }

    // ---- machine orders ----

    @Test
    void paymentCountsMainAndOffhandButNeverArmour() {
        GameTestRun.run(ArcadeKioskGameTests::kioskPaymentCombinesMainAndOffhandButNeverArmor);
    }

    @Test
    void forgedStaleDistantSpectatorAndDestroyedOrdersTakeNothing() {
        GameTestRun.run(ArcadeKioskGameTests::kioskRejectsForgedStaleDistantAndDestroyedOrders);
    }

    @Test
    void fullInventoryDropsThePaidMachine() {
        GameTestRun.run(ArcadeKioskGameTests::kioskOverflowDropsPurchaseForSurvivalAndCreative);
    }

    @Test
    void vetoedOrSwappedDropKeepsEveryIngredient() {
        GameTestRun.run(ArcadeKioskGameTests::kioskCanceledOverflowSpawnKeepsEveryIngredient);
    }

    // ---- prizes ----

    @Test
    void removedPrizeIdsAreUnavailable() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeRemovedPrizesCannotBeOrderedWithAnOldClientRequest);
    }

    @Test
    void vetoedSwappedOrReenteredPrizeDeliveryNeverChargesTwice() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadePrizeOverflowVetoMutationAndReentryNeverDuplicateOrCharge);
    }

    @Test
    void reopeningTheKioskDuringDeliveryCannotBypassTheGuard() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeReopeningTheKioskDuringDeliveryCannotBypassTheTransactionGuard);
    }

    @Test
    void changingTheInsertedPassDuringDeliveryCancelsTheDebit() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeChangingAnInsertedPassDuringPrizeDeliveryCancelsItsDebit);
    }

    @Test
    void prizeSearchSortAndPriceRefresh() {
        // Three prize-catalog scenarios, for search, stable sorting and price refresh, run in
        // order under one test.
        GameTestRun.run(ArcadePrizeCatalogGameTests::rewardSearchCombinesCategoryNamesIdsAndAllTerms);
        GameTestRun.run(ArcadePrizeCatalogGameTests::rewardSortIsStableAndDoesNotMutateItsSnapshot);
        GameTestRun.run(ArcadePrizeCatalogGameTests::rewardPriceRefreshUpdatesAffordabilityWithoutChangingCachedRows);
    }

    // ---- returns and overflow protection ----

    @Test
    void markedDropSurvivesSaveAndFullCreativePickupUntilThereIsRoom() {
        GameTestRun.run(ArcadeKioskGameTests::kioskCreativeGroundPurchaseSurvivesPickupUntilSpaceIsAvailable);
    }

    @Test
    void vetoedReturnStaysQueuedAndFullCreativeInventoryKeepsTheCards() {
        GameTestRun.run(ArcadeEconomyTransactionGameTests::arcadeClosedCreativeCardsSurviveFullInventoryAndVetoedReturn);
    }

    @Test
    void queuedReturnIsRetriedOnThePlayerTick() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ReturnTick", GameType.SURVIVAL);
        ArcadeKioskMenu menu = placeAndOpen(helper, player, kiosk());
        // Passes tab, so slot 37 takes the pass directly.
        menu.clickMenuButton(player, 2);
        ItemStack pass = ArcadePassItem.createPass();
        // Closing the menu hands back the pass held in the To slot. The copy keeps the original
        // for comparison at the end.
        menu.getSlot(37).set(pass.copy());
        // All 36 main slots are filled with full stacks of 64, so the returned pass cannot fit in
        // the inventory.
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        // Cancels the join of any item entity that carries a pass, so the return cannot land on
        // the ground either.
        Consumer<EntityJoinLevelEvent> veto = event -> {
            if (event.getEntity() instanceof ItemEntity item && ArcadePassItem.isPass(item.getItem())) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(veto);
        // The finally block always unregisters the veto, so it cannot cancel item entities in
        // later steps or tests.
        try {
            player.closeContainer();
        } finally {
            NeoForge.EVENT_BUS.unregister(veto);
        }
        // Neither path took the pass, so it must be held back and not yet in the inventory.
        assertFalse(player.getInventory().items.stream().anyMatch(ArcadePassItem::isPass));
        // Clearing slot 4 makes room. The player's tick should then place the held-back pass
        // there.
        player.getInventory().setItem(4, ItemStack.EMPTY);
        for (int tick = 0; tick < 20; tick++) helper.tickOnce();
        // ItemStack.matches compares the item, count and components, so the pass must return
        // unchanged.
        assertTrue(ItemStack.matches(pass, player.getInventory().getItem(4)));
    }
}
