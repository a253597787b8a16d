/*
 * GameTests for the claw machine's pay-and-play flow. `configure` builds an 18-part cabinet, aims
 * a player at it, sets the PIN and odds, loads a price and a 17-diamond prize stack, and gives the
 * player 12 tokens. Each test then drives the block entity by calling its server tick directly and
 * checks the payment slots, reward slots and dropped item entities. The tests assert that a play
 * charges at most once, that the prize moves only as a whole stack, that paid phases survive save
 * and reload, and that spawns vetoed through the NeoForge event bus leave the prize held or queued
 * for recovery.
 */
package local.japanesearcades;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ClawMachineTransactionGameTests {
    /**
     * Relative position of part 0 in the test template; the block entity, item-entity searches and
     * prize-spawn checks are all measured from here.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * The custom name makes the token differ from plain emeralds, which the payment test expects
     * the machine to refuse.
     */
    private static ItemStack price(int count) {
        ItemStack stack = new ItemStack(Items.EMERALD, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Claw token"));
        return stack;
    }

    /**
     * The name is a component, so comparing a payout with a fresh prize(17) through
     * ItemStack.matches also checks that components survived the transfer.
     */
    private static ItemStack prize(int count) {
        ItemStack stack = new ItemStack(Items.DIAMOND, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Whole crane prize"));
        return stack;
    }

    /**
     * Convenience overload that builds the cabinet facing NORTH.
     */
    static ClawMachineBlockEntity configure(
            GameTestHelper helper,
            ServerPlayer player,
            int chance,
            int guarantee) {
        return configure(helper, player, chance, guarantee, Direction.NORTH);
    }

    /**
     * The order matters: floor first, then all parts, then the block entity, player pose, operator
     * setup, stock and finally the player's wallet. The operator hold taken for setup is released
     * before returning.
     */
    private static ClawMachineBlockEntity configure(
            GameTestHelper helper,
            ServerPlayer player,
            int chance,
            int guarantee,
            Direction facing) {
        ClawMachineBlock block = JapaneseArcades.CLAW_MACHINE.get();
        BlockState state = block.defaultBlockState().setValue(ClawMachineBlock.FACING, facing);
        // Lays stone under the positions of parts 0 to 5.
        for (int part = 0; part < 6; part++) {
            helper.setBlock(ClawMachineBlock.partPosition(BASE, facing, part).below(),
                    Blocks.STONE);
        }
        // All 18 parts share one state that differs only in PART.
        for (int part = 0; part < 18; part++) {
            BlockPos relative = ClawMachineBlock.partPosition(BASE, facing, part);
            // Placing one part does not trigger neighbour checks that could break the half-built
            // cabinet.
            helper.getLevel().setBlock(helper.absolutePos(relative),
                    state.setValue(ClawMachineBlock.PART, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // The cast relies on the part placed at BASE carrying the machine's block entity.
        ClawMachineBlockEntity machine = (ClawMachineBlockEntity) helper.getBlockEntity(BASE);
        Vec3 target = Vec3.atCenterOf(machine.getBlockPos());
        // Stands the player two blocks out along the facing and half a block below the cabinet's
        // centre.
        player.setPos(target.add(facing.getStepX() * 2.0, -0.5, facing.getStepZ() * 2.0));
        Vec3 ray = target.subtract(player.getEyePosition());
        // Yaw is atan2(-dx, dz) in degrees, where 0 looks toward +Z. For NORTH the player sits 2
        // blocks toward -Z, so the ray has dx 0 and dz 2, giving yaw 0, which faces the machine.
        player.setYRot((float) Math.toDegrees(Math.atan2(-ray.x, ray.z)));
        player.setYHeadRot(player.getYRot());
        // Pitch is the negated elevation angle of the ray. With the eye above the target, ray.y is
        // negative and the pitch comes out positive, so the player looks down at the cabinet.
        player.setXRot((float) -Math.toDegrees(Math.atan2(
                ray.y, Math.sqrt(ray.x * ray.x + ray.z * ray.z))));
        machine.assignOwner(player);
        helper.assertTrue(machine.setPassword(player, "1234"), "Could not configure operator PIN");
        helper.assertTrue(machine.acquireOperator(player)
                        && machine.setWinSettings(player, chance, guarantee),
                "Could not configure win odds");
        // Slot 0 holds a 3-token price template, so each accepted play takes 3 of the player's 12
        // tokens, leaving 9.
        machine.operatorInventory().setItem(0, price(3));
        // The prize goes in the reward slot under the claw's start position at the normalized
        // centre (0.5, 0.5), so an unmoved claw drops onto it.
        machine.operatorInventory().setItem(centerStockSlot(machine), prize(17));
        machine.releaseOperator(player);
        // Clearing first keeps the later count checks on slot 0 exact.
        player.getInventory().clearContent();
        player.getInventory().setItem(0, price(12));
        return machine;
    }

    /**
     * Calls serverTick directly so a test can advance the animation by an exact number of steps,
     * independent of level ticking.
     */
    static void ticks(ClawMachineBlockEntity machine, int count) {
        for (int ticks = 0; ticks < count; ticks++) {
            ClawMachineBlockEntity.serverTick(machine.getLevel(), machine.getBlockPos(),
                    machine.getBlockState(), machine);
        }
    }

    /**
     * Sums every payment slot. In the cashbox test, nine stacks of 64 make 576, written there as
     * 24 * 24.
     */
    private static int paid(ClawMachineBlockEntity machine) {
        int total = 0;
        for (int slot = ClawMachineBlockEntity.PAYMENT_START; slot < ClawMachineBlockEntity.INVENTORY_SIZE; slot++) {
            total += machine.operatorInventory().getItem(slot).getCount();
        }
        return total;
    }

    /**
     * Goes through the layout's reward indices and maps each one to its inventory slot, so the
     * prize is counted wherever a slip moved it.
     */
    private static int stock(ClawMachineBlockEntity machine) {
        int total = 0;
        for (int index = 0; index < machine.layout().rewardCount(); index++) {
            total += machine.operatorInventory().getItem(machine.layout().rewardSlot(index)).getCount();
        }
        return total;
    }

    /**
     * Maps the reward index at the claw's centre position to its physical inventory slot.
     */
    private static int centerStockSlot(ClawMachineBlockEntity machine) {
        return machine.layout().rewardSlot(machine.layout().selectedSlot(0.5F, 0.5F));
    }

    /**
     * Adds up stack counts over all matching item entities within 5 blocks of BASE. A result of 17
     * therefore means the whole prize is on the ground, even if it is split across entities.
     */
    private static int drops(GameTestHelper helper, Item item) {
        return helper.getEntities(EntityType.ITEM, BASE, 5.0).stream()
                .filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }

    /**
     * Round-trips the machine through its full save tag and installs the copy in the level, which
     * simulates a chunk reload. Callers must keep using the returned instance.
     */
    private static ClawMachineBlockEntity reload(
            GameTestHelper helper,
            ClawMachineBlockEntity original) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        ClawMachineBlockEntity restored = (ClawMachineBlockEntity) BlockEntity.loadStatic(
                original.getBlockPos(), original.getBlockState(),
                original.saveWithFullMetadata(registries), registries);
        helper.assertTrue(restored != null, "Saved claw machine failed to load");
        helper.getLevel().setBlockEntity(restored);
        return restored;
    }

    /**
     * Matches diamond item entities joining within 5 blocks of BASE (squared distance under 25),
     * so the listeners ignore unrelated spawns.
     */
    private static boolean prizeSpawn(
            GameTestHelper helper,
            EntityJoinLevelEvent event) {
        return event.getEntity() instanceof ItemEntity item
                && item.getItem().is(Items.DIAMOND)
                && item.position().distanceToSqr(helper.absolutePos(BASE).getCenter()) < 25.0;
    }

    @GameTest(template = "nostalgia_test")
    public static void clawExclusiveControlsFreeExitAndPaidEscapePreserveExactlyOneWholePrize(
            GameTestHelper helper) {
        // The bystander is aimed at the machine too, so its rejections come from the session lock
        // rather than from a missed aim.
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawControl", GameType.SURVIVAL);
        ServerPlayer bystander = GachaponTransactionGameTests.createPlayer(
                helper, "ClawOther", GameType.SURVIVAL);
        ClawMachineBlockEntity machine = configure(helper, player, 100, 0);
        GachaponTransactionGameTests.aimAt(bystander, machine.getBlockPos());
        helper.assertTrue(ClawMachineMenu.openPlay(player, machine),
                "Valid player could not open claw controls");
        ClawMachineMenu menu = (ClawMachineMenu) player.containerMenu;
        // The nonce is kept to show later that a free exit retires it.
        UUID nonce = machine.getSessionId();
        helper.assertFalse(machine.startSession(bystander),
                "Two players acquired the same claw");
        // The assertion messages tie action code 0 to Left and 4 to Drop. The third argument acts
        // as a sequence number, checked in the calls below.
        helper.assertFalse(machine.handleAction(
                        bystander, nonce, 0, 4),
                "Another controller could charge a drop");
        // Moving left must raise X above the 0.5 start.
        helper.assertTrue(machine.handleAction(
                        player, nonce, 0, 0)
                        && machine.getClawX() > 0.5F,
                "Left control must move toward viewer-left/high X");
        float afterFirst = machine.getClawX();
        // Reusing sequence 0 is refused, and sequence 1 in the same tick is refused as spam.
        // Neither may move the claw.
        helper.assertFalse(machine.handleAction(player, nonce, 0, 1),
                "Repeated action sequence was accepted");
        helper.assertFalse(machine.handleAction(player, nonce, 1, 1),
                "Packet spam moved more than once in a tick");
        helper.assertTrue(machine.getClawX() == afterFirst,
                "Rejected movement changed the claw");
        // A Drop sent through the network handler with a menu id one off from the open menu must
        // not charge.
        ClawMachineNetwork.handleAction(player, new ClawMachineNetwork.ActionPayload(
                menu.containerId + 1, machine.getBlockPos(), nonce,
                2, ClawMachineNetwork.Action.DROP));
        helper.assertTrue(paid(machine) == 0,
                "An incorrect menu identifier charged a play");

        // Closing before Drop must return the machine to IDLE with all 12 tokens still held by the
        // player.
        player.closeContainer();
        helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.IDLE
                        && player.getInventory().getItem(0).getCount() == 12
                        && paid(machine) == 0,
                "Leaving before Drop charged currency");
        helper.assertTrue(ClawMachineMenu.openPlay(player, machine),
                "A free exit left the machine reserved");
        helper.assertFalse(nonce.equals(machine.getSessionId())
                        || machine.handleAction(player, nonce, 3, 4),
                "Old session nonce remained valid");
        // The fresh session id is required; the Drop charges 3.
        helper.assertTrue(machine.handleAction(
                        player, machine.getSessionId(), 0, 4),
                "Valid Drop failed");
        // While a paid play runs, neither a second drop nor operator access is allowed.
        helper.assertFalse(machine.drop(player) || machine.acquireOperator(player),
                "Paid play allowed a second charge or operator access");
        player.closeContainer();
        // Walking 20 blocks away checks that the payout goes to the chute, not to the player's
        // inventory.
        player.setPos(player.getX() + 20.0, player.getY(), player.getZ());
        // With 100% odds, 150 ticks complete a win. Expected: paid 3, player 9, stock 0, and all
        // 17 diamonds dropped.
        ticks(machine, 150);
        helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.IDLE
                        && paid(machine) == 3
                        && player.getInventory().getItem(0).getCount() == 9
                        && stock(machine) == 0
                        && drops(helper, Items.DIAMOND) == 17,
                "Paid escape lost a prize, duplicated it, or charged incorrectly");
        helper.assertTrue(ArcadeOrderCatalog.count(player, Items.DIAMOND) == 0,
                "Prize teleported to player inventory instead of the chute");
        ItemStack spawned = helper.getEntities(EntityType.ITEM, BASE, 5.0).stream()
                .filter(entity -> entity.getItem().is(Items.DIAMOND))
                .findFirst().orElseThrow().getItem();
        helper.assertTrue(ItemStack.matches(spawned, prize(17)),
                "Full-stack payout lost exact item components");
        assertPayoutClearsCabinet(helper, Direction.NORTH);
        // For each other facing, the machine is removed without drops and leftover items are
        // discarded. A fresh cabinet is then rebuilt and a new payout is checked for clearance.
        for (Direction facing : new Direction[]{Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
            helper.getEntities(EntityType.ITEM, BASE, 5.0).forEach(Entity::discard);
            machine = configure(helper, player, 100, 0, facing);
            helper.assertTrue(machine.startSession(player) && machine.drop(player),
                    "Rotated payout failed to start: " + facing);
            ticks(machine, 150);
            assertPayoutClearsCabinet(helper, facing);
        }
        helper.succeed();
    }

    /**
     * Fails if the dropped diamond entity's bounding box overlaps any of the 18 part blocks for
     * the given facing, or if its stack differs from prize(17).
     */
    private static void assertPayoutClearsCabinet(
            GameTestHelper helper,
            Direction facing) {
        ItemEntity prizeEntity = helper.getEntities(EntityType.ITEM, BASE, 5.0)
                .stream()
                .filter(candidate -> candidate.getItem().is(Items.DIAMOND))
                .findFirst()
                .orElseThrow();
        for (int part = 0; part < 18; part++) {
            BlockPos absolute = helper.absolutePos(
                    ClawMachineBlock.partPosition(BASE, facing, part));
            helper.assertFalse(prizeEntity.getBoundingBox().intersects(new AABB(absolute)),
                    "Payout overlaps cabinet part " + part
                            + " facing " + facing
                            + " and could be pushed into the glass");
        }
        helper.assertTrue(ItemStack.matches(prizeEntity.getItem(), prize(17)),
                "Rotated payout changed the prize stack");
    }

    @GameTest(template = "nostalgia_test")
    public static void clawEmptyTargetWrongComponentsAndFullCashboxNeverCharge(
            GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawPayment", GameType.SURVIVAL);
        // Odds of 0 make every play a loss.
        ClawMachineBlockEntity machine = configure(helper, player, 0, 0);
        // Moves the prize out of the centre reward slot into slot 1, leaving the claw's target
        // empty.
        machine.operatorInventory().setItem(
                1,
                machine.operatorInventory().removeItemNoUpdate(centerStockSlot(machine)));
        // The session may start, but Drop must be refused before any token is taken.
        helper.assertTrue(machine.startSession(player) && !machine.drop(player),
                "Empty target should reject Drop without charge");
        helper.assertTrue(paid(machine) == 0 && player.getInventory().getItem(0).getCount() == 12,
                "Empty target charged currency");

        // Puts the prize back; a new startSession follows because the stock edit is expected to
        // invalidate the old aim.
        machine.operatorInventory().setItem(
                centerStockSlot(machine),
                machine.operatorInventory().removeItemNoUpdate(1));
        helper.assertTrue(machine.startSession(player), "Stock edit did not invalidate previous aim");
        // 64 plain emeralds lack the token's name component and must not pay.
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        helper.assertFalse(machine.drop(player),
                "Currency with the wrong components was accepted");
        player.getInventory().setItem(0, price(12));
        // Fills slots 10 to 18 with 64 tokens each (9 * 64 = 576) so the cashbox cannot take
        // another payment.
        for (int slot = 10;
                slot < 19; slot++) {
            machine.operatorInventory().setItem(slot, price(64));
        }
        helper.assertTrue(machine.startSession(player) && !machine.drop(player),
                "Full payment storage accepted a paid play");
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 12
                        && stock(machine) == 17
                        && paid(machine) == 24 * 24,
                "Rejected payment lost player currency or stock");
        // Emptying slot 10 frees room for the 3-token payment.
        machine.operatorInventory().setItem(10, ItemStack.EMPTY);
        helper.assertTrue(machine.startSession(player) && machine.drop(player),
                "Free cashbox space did not restore payment");
        // The loss after 180 ticks leaves 576 - 64 + 3 = 515 tokens, which is 576 - 61. The player
        // keeps 9, and the full stock stays in the machine.
        ticks(machine, 180);
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 9
                        && paid(machine) == 24 * 24 - 61
                        && stock(machine) == 17
                        && drops(helper, Items.DIAMOND) == 0,
                "Failed claw should retain the entire prize and exactly one payment");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void clawLossRelocatesWholeStackAndGuaranteeResetsOnlyAfterAWin(
            GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawRamp", GameType.SURVIVAL);
        // Odds of 0 with guarantee 2 make the first play lose and the second win.
        ClawMachineBlockEntity machine = configure(helper, player, 0, 2);
        helper.assertTrue(machine.getCurrentWinChance() == 0.0F
                        && machine.startSession(player)
                        && machine.drop(player),
                "First guaranteed-loss play did not start");
        // The loss keeps all 17 diamonds but moves them off the centre slot. The counter reaches
        // 1, and the chance rises to 100 for the guaranteed second play.
        ticks(machine, 180);
        helper.assertTrue(stock(machine) == 17
                        && machine.operatorInventory().getItem(centerStockSlot(machine)).isEmpty()
                        && drops(helper, Items.DIAMOND) == 0
                        && machine.getPlaysSinceWin() == 1
                        && machine.getCurrentWinChance() == 100.0F,
                "Loss did not relocate the stack or advance to the guaranteed second play");
        // Finds the relocated stack, checks that it is unchanged, and moves it back under the claw
        // so the guaranteed play has a target.
        for (int index = 0; index < machine.layout().rewardCount(); index++) {
            int physical = machine.layout().rewardSlot(index);
            if (!machine.operatorInventory().getItem(physical).isEmpty()) {
                helper.assertTrue(
                        ItemStack.matches(machine.operatorInventory().getItem(physical), prize(17)),
                        "Slipping changed the prize contents");
                machine.operatorInventory().setItem(
                        centerStockSlot(machine),
                        machine.operatorInventory().removeItemNoUpdate(physical));
                break;
            }
        }
        helper.assertTrue(machine.startSession(player) && machine.drop(player),
                "Guaranteed second play failed to start");
        // The counter counts the play at Drop and must not reset before the prize is delivered.
        helper.assertTrue(machine.getPlaysSinceWin() == 2,
                "Counter reset before delivery");
        // After delivery: two plays paid 3 + 3 = 6, the whole stack dropped, and the counter and
        // chance back to 0.
        ticks(machine, 150);
        helper.assertTrue(drops(helper, Items.DIAMOND) == 17
                        && paid(machine) == 6
                        && stock(machine) == 0
                        && machine.getPlaysSinceWin() == 0
                        && machine.getCurrentWinChance() == 0.0F,
                "Guaranteed win did not reset the progression exactly once");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void clawEveryPaidPhaseSurvivesReloadWithoutExposingPrivateState(
            GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawSave", GameType.SURVIVAL);
        // Runs the whole check for a certain loss (0) and a certain win (100).
        for (int chance : new int[]{0, 100}) {
            ClawMachineBlockEntity machine = configure(helper, player, chance, 0);
            // An unpaid session must not survive reload: the machine must come back IDLE with
            // nothing charged.
            helper.assertTrue(machine.startSession(player), "Could not start unpaid save test");
            machine = reload(helper, machine);
            helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.IDLE
                            && paid(machine) == 0,
                    "Reload retained an unpaid reservation or took currency");
            // The test expects 0 from authenticate with the configured PIN, showing the saved
            // credentials still work.
            helper.assertTrue(machine.authenticate(player, "1234") == 0
                            && machine.startSession(player)
                            && machine.drop(player),
                    "Saved credentials or gameplay stopped working");

            // Each key pairs the phase with whether a prize is held, so every distinct animation
            // state is checked once.
            Set<String> sampledPhases = new HashSet<>();
            for (int tick = 0; tick < 180 && machine.isPaid(); tick++) {
                String sample = machine.getPhase().name() + ":"
                        + machine.getHeldDisplay().isEmpty();
                if (sampledPhases.add(sample)) {
                    // The client update tag must not carry owner, PIN, inventory, odds or buyer
                    // data.
                    CompoundTag visible = machine.getUpdateTag(helper.getLevel().registryAccess());
                    helper.assertFalse(visible.contains("Owner")
                                    || visible.contains("PasswordSalt")
                                    || visible.contains("PasswordHash")
                                    || visible.contains("Items")
                                    || visible.contains("PlannedWin")
                                    || visible.contains("BaseWinChance")
                                    || visible.contains("GuaranteePlay")
                                    || visible.contains("Buyer"),
                            "Public pose packet leaked private machine state");
                    // The phase and phase tick are captured before reload; the reloaded copy must
                    // resume at exactly that point with the 3-token payment intact.
                    ClawMachineBlockEntity.Phase expectedPhase = machine.getPhase();
                    int expectedTicks = machine.getPhaseTicks();
                    machine = reload(helper, machine);
                    helper.assertTrue(machine.getPhase() == expectedPhase
                                    && machine.getPhaseTicks() == expectedTicks
                                    && paid(machine) == 3,
                            "Reload reset a paid phase or changed collected payment");
                }
                // The loop stops once isPaid turns false or after 180 ticks.
                ticks(machine, 1);
            }
            // For chance 0 the stock stays at 17; for chance 100 all 17 diamonds are on the
            // ground.
            helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.IDLE
                            && paid(machine) == 3
                            && stock(machine) == (chance == 0 ? 17 : 0)
                            && drops(helper, Items.DIAMOND) == (chance == 100 ? 17 : 0),
                    "Reloading animation lost or duplicated the committed prize");
            // Clears the machine and its drops so the next chance value starts fresh.
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
            helper.getEntities(EntityType.ITEM, BASE, 5.0).forEach(Entity::discard);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void clawRejectedOrAlteredDeliveryRetainsPrizeAndBrokenStockSurvivesRecoverySave(
            GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawVeto", GameType.SURVIVAL);
        ClawMachineBlockEntity machine = configure(helper, player, 100, 0);
        helper.assertTrue(machine.startSession(player) && machine.drop(player),
                "Paid veto test did not start");
        // Mode chooses the veto: 0 cancels the join event, 1 discards the entity, and any other
        // value swaps the item for dirt.
        AtomicInteger mode = new AtomicInteger();
        Consumer<EntityJoinLevelEvent> veto = event -> {
            if (!prizeSpawn(helper, event)) {
                return;
            }
            switch (mode.get()) {
                case 0 -> event.setCanceled(true);
                case 1 -> event.getEntity().discard();
                default -> ((ItemEntity) event.getEntity()).setItem(new ItemStack(Items.DIRT));
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            // Each veto kind must leave the machine DELIVERING with the full prize held, the
            // counter at 1, paid 3, and no diamonds on the ground. The machine is reloaded between
            // attempts.
            for (int attempt = 0; attempt < 3; attempt++) {
                mode.set(attempt);
                ticks(machine, 150);
                helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.DELIVERING
                                && ItemStack.matches(machine.getHeldDisplay(), prize(17))
                                && machine.getPlaysSinceWin() == 1
                                && paid(machine) == 3
                                && drops(helper, Items.DIAMOND) == 0,
                        "Rejected delivery lost stock or reset the win counter");
                machine = reload(helper, machine);
            }
            // Mode 0 also cancels the prize return when the cabinet is broken, so the stack must
            // go to the recovery queue.
            mode.set(0);
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
            helper.assertTrue(drops(helper, Items.DIAMOND) == 0,
                    "Vetoed broken-machine return escaped the recovery queue");
            // Saves the queue and stores a freshly loaded copy under the data name, so the retries
            // below run against the reloaded queue.
            ClawMachineRecovery queue = ClawMachineRecovery.get(helper.getLevel());
            RegistryAccess registries = helper.getLevel().registryAccess();
            CompoundTag queueTag = queue.save(new CompoundTag(), registries);
            helper.getLevel().getDataStorage().set(
                    "japanesearcades_claw_returns",
                    ClawMachineRecovery.load(queueTag, registries));
        } finally {
            // Unregistering in finally keeps the veto from leaking into other tests.
            NeoForge.EVENT_BUS.unregister(veto);
        }
        // The second retry must not return the stack again: exactly 17 diamonds and no dirt.
        ClawMachineRecovery.retry(helper.getLevel());
        ClawMachineRecovery.retry(helper.getLevel());
        helper.assertTrue(drops(helper, Items.DIAMOND) == 17
                        && drops(helper, Items.DIRT) == 0,
                "Saved recovery did not return the original full stack exactly once");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 140)
    public static void clawVetoedPayoutWaitsWithoutDirtyingChunkAndRetriesAtItsDeadline(
            GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawIdleRetry", GameType.SURVIVAL);
        ClawMachineBlockEntity machine = configure(helper, player, 100, 0);
        helper.assertTrue(machine.startSession(player) && machine.drop(player),
                "Paid retry test did not start");
        // Counts prize spawn attempts and cancels every one.
        AtomicInteger attempts = new AtomicInteger();
        Consumer<EntityJoinLevelEvent> veto = event -> {
            if (prizeSpawn(helper, event)) {
                attempts.incrementAndGet();
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            // One attempt within 150 ticks puts the machine into its retry wait.
            ticks(machine, 150);
            helper.assertTrue(
                    attempts.get() == 1
                            && machine.getPhase() == ClawMachineBlockEntity.Phase.DELIVERING,
                    "Initial blocked payout did not enter its retry wait");
            CompoundTag firstRetryPose =
                    machine.getUpdateTag(helper.getLevel().registryAccess());
            LevelChunk chunk = helper.getLevel().getChunkAt(machine.getBlockPos());
            // Clearing the unsaved flag makes any write to the chunk during the wait show up.
            chunk.setUnsaved(false);
            try {
                // During 80 idle ticks, the chunk must stay clean, no retry may occur and the
                // client pose must not change.
                ticks(machine, 80);
                helper.assertTrue(!chunk.isUnsaved()
                                && attempts.get() == 1
                                && firstRetryPose.equals(
                                machine.getUpdateTag(helper.getLevel().registryAccess())),
                        "Stationary payout wait dirtied the chunk, changed the pose,"
                                + " or retried before its deadline");
            } finally {
                // Marks the chunk unsaved again so the level still saves it.
                chunk.setUnsaved(true);
            }
        } finally {
            NeoForge.EVENT_BUS.unregister(veto);
        }
        // From here the level's own ticking drives the machine. The checks at 95 and 105 ticks
        // bracket the original retry deadline, within the 140-tick timeout.
        helper.runAfterDelay(95L, () -> helper.assertTrue(
                machine.getPhase() == ClawMachineBlockEntity.Phase.DELIVERING
                        && drops(helper, Items.DIAMOND) == 0,
                "Removing a spawn veto bypassed the original retry deadline"));
        helper.runAfterDelay(105L, () -> {
            helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.IDLE
                            && drops(helper, Items.DIAMOND) == 17
                            && paid(machine) == 3
                            && machine.getHeldDisplay().isEmpty(),
                    "Retry did not deliver the reserved stack exactly once");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void clawDeliveryCallbackCannotDuplicateByBreakingOrReenteringTheMachine(
            GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper, "ClawReentry", GameType.SURVIVAL);
        ClawMachineBlockEntity machine = configure(helper, player, 100, 0);
        // Slot 1 gets 23 gold ingots to check that stored items are returned alongside the prize.
        machine.operatorInventory().setItem(1, new ItemStack(Items.GOLD_INGOT, 23));
        helper.assertTrue(machine.startSession(player) && machine.drop(player),
                "Paid reentry test did not start");
        AtomicBoolean completed = new AtomicBoolean();
        // On the first prize spawn only, the listener tries to pay again and then breaks the
        // machine and empties its inventory inside the callback.
        Consumer<EntityJoinLevelEvent> reenter = event -> {
            if (prizeSpawn(helper, event) && completed.compareAndSet(false, true)) {
                helper.assertFalse(machine.drop(player) || machine.startSession(player),
                        "Delivery callback reentered payment");
                helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
                machine.dropInventory();
            }
        };
        NeoForge.EVENT_BUS.addListener(reenter);
        try {
            ticks(machine, 150);
        } finally {
            NeoForge.EVENT_BUS.unregister(reenter);
        }
        // Returns whatever the reentrant removal queued for recovery.
        ClawMachineRecovery.retry(helper.getLevel());
        // The 6 emeralds are the 3-token price template plus the 3 tokens paid; the player keeps
        // 9.
        helper.assertTrue(completed.get()
                        && drops(helper, Items.DIAMOND) == 17
                        && drops(helper, Items.GOLD_INGOT) == 23
                        && drops(helper, Items.EMERALD) == 6
                        && player.getInventory().getItem(0).getCount() == 9,
                "Reentrant removal lost/duplicated held stock, stored prizes, payment or the price template");
        helper.succeed();
    }
}
