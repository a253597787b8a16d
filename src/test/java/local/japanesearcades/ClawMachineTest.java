/*
 * Runs JUnit checks on the large and compact claw machines through a game-test helper and
 * simulated survival players. Positions are relative to the test area, and helper.absolutePos
 * converts them to world positions. Simulated clicks are face-centred hits sent through the server
 * game mode. Network payloads go out as a named player through send, which always clears that
 * player afterwards. setUp places a large machine and sets the password "1234", which leaves the
 * owner in the operator menu. dropped and cash read results back from the ground and from the
 * payment slots. The later tests hand named scenarios to GameTestRun.run.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The large and compact claw machines are placed, set up, stocked, played, protected and recovered. */
class ClawMachineTest {
    /**
     * Relative anchors for the lower front cell of each machine. The two machines sit 7 blocks
     * apart along x.
     */
    private static final BlockPos LARGE_AT = new BlockPos(3, 1, 3);
    private static final BlockPos COMPACT_AT = new BlockPos(10, 1, 3);
    /**
     * A short name for the large layout, used throughout both in checks and in the part
     * arithmetic.
     */
    private static final ClawMachineLayout LARGE = ClawMachineLayout.LARGE;

    private static ServerPlayer player(GameTestHelper helper, String name, BlockPos at) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, name, GameType.SURVIVAL);
        // The player faces the anchor before any click on it.
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(at));
        return player;
    }

    /** A right-click on a face of {@code pos}, as the server's game mode handles it. */
    private static InteractionResult click(GameTestHelper helper, ServerPlayer player, BlockPos pos, Direction face) {
        BlockPos at = helper.absolutePos(pos);
        // The hit point is the centre of the clicked face: the block centre moved half a block
        // along the face normal. For Direction.UP on the floor, that is the middle of the floor's
        // top surface.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5)), face, at, false);
        return player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** Places the machine from the item onto the floor under {@code anchor}, facing north. */
    private static InteractionResult place(GameTestHelper helper, ServerPlayer player, ClawMachineLayout layout, BlockPos anchor, int items) {
        // Picks the item form of the large or the compact machine block, to match the layout.
        Item item = (layout == LARGE ? JapaneseArcades.CLAW_MACHINE : JapaneseArcades.COMPACT_CLAW_MACHINE).get().asItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, items));
        // Clicks the top of the block below the anchor, so a successful placement puts the anchor
        // cell at anchor.
        return click(helper, player, anchor.below(), Direction.UP);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // While it is set, sendToServer treats the payload as sent by this player.
        PacketDistributor.setClientPlayer(player);
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            // The finally block resets the sender to null, so a later send cannot go out as a
            // player from an earlier step.
            PacketDistributor.setClientPlayer(null);
        }
    }

    /** Places a large machine and sets its password through the setup screen; the owner is left in the operator menu. */
    private static ClawMachineBlockEntity setUp(GameTestHelper helper, ServerPlayer owner) {
        // After placement the owner's open menu is the setup screen, and its container id
        // addresses the password payload.
        assertTrue(place(helper, owner, LARGE, LARGE_AT, 1).consumesAction());
        // "1234" has four characters, the length the password test shows is accepted; "123" is
        // refused.
        send(owner, new ClawMachineNetwork.PasswordPayload(owner.containerMenu.containerId, "1234"));
        return helper.getBlockEntity(LARGE_AT);
    }

    /**
     * A named emerald stack. ItemStack.matches compares components, so only stacks carrying this
     * custom name match the price.
     */
    private static ItemStack token(int count) {
        ItemStack stack = new ItemStack(Items.EMERALD, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Claw token"));
        return stack;
    }

    private static int dropped(GameTestHelper helper, Item item) {
        // Sums the stack counts of every dropped entity of the item within 6 blocks of the large
        // machine's anchor, so drops split across entities are added together.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(LARGE_AT)).inflate(6)).stream()
                .filter(entity -> entity.getItem().is(item)).mapToInt(entity -> entity.getItem().getCount()).sum();
    }

    private static int cash(ClawMachineBlockEntity machine) {
        int total = 0;
        // The cash box runs from PAYMENT_START up to INVENTORY_SIZE, which is excluded. Prize and
        // price slots lie below it and are not counted.
        for (int slot = ClawMachineBlockEntity.PAYMENT_START; slot < ClawMachineBlockEntity.INVENTORY_SIZE; slot++) {
            total += machine.operatorInventory().getItem(slot).getCount();
        }
        return total;
    }

    // ---- the six jobs ----

    @Test
    void placeLargeAndCompactMachines() {
        GameTestHelper helper = GameTestRun.helper();
        for (ClawMachineLayout layout : ClawMachineLayout.values()) {
            BlockPos anchor = layout == LARGE ? LARGE_AT : COMPACT_AT;
            ServerPlayer owner = player(helper, "Placer" + layout, anchor);
            // The cell of the last part, at index partCount() - 1.
            BlockPos top = layout.partPosition(anchor, Direction.NORTH, layout.partCount() - 1);
            helper.setBlock(top, Blocks.STONE);
            // A single blocked cell must refuse the whole placement.
            assertFalse(place(helper, owner, layout, anchor, 2).consumesAction(), "a blocked cell was ignored");
            // A refused placement takes nothing, so both items stay in hand and the anchor stays
            // air.
            assertEquals(2, owner.getMainHandItem().getCount());
            assertTrue(helper.getBlockState(anchor).isAir());
            helper.setBlock(top, Blocks.AIR);

            assertTrue(place(helper, owner, layout, anchor, 2).consumesAction());
            // A successful placement uses exactly one of the two items.
            assertEquals(1, owner.getMainHandItem().getCount());
            ClawMachineBlockEntity machine = helper.getBlockEntity(anchor);
            assertEquals(layout, machine.layout());
            // Every part index must be stored in its own cell's state, and every cell must resolve
            // to the same block entity.
            for (int part = 0; part < layout.partCount(); part++) {
                BlockPos cell = helper.absolutePos(layout.partPosition(anchor, Direction.NORTH, part));
                assertEquals(part, ClawMachineBlock.part(helper.getLevel().getBlockState(cell)));
                assertEquals(machine, ClawMachineBlock.machineAt(helper.getLevel(), cell));
            }
            assertTrue(machine.isOwnerOrCreative(owner));
            // A freshly placed machine leaves its owner in the access menu in setup mode.
            assertTrue(owner.containerMenu instanceof ClawMachineAccessMenu access && access.isSetup());
        }
    }

    @Test
    void setThePasswordThenOthersAuthenticateWithLockout() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = player(helper, "ClawOwner", LARGE_AT);
        assertTrue(place(helper, owner, LARGE, LARGE_AT, 1).consumesAction());
        ClawMachineBlockEntity machine = helper.getBlockEntity(LARGE_AT);
        ClawMachineAccessMenu setup = (ClawMachineAccessMenu) owner.containerMenu;
        // A three-character password gets status 3, and no password is stored.
        send(owner, new ClawMachineNetwork.PasswordPayload(setup.containerId, "123"));
        assertEquals(3, setup.getStatus());
        assertFalse(machine.hasPassword());
        send(owner, new ClawMachineNetwork.PasswordPayload(setup.containerId, "1234"));
        assertTrue(owner.containerMenu instanceof ClawMachineMenu menu && menu.isOperator());
        // What is saved is a 32-byte array under PasswordHash, not the text the owner typed.
        assertEquals(32, machine.saveWithoutMetadata(helper.getLevel().registryAccess()).getByteArray("PasswordHash").length);
        owner.closeContainer();

        ServerPlayer visitor = player(helper, "ClawVisitor", LARGE_AT);
        // The visitor sneaks while clicking the front.
        visitor.setShiftKeyDown(true);
        assertTrue(click(helper, visitor, LARGE_AT, Direction.NORTH).consumesAction());
        ClawMachineAccessMenu access = (ClawMachineAccessMenu) visitor.containerMenu;
        assertFalse(access.isSetup());
        send(visitor, new ClawMachineNetwork.PasswordPayload(access.containerId, "4321"));
        // A wrong password gets status 1 and starts the lockout.
        assertEquals(1, access.getStatus());
        // After 39 ticks even the correct password is refused with status 2. One more tick makes
        // 40, and the same password then opens the operator menu.
        for (int tick = 0; tick < 39; tick++) helper.tickOnce();
        send(visitor, new ClawMachineNetwork.PasswordPayload(access.containerId, "1234"));
        assertEquals(2, access.getStatus(), "one failure must lock out for 40 ticks");
        helper.tickOnce();
        send(visitor, new ClawMachineNetwork.PasswordPayload(access.containerId, "1234"));
        assertTrue(visitor.containerMenu instanceof ClawMachineMenu menu && menu.isOperator());
    }

    @Test
    void stockAndPriceFromTheOperatorMenu() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = player(helper, "ClawStocker", LARGE_AT);
        ClawMachineBlockEntity machine = setUp(helper, owner);
        ClawMachineMenu menu = (ClawMachineMenu) owner.containerMenu;
        owner.getInventory().setItem(0, token(3));
        owner.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 17));
        // The last 9 menu slots are the player's hotbar, so hotbar is the index of the player's
        // inventory slot 0 and hotbar + 1 is slot 1.
        int hotbar = menu.slots.size() - 9;
        // Picks up the three tokens from the hotbar and drops them into menu slot 0, where they
        // become the machine's price.
        menu.clicked(hotbar, 0, ClickType.PICKUP, owner);
        menu.clicked(0, 0, ClickType.PICKUP, owner);
        // A shift-click moves all 17 diamonds into the first reward slot.
        menu.clicked(hotbar + 1, 0, ClickType.QUICK_MOVE, owner);
        assertTrue(ItemStack.matches(token(3), machine.getPrice()));
        assertEquals(17, machine.operatorInventory().getItem(LARGE.rewardSlot(0)).getCount());
        assertTrue(owner.getInventory().getItem(0).isEmpty() && owner.getInventory().getItem(1).isEmpty());

        // Each request returns a status code: 100 gives 5 and 101 gives 7.
        send(owner, new ClawMachineNetwork.SettingsPayload(menu.containerId, 100, 0, ""));
        assertEquals(5, menu.getStatus());
        send(owner, new ClawMachineNetwork.SettingsPayload(menu.containerId, 101, 0, ""));
        assertEquals(7, menu.getStatus());
        // This request gets status 3 and changes nothing, so the values stay as the first request
        // set them: a win chance of 100 and a guarantee play of 0.
        send(owner, new ClawMachineNetwork.SettingsPayload(menu.containerId, 30, 2, "12"));
        assertEquals(3, menu.getStatus());
        assertEquals(100, machine.getBaseWinChance());
        assertEquals(0, machine.getGuaranteePlay());
    }

    @Test
    void playARoundPaysFromInventoryAndOffhandAndDeliversAtTheChute() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer buyer = player(helper, "ClawBuyer", LARGE_AT);
        ClawMachineBlockEntity machine = ClawMachineTransactionGameTests.configure(helper, buyer, 100, 0);
        ItemStack price = machine.getPrice();
        buyer.getInventory().clearContent();
        // Two price items go in main slot 1 and five in slot 40, the offhand. Paying must draw
        // from both.
        buyer.getInventory().setItem(1, price.copyWithCount(2));
        buyer.getInventory().setItem(40, price.copyWithCount(5));

        assertTrue(click(helper, buyer, LARGE_AT, Direction.NORTH).consumesAction());
        ClawMachineMenu menu = (ClawMachineMenu) buyer.containerMenu;
        assertFalse(menu.isOperator());
        BlockPos pos = machine.getBlockPos();
        // The fourth argument is the action's sequence number: 0, then 1, then 2. LEFT moves the
        // claw x above the centre 0.5, and RIGHT brings it back to 0.5.
        send(buyer, new ClawMachineNetwork.ActionPayload(menu.containerId, pos, menu.getSessionId(), 0, ClawMachineNetwork.Action.LEFT));
        assertTrue(machine.getClawX() > 0.5F);
        helper.tickOnce();
        send(buyer, new ClawMachineNetwork.ActionPayload(menu.containerId, pos, menu.getSessionId(), 1, ClawMachineNetwork.Action.RIGHT));
        assertEquals(0.5F, machine.getClawX(), 1.0E-5F);
        // DROP is the step that charges. Slot 1 gives up both its items and the offhand drops from
        // 5 to 4, so 2 + 1 = 3 items reach the cash box.
        send(buyer, new ClawMachineNetwork.ActionPayload(menu.containerId, pos, menu.getSessionId(), 2, ClawMachineNetwork.Action.DROP));
        assertEquals(ClawMachineBlockEntity.Phase.DESCENDING, machine.getPhase());
        assertTrue(buyer.getInventory().getItem(1).isEmpty());
        assertEquals(4, buyer.getOffhandItem().getCount());
        assertEquals(3, cash(machine));

        // Ticks until the claw returns to IDLE, allowing up to 200 ticks.
        for (int tick = 0; tick < 200 && machine.getPhase() != ClawMachineBlockEntity.Phase.IDLE; tick++) helper.tickOnce();
        assertEquals(ClawMachineBlockEntity.Phase.IDLE, machine.getPhase());
        ItemEntity prize = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream()
                .filter(entity -> entity.getItem().is(Items.DIAMOND)).findFirst().orElseThrow();
        // The whole stack of 17 diamonds arrives as a single entity, and its target is set to the
        // buyer.
        assertEquals(17, prize.getItem().getCount());
        assertEquals(buyer.getUUID(), prize.getTarget());
    }

    @Test
    void onlyTheOwnerBreaksTheMachineAndExplosionsLeaveIt() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = player(helper, "ClawKeeper", LARGE_AT);
        ClawMachineBlockEntity machine = setUp(helper, owner);
        owner.closeContainer();
        // This stocks the price slot with three tokens, a reward slot with 17 diamonds and the
        // cash box with six tokens.
        machine.operatorInventory().setItem(0, token(3));
        machine.operatorInventory().setItem(1, new ItemStack(Items.DIAMOND, 17));
        machine.operatorInventory().setItem(ClawMachineBlockEntity.PAYMENT_START, token(6));

        ServerPlayer visitor = player(helper, "ClawBreaker", LARGE_AT);
        // Part 4 of the large layout is the cell both players try to break.
        BlockPos cell = helper.absolutePos(LARGE.partPosition(LARGE_AT, Direction.NORTH, 4));
        // A visitor's break is refused with the owner-break message.
        assertFalse(visitor.gameMode.destroyBlock(cell));
        assertEquals(Component.translatable("message.japanesearcades.claw_owner_break"), visitor.messages.getLast());
        // The visitor's start of a left click on the cell is cancelled as well.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(visitor, cell, Direction.NORTH,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled());
        // The blast is centred on the second-to-last part, and afterwards every part must still
        // resolve to the same machine.
        Vec3 blast = Vec3.atCenterOf(helper.absolutePos(LARGE.partPosition(LARGE_AT, Direction.NORTH, LARGE.partCount() - 2)));
        helper.getLevel().explode(null, blast.x, blast.y, blast.z, 1.5F, Level.ExplosionInteraction.TNT);
        for (int part = 0; part < LARGE.partCount(); part++) {
            assertEquals(machine, ClawMachineBlock.machineAt(helper.getLevel(), helper.absolutePos(LARGE.partPosition(LARGE_AT, Direction.NORTH, part))));
        }

        // The owner's break clears the anchor and drops one machine item, all 17 diamonds and 9
        // emeralds, which is the 3 price tokens plus 6 from the cash box.
        assertTrue(owner.gameMode.destroyBlock(cell));
        assertTrue(helper.getBlockState(LARGE_AT).isAir());
        assertEquals(1, dropped(helper, JapaneseArcades.CLAW_MACHINE_ITEM.get()));
        assertEquals(17, dropped(helper, Items.DIAMOND));
        assertEquals(9, dropped(helper, Items.EMERALD));
    }

    @Test
    void undeliverableItemsWaitInRecoveryAndArriveOnALaterLevelTick() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = player(helper, "ClawRecover", LARGE_AT);
        ClawMachineTransactionGameTests.configure(helper, owner, 100, 0);
        // Cancels every item entity, so nothing the break releases can reach the ground while the
        // veto is registered.
        Consumer<EntityJoinLevelEvent> veto = event -> event.setCanceled(event.getEntity() instanceof ItemEntity);
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            assertTrue(owner.gameMode.destroyBlock(helper.absolutePos(LARGE_AT)));
        } finally {
            NeoForge.EVENT_BUS.unregister(veto);
        }
        assertEquals(0, dropped(helper, Items.DIAMOND));
        CompoundTag queue = ClawMachineRecovery.get(helper.getLevel()).save(new CompoundTag(), helper.getLevel().registryAccess());
        // The 10 passed to getList is the NBT compound tag type. The two queued entries are the
        // stock and the price template.
        assertEquals(2, queue.getList("Returns", 10).size(), "the stock and the price template must wait in the recovery data");

        // Ticks until the diamonds appear, allowing up to 100 ticks. The queued items must then
        // arrive in full, with 3 emeralds for the price, and the queue must be empty.
        for (int tick = 0; tick < 100 && dropped(helper, Items.DIAMOND) == 0; tick++) helper.tickOnce();
        assertEquals(17, dropped(helper, Items.DIAMOND));
        assertEquals(3, dropped(helper, Items.EMERALD));
        queue = ClawMachineRecovery.get(helper.getLevel()).save(new CompoundTag(), helper.getLevel().registryAccess());
        assertTrue(queue.getList("Returns", 10).isEmpty());
    }

    @Test
    void playWithoutStockOrPriceTellsThePlayerAndChargesNothing() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer buyer = player(helper, "ClawBroke", LARGE_AT);
        ClawMachineBlockEntity machine = ClawMachineTransactionGameTests.configure(helper, buyer, 100, 0);
        // Takes the price out of slot 0, so the next click must report no_price.
        ItemStack price = machine.operatorInventory().removeItemNoUpdate(0);
        click(helper, buyer, LARGE_AT, Direction.NORTH);
        assertEquals(Component.translatable("message.japanesearcades.claw_machine.no_price"), buyer.messages.getLast());
        machine.operatorInventory().setItem(0, price);
        // Empties the reward slot that the claw's centre position (0.5, 0.5) selects, so the next
        // click must report out_of_stock.
        machine.operatorInventory().setItem(LARGE.rewardSlot(LARGE.selectedSlot(0.5F, 0.5F)), ItemStack.EMPTY);
        click(helper, buyer, LARGE_AT, Direction.NORTH);
        assertEquals(Component.translatable("message.japanesearcades.claw_machine.out_of_stock"), buyer.messages.getLast());
        // Neither refusal opens the play menu. The buyer's 12 items in slot 0 stay untouched and
        // the cash box stays at 0.
        assertFalse(buyer.containerMenu instanceof ClawMachineMenu);
        assertEquals(12, buyer.getInventory().getItem(0).getCount());
        assertEquals(0, cash(machine));
    }

    // ---- the rules, branches and error paths the jobs rest on ----

    @Test
    void blockedCellsOrMissingFloorRefuseTheWholeMachineAndLostSupportDropsOne() {
        // The detailed rules behind the six jobs above run as named scenarios from here down.
        GameTestRun.run(ClawMachineGameTests::obstructionAndMissingFloorRejectWholePlacementWithoutCharge);
    }

    @Test
    void anEntityInTheFootprintRefusesTheCompactMachine() {
        GameTestRun.run(ClawMachineLayoutGameTests::compactRejectsEveryBlockedCellEntityAndMissingFloorWithoutTakingItem);
    }

    @Test
    void breakingAnyCellInAnyFacingDropsOneMachineAndItsStockOnce() {
        GameTestRun.run(ClawMachineGameTests::everyFacingAndBrokenSectionHasOneInventoryAndOneCabinetDrop);
    }

    @Test
    void creativeBreakReturnsStockWithoutTheMachineAndHoppersCannotReachIt() {
        GameTestRun.run(ClawMachineGameTests::ownerProtectionCoversEveryCellAndCreativeReturnsStockOnly);
    }

    @Test
    void shiftClickStocksOnlyThePrizeGridNeverTheCashBox() {
        GameTestRun.run(ClawMachineLayoutGameTests::bothOperatorMenusShiftWholeStacksIntoAppendedSlotsWithoutTouchingCash);
    }

    @Test
    void controlsAreExclusiveAndStaleOrReplayedActionsCannotCharge() {
        // Checks exclusive control, stale and replayed actions, free exit and paid escape, each of
        // which must leave exactly one whole prize.
        GameTestRun.run(ClawMachineTransactionGameTests::clawExclusiveControlsFreeExitAndPaidEscapePreserveExactlyOneWholePrize);
    }

    @Test
    void anEmptyTargetWrongCurrencyOrFullCashBoxNeverCharges() {
        GameTestRun.run(ClawMachineTransactionGameTests::clawEmptyTargetWrongComponentsAndFullCashboxNeverCharge);
    }

    @Test
    void aLossSlipsTheStackBackIntoTheMachineAndTheGuaranteeWinsNext() {
        GameTestRun.run(ClawMachineTransactionGameTests::clawLossRelocatesWholeStackAndGuaranteeResetsOnlyAfterAWin);
    }

    @Test
    void bothGridsAimPayReloadAndWinFromTheirLastColumn() {
        GameTestRun.run(ClawMachineLayoutGameTests::bothExpandedGridsCanAimPayReloadAndWinFromTheirNewLastColumn);
    }

    @Test
    void paidPhasesSurviveReloadAndClientsSeeNoPrivateState() {
        GameTestRun.run(ClawMachineTransactionGameTests::clawEveryPaidPhaseSurvivesReloadWithoutExposingPrivateState);
    }

    @Test
    void posePacketsKeepHeldItemsAcrossPhasesEditsAndReload() {
        GameTestRun.run(MachineDisplaySyncGameTests::clawPosePacketsPreserveHeldItemsAcrossPhasesEditsAndReload);
    }

    @Test
    void vetoedDeliveriesKeepThePrizeAndTheRecoveryQueueSurvivesASave() {
        GameTestRun.run(ClawMachineTransactionGameTests::clawRejectedOrAlteredDeliveryRetainsPrizeAndBrokenStockSurvivesRecoverySave);
    }

    @Test
    void aVetoedPayoutRetriesOnlyAtItsDeadline() {
        // A vetoed payout must wait without dirtying its chunk and retry only when its deadline
        // comes.
        GameTestRun.run(ClawMachineTransactionGameTests::clawVetoedPayoutWaitsWithoutDirtyingChunkAndRetriesAtItsDeadline);
    }

    @Test
    void breakingDuringDeliveryCannotDuplicateThePrize() {
        // Breaking or re-entering the machine during the delivery callback must not duplicate the
        // prize.
        GameTestRun.run(ClawMachineTransactionGameTests::clawDeliveryCallbackCannotDuplicateByBreakingOrReenteringTheMachine);
    }
}
