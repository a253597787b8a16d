/*
 * Drives the gachapon machine from the side of a placing or buying player. Most tests create
 * players with GachaponTransactionGameTests.createPlayer, set up a machine at the shared BASE with
 * its configure helper, and act through rightClick, menu clicks, and payloads sent with
 * sendToServer after setClientPlayer names the sender. A sneaking right-click opens a menu, while
 * a plain right-click starts a crank, which completes only after CrankPayloads are held over
 * enough ticks. As these tests find it, the configured machine charges 3 emeralds, holds 8
 * diamonds in slot 1, has a dispense amount of 16 and accepts the pin 1234. The rest hand a
 * game-test method to GameTestRun.run.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The gachapon placed, set up, cranked, its capsule opened, and protected. */
class GachaponTest {
    private static final BlockPos BASE = GachaponTransactionGameTests.BASE;

    @AfterEach
    void noClientPlayer() {
        // Each payload acts for the player set with setClientPlayer before it. Clearing that
        // player after every test stops a player from one test becoming the sender in the next.
        PacketDistributor.setClientPlayer(null);
    }

    /** Right-click on a block as the game's server does: the event, then the block's use flow. */
    private static void rightClick(ServerPlayer player, BlockPos absolute, Direction face) {
        // The hit point is the block centre moved half a block toward the clicked face, so it lies
        // on that face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute).relative(face, 0.5), face, absolute, false);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    private static boolean told(ServerPlayer player, String key) {
        // Matches only a translatable message with this key and no arguments, because component
        // equality also compares the arguments.
        return player.messages.contains(Component.translatable(key));
    }

    // ---- the jobs ----

    @Test
    void placeGachaponOwnerSetsPasswordByPayloadAndNonOwnerMustAuthenticate() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "placer", GameType.SURVIVAL);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.GACHAPON_ITEM.get()));
        // Clicking the top of the block below BASE places the machine at BASE.
        rightClick(owner, helper.absolutePos(BASE.below()), Direction.UP);
        GachaponBlockEntity machine = helper.getBlockEntity(BASE);
        // A fresh machine belongs to its placer and has no password yet, which is why the setup
        // menu opens by itself.
        assertTrue(machine.isOwnerOrCreative(owner) && !machine.hasPassword());
        GachaponAccessMenu setup = assertInstanceOf(GachaponAccessMenu.class, owner.containerMenu);
        assertTrue(setup.isSetup());
        PacketDistributor.setClientPlayer(owner);
        // A password payload carrying the setup menu's container id sets the pin and replaces the
        // menu with the machine menu.
        PacketDistributor.sendToServer(new GachaponNetwork.PasswordPayload(setup.containerId, "1234"));
        assertInstanceOf(GachaponMenu.class, owner.containerMenu);
        assertTrue(machine.hasPassword());

        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "visitor", GameType.SURVIVAL);
        // Sneaking makes the right-click open a menu instead of starting a crank. For a non-owner,
        // that menu asks for the pin.
        visitor.setShiftKeyDown(true);
        rightClick(visitor, machine.getBlockPos(), Direction.NORTH);
        GachaponAccessMenu access = assertInstanceOf(GachaponAccessMenu.class, visitor.containerMenu);
        assertFalse(access.isSetup());
        PacketDistributor.setClientPlayer(visitor);
        // The pin the owner just set lets the visitor into the machine menu.
        PacketDistributor.sendToServer(new GachaponNetwork.PasswordPayload(access.containerId, "1234"));
        assertInstanceOf(GachaponMenu.class, visitor.containerMenu);
    }

    @Test
    void configurePriceRewardsAndSettingsPayload() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "operator", GameType.SURVIVAL);
        GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
        // Clears all nineteen machine slots, 0 to 18, so leftover price and stock from configure
        // cannot hide where the clicks put items.
        for (int slot = 0; slot < 19; slot++) machine.operatorInventory().setItem(slot, ItemStack.EMPTY);
        owner.getInventory().setItem(9, new ItemStack(Items.EMERALD, 2));
        owner.getInventory().setItem(10, new ItemStack(Items.DIAMOND, 5));
        owner.setShiftKeyDown(true);
        rightClick(owner, machine.getBlockPos(), Direction.NORTH);
        GachaponMenu menu = assertInstanceOf(GachaponMenu.class, owner.containerMenu);
        // Menu slots 19 and 20 are inventory slots 9 and 10: the emeralds are carried to the price
        // slot, the diamonds shift-clicked into the rewards.
        menu.clicked(19, 0, ClickType.PICKUP, owner);
        menu.clicked(0, 0, ClickType.PICKUP, owner);
        menu.clicked(20, 0, ClickType.QUICK_MOVE, owner);
        assertTrue(ItemStack.matches(machine.getPrice(), new ItemStack(Items.EMERALD, 2)));
        // The quick move puts the diamonds into machine slot 1, the first slot after the price
        // slot.
        assertTrue(ItemStack.matches(machine.operatorInventory().getItem(1), new ItemStack(Items.DIAMOND, 5)));
        PacketDistributor.setClientPlayer(owner);
        PacketDistributor.sendToServer(new GachaponNetwork.SettingsPayload(menu.containerId, 5, "new-pin"));
        assertEquals(5, machine.getDispenseAmount());
        // A return value of 0 is how these tests read an accepted pin.
        assertEquals(0, machine.authenticate(owner, "new-pin"));
    }

    @Test
    void crankTakesThePriceAndDispensesOneCapsuleAtTheFront() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "owner", GameType.SURVIVAL);
        GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
        ServerPlayer buyer = GachaponTransactionGameTests.createPlayer(helper, "buyer", GameType.SURVIVAL);
        buyer.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        rightClick(buyer, machine.getBlockPos(), Direction.NORTH);
        // A plain right-click by a buyer with enough emeralds only starts the crank; nothing has
        // been paid at this point.
        assertTrue(machine.isCranking());
        PacketDistributor.setClientPlayer(buyer);
        // One held CrankPayload is sent per tick. After 39 ticks all 5 emeralds are still there,
        // and the 40th tick completes the crank.
        for (int tick = 0; tick < 39; tick++) {
            PacketDistributor.sendToServer(new GachaponNetwork.CrankPayload(machine.getBlockPos(), true));
            helper.tickOnce();
        }
        assertEquals(5, buyer.getInventory().getItem(0).getCount(), "charged before the crank completed");
        PacketDistributor.sendToServer(new GachaponNetwork.CrankPayload(machine.getBlockPos(), true));
        helper.tickOnce();
        // 5 - 3 leaves 2 emeralds. The 3 that were paid land in machine slot 10.
        assertEquals(2, buyer.getInventory().getItem(0).getCount());
        assertTrue(ItemStack.matches(machine.operatorInventory().getItem(10), new ItemStack(Items.EMERALD, 3)));
        List<ItemEntity> capsules = helper.getEntities(EntityType.ITEM, BASE, 2.0);
        assertEquals(1, capsules.size());
        ItemStack capsule = capsules.getFirst().getItem();
        assertTrue(capsule.is(JapaneseArcades.GACHAPON_CAPSULE.get()) && capsule.getCount() == 1);
        // The machine faces the buyer, who stands north of it: the capsule comes out on that side.
        assertTrue(capsules.getFirst().getZ() < machine.getBlockPos().getZ());
        List<ItemStack> contents = capsule.get(DataComponents.CONTAINER).nonEmptyStream().toList();
        // The capsule holds one stack of 8 diamonds even though the dispense amount is 16, because
        // 8 is all that slot 1 holds after configure.
        assertTrue(contents.size() == 1 && ItemStack.matches(contents.getFirst(), new ItemStack(Items.DIAMOND, 8)));
    }

    @Test
    void openCapsuleGivesContentsUsesOneAndStartsCooldown() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "opener", GameType.SURVIVAL);
        ItemStack capsules = CapsuleItem.create(new ItemStack(Items.DIAMOND, 8));
        // Two capsules in one stack let the test check that opening takes only one.
        capsules.setCount(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, capsules);
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(8, player.getInventory().countItem(Items.DIAMOND));
        // Vanilla cooldowns apply per item, so the second capsule in the hand cannot be opened
        // straight away.
        assertTrue(player.getCooldowns().isOnCooldown(JapaneseArcades.GACHAPON_CAPSULE.get()));
    }

    @Test
    void protectionRefusesNonOwnerBreakAndOwnerBreakDropsEverythingOnce() {
        GameTestRun.run(GachaponGameTests::hopperAndBreakProtectionPreserveStockAndNeighbor);
    }

    // ---- the rules they rest on ----

    @Test
    void placementBesideOrAboveAnotherStartsFreshAndBreaksAlone() {
        GameTestRun.run(GachaponGameTests::placementPromptsOwnerAndStacksIndependently);
    }

    @Test
    void wrongPasswordLocksOutStalePacketsIgnoredAndPinChangeRevokesSessions() {
        GameTestRun.run(GachaponGameTests::passwordsGateMenusAndInvalidateExistingSessions);
    }

    @Test
    void savedMachineKeepsHashedPasswordStockAndDropsPendingCrank() {
        GameTestRun.run(GachaponGameTests::privateStatePersistsButPublicPacketsOnlyDescribeDisplays);
    }

    @Test
    void settingsOutOfRangeAreRefused() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "ranger", GameType.SURVIVAL);
        GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
        owner.setShiftKeyDown(true);
        rightClick(owner, machine.getBlockPos(), Direction.NORTH);
        GachaponMenu menu = assertInstanceOf(GachaponMenu.class, owner.containerMenu);
        PacketDistributor.setClientPlayer(owner);
        PacketDistributor.sendToServer(new GachaponNetwork.SettingsPayload(menu.containerId, 65, ""));
        // Amounts of 0 and 65 both give the same status and change nothing on the machine.
        assertEquals(7, menu.getStatus());
        PacketDistributor.sendToServer(new GachaponNetwork.SettingsPayload(menu.containerId, 0, ""));
        assertEquals(7, menu.getStatus());
        PacketDistributor.sendToServer(new GachaponNetwork.SettingsPayload(menu.containerId, 64, "abc"));
        // Amount 64 with the pin abc gives a different status. Neither the amount nor the pin
        // changes: the machine keeps 16 and still accepts 1234.
        assertEquals(3, menu.getStatus());
        assertEquals(16, machine.getDispenseAmount());
        assertEquals(0, machine.authenticate(owner, "1234"));
    }

    @Test
    void priceMatchesComponentsExactlyAndIsPaidFromInventoryAndOffhand() {
        GameTestRun.run(GachaponTransactionGameTests::gachaponOneCapsuleClampsAmountAndPreservesExactItemComponents);
    }

    @Test
    void notEnoughCurrencyTellsTheBuyerAndTakesNothing() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "owner", GameType.SURVIVAL);
        GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
        ServerPlayer buyer = GachaponTransactionGameTests.createPlayer(helper, "poor", GameType.SURVIVAL);
        // Two emeralds is one short of the price of 3.
        buyer.getInventory().setItem(0, new ItemStack(Items.EMERALD, 2));
        rightClick(buyer, machine.getBlockPos(), Direction.NORTH);
        assertTrue(told(buyer, "message.japanesearcades.gachapon.insufficient_currency"));
        // The refused purchase leaves no crank pending, and the emeralds stay where they were.
        assertFalse(machine.hasPendingCrank());
        assertEquals(2, buyer.getInventory().getItem(0).getCount());
    }

    @Test
    void unpayableQuotesAndPriceChangesMidCrankNeverCharge() {
        GameTestRun.run(GachaponTransactionGameTests::gachaponFailedQuotesAndMidCrankChangesNeverTakePayment);
    }

    @Test
    void vetoedCapsuleSpawnRollsBackPaymentAndStock() {
        GameTestRun.run(GachaponTransactionGameTests::gachaponRejectedCapsuleSpawnKeepsCurrencyAndReward);
    }

    @Test
    void pausedCrankResumesWithinAndResetsAfterHundredTicks() {
        GameTestRun.run(GachaponTransactionGameTests::gachaponWalkingAwayPausesThenResetsAfterFiveSeconds);
    }

    @Test
    void busyMachineRefusesSecondBuyerAndHeldCrankCannotChainRolls() {
        GameTestRun.run(GachaponTransactionGameTests::gachaponConcurrentBuyersCannotShareOrRepeatAHeldCrank);
    }

    @Test
    void capsuleSurvivesSaveKeepsComponentsAndOpensOnce() {
        GameTestRun.run(GachaponGameTests::capsuleKeepsWholeNamedRewardThroughSaveAndOpensOnlyOnce);
    }

    @Test
    void fullInventoryDropsCapsuleRewardAndCreativeStillUsesCapsule() {
        GameTestRun.run(GachaponGameTests::fullInventoryDropsRewardAndCreativeStillConsumesCapsule);
    }

    @Test
    void emptyCapsuleGivesItsMessageAndIsKept() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "unlucky", GameType.SURVIVAL);
        // A bare capsule item, unlike one made with CapsuleItem.create, carries no reward.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.GACHAPON_CAPSULE.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(told(player, "message.japanesearcades.capsule_empty"));
        // An empty capsule is not used up when opened.
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void nonOwnerMiningIsCancelledAndExplosionsLeaveTheGachapon() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "owner", GameType.SURVIVAL);
        GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "miner", GameType.SURVIVAL);
        BlockPos pos = machine.getBlockPos();
        // START is the first left-click on a block. Posting the event straight to the bus
        // exercises the mod's listener without a real mining pass.
        var mining = new PlayerInteractEvent.LeftClickBlock(visitor, pos, Direction.NORTH, PlayerInteractEvent.LeftClickBlock.Action.START);
        assertTrue(NeoForge.EVENT_BUS.post(mining).isCanceled());
        assertTrue(told(visitor, "message.japanesearcades.gachapon_owner_break"));
        var ownerMining = new PlayerInteractEvent.LeftClickBlock(owner, pos, Direction.NORTH, PlayerInteractEvent.LeftClickBlock.Action.START);
        // The owner's identical event is not canceled, so the owner can still mine the machine.
        assertFalse(NeoForge.EVENT_BUS.post(ownerMining).isCanceled());
        // A power 4 explosion with TNT interaction, centred at the machine's mid height and half a
        // block beyond its north face.
        helper.getLevel().explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() - 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE);
        // The 8 diamonds in slot 1 are still there, so the explosion neither broke the machine nor
        // took any stock.
        assertEquals(8, machine.operatorInventory().getItem(1).getCount());
    }
}
