/*
 * Runs server-side game tests that drive a gachapon block entity through paid rolls, using fake
 * players on mock connections. Each test builds a machine with configure, adds players with
 * createPlayer, then advances the crank with crankTicks, which pairs a held heartbeat with a
 * direct server tick. Assertions read emerald totals in player inventories, the machine's operator
 * inventory slots and capsule item entities near BASE. Fake players collect in one static list
 * shared by every test and are removed only after the default batch ends.
 */
package local.japanesearcades;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/// Integration transactions for the quote-lock, payment, output, and fairness matrix.
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class GachaponTransactionGameTests {
    /**
     * Machine position relative to the test structure; aimAt, configure and the capsule search in
     * capsules all centre on it.
     */
    static final BlockPos BASE = new BlockPos(3, 1, 3);
    /**
     * Every fake player made by createPlayer in the batch, kept so removeFixturePlayers can
     * disconnect them and release their channels afterwards.
     */
    private static final List<ServerPlayer> TEST_PLAYERS = new ArrayList<>();

    /**
     * Builds a server player on an in-memory connection and places it in the player list, so the
     * machine sees a normal online player. The name is cut to at most 16 characters before it goes
     * into the profile. The player cannot fall, collide or take damage and starts with an empty
     * inventory, so each test's stacks and position are the only inputs.
     */
    static ServerPlayer createPlayer(final GameTestHelper helper, final String name, final GameType mode) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(name.length(), 16)));
        CommonListenerCookie cookie = new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false, ConnectionType.NEOFORGE);
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(), profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Creating the embedded channel attaches the connection to it as a handler, giving the
        // connection a channel that outgoing packets can go to; removeFixturePlayers later finds
        // this same channel through the player's connection.
        new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        TEST_PLAYERS.add(player);
        player.setGameMode(mode);
        player.setNoGravity(true);
        player.noPhysics = true;
        player.setInvulnerable(true);
        player.getInventory().clearContent();
        aimAt(player, helper.absolutePos(BASE));
        return player;
    }

    /**
     * Runs once after the default batch, not after each test, so players from earlier tests stay
     * online until the whole batch is done.
     */
    @AfterBatch(batch = "defaultBatch")
    public static void removeFixturePlayers(final ServerLevel serverLevel) {
        for (ServerPlayer player : TEST_PLAYERS) {
            // Removes the player only if the list still maps its UUID to this exact instance, so a
            // player already gone or replaced is not removed twice. The open menu is closed before
            // removal.
            if (serverLevel.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
                player.closeContainer();
                serverLevel.getServer().getPlayerList().remove(player);
            }
            if (player.connection.getConnection().channel() instanceof EmbeddedChannel channel) {
                channel.finishAndReleaseAll();
            }
        }
        // Emptied so a later batch starts with no leftover players.
        TEST_PLAYERS.clear();
    }

    /**
     * Puts the player two blocks short of the target on the z axis, centred on x, at the block's
     * base height, then points the view at the block centre. Example: the x offset is 0 and the z
     * offset is +2.5, so yaw = atan2(-0, 2.5) = 0, facing +z. The block centre lies below eye
     * level, so direction.y is negative and the pitch comes out positive, which in Minecraft means
     * looking down.
     */
    static void aimAt(final ServerPlayer player, final BlockPos target) {
        player.setPos(target.getX() + 0.5, target.getY(), target.getZ() - 2.0);
        Vec3 direction = Vec3.atCenterOf(target).subtract(player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.x * direction.x + direction.z * direction.z)));
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Places a machine at pos and stocks it: slot 0 holds the price of 3 emeralds and slot 1 the
     * reward of 8 diamonds. The dispense amount of 16 is larger than that stock. Stone is placed
     * underneath only when that spot is air, so an existing block under pos is left alone. The
     * owner's menu is closed and the owner is re-aimed at the machine.
     */
    static GachaponBlockEntity configure(final GameTestHelper helper, final BlockPos pos, final ServerPlayer owner) {
        if (helper.getLevel().getBlockState(helper.absolutePos(pos.below())).isAir()) {
            helper.setBlock(pos.below(), Blocks.STONE);
        }
        helper.setBlock(pos, JapaneseArcades.GACHAPON.get());
        GachaponBlockEntity machine = (GachaponBlockEntity) helper.getBlockEntity(pos);
        machine.assignOwner(owner);
        machine.setPassword(owner, "1234");
        machine.operatorInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        machine.operatorInventory().setItem(1, new ItemStack(Items.DIAMOND, 8));
        machine.setDispenseAmount(16);
        owner.closeContainer();
        aimAt(owner, helper.absolutePos(pos));
        return machine;
    }

    /**
     * Each iteration sends a held heartbeat from the player and then runs the block entity's tick
     * directly, so one loop pass is one crank tick. The tests expect a roll to finish on the 40th
     * tick: after 39 ticks nothing is paid, and one more completes it.
     */
    static void crankTicks(final GachaponBlockEntity machine, final ServerPlayer player, final int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            machine.heartbeat(player, true);
            GachaponBlockEntity.serverTick(player.level(), machine.getBlockPos(), machine.getBlockState(), machine);
        }
    }

    /**
     * Capsule item entities within 4 blocks of BASE. Other dropped items are ignored.
     */
    private static List<ItemEntity> capsules(final GameTestHelper helper) {
        return helper.getEntities(EntityType.ITEM, BASE, 4.0).stream()
                .filter(item -> item.getItem().is(JapaneseArcades.GACHAPON_CAPSULE.get()))
                .toList();
    }

    /**
     * Counts emeralds in the main inventory and offhand whatever their components, so plain
     * emeralds and named tokens add up together. Armour slots are not counted.
     */
    private static int currency(final ServerPlayer player) {
        int total = 0;
        for (ItemStack stack : player.getInventory().items) if (stack.is(Items.EMERALD)) total += stack.getCount();
        for (ItemStack stack : player.getInventory().offhand) if (stack.is(Items.EMERALD)) total += stack.getCount();
        return total;
    }

    @GameTest(template = "nostalgia_test")
    public static void gachaponOneCapsuleClampsAmountAndPreservesExactItemComponents(final GameTestHelper helper) {
        ServerPlayer owner = createPlayer(helper, "gacha-owner", GameType.SURVIVAL);
        GachaponBlockEntity machine = configure(helper, BASE, owner);
        ServerPlayer buyer = createPlayer(helper, "gacha-buyer", GameType.SURVIVAL);
        ItemStack token = new ItemStack(Items.EMERALD, 3);
        token.set(DataComponents.CUSTOM_NAME, Component.literal("Festival token"));
        ItemStack reward = new ItemStack(Items.DIAMOND, 8);
        reward.set(DataComponents.CUSTOM_NAME, Component.literal("Festival reward"));
        machine.operatorInventory().setItem(0, token.copy());
        machine.operatorInventory().setItem(1, reward.copy());
        buyer.getInventory().setItem(0, new ItemStack(Items.EMERALD, 20));
        // The buyer holds 20 plain emeralds, but the price is a named token, so the quote must be
        // refused even though there are more than enough emeralds by count.
        helper.assertTrue(!machine.startCrank(buyer), "Plain emeralds incorrectly paid for component-specific tokens");
        buyer.getInventory().setItem(1, token.copyWithCount(2));
        buyer.getInventory().setItem(Inventory.SLOT_OFFHAND, token.copyWithCount(1));
        // Two tokens in slot 1 plus one in the offhand make the price of 3, so payment has to be
        // gathered from both places.
        helper.assertTrue(machine.startCrank(buyer), "Matching currency split between inventory and offhand was refused");
        crankTicks(machine, buyer, 40);
        // Before the roll the buyer held 20 plain emeralds plus 3 tokens, 23 in total. A total of
        // 20, with slot 0 untouched, shows that exactly the three tokens were taken.
        helper.assertTrue(currency(buyer) == 20 && buyer.getInventory().getItem(0).getCount() == 20, "Payment consumed the wrong currency or wrong count");
        // Slot 10 is where the collected payment is expected, as an exact match including the
        // custom name.
        helper.assertTrue(ItemStack.matches(machine.operatorInventory().getItem(10), token), "Collected payment lost components");
        helper.assertTrue(ItemStack.matches(machine.getPrice(), token), "The physical price template was consumed");
        helper.assertTrue(machine.operatorInventory().getItem(1).isEmpty(), "Selected stack was not decremented by its available eight items");
        List<ItemEntity> output = capsules(helper);
        helper.assertTrue(output.size() == 1 && output.getFirst().getItem().getCount() == 1, "A roll must dispense exactly one capsule");
        List<ItemStack> contents = output.getFirst().getItem().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).nonEmptyStream().toList();
        // With a dispense amount of 16 and only 8 in stock, the capsule seals all 8, the custom
        // name included, and slot 1 is left empty.
        helper.assertTrue(contents.size() == 1 && ItemStack.matches(contents.getFirst(), reward), "A requested sixteen from stock eight must seal all eight, preserving item components");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void gachaponFailedQuotesAndMidCrankChangesNeverTakePayment(final GameTestHelper helper) {
        ServerPlayer owner = createPlayer(helper, "gacha-quotes", GameType.SURVIVAL);
        GachaponBlockEntity machine = configure(helper, BASE, owner);
        owner.getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        // Filling every payment slot with full stone stacks leaves no room for the payment, so the
        // quote is refused and the owner keeps 3 emeralds.
        for (int slot = GachaponBlockEntity.PAYMENT_START; slot < GachaponBlockEntity.INVENTORY_SIZE; slot++) machine.operatorInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        helper.assertTrue(!machine.startCrank(owner) && currency(owner) == 3, "A full currency box charged the buyer");
        for (int slot = GachaponBlockEntity.PAYMENT_START; slot < GachaponBlockEntity.INVENTORY_SIZE; slot++) machine.operatorInventory().setItem(slot, ItemStack.EMPTY);
        machine.operatorInventory().setItem(0, ItemStack.EMPTY);
        helper.assertTrue(!machine.startCrank(owner), "An unpriced machine started dispensing");
        machine.operatorInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        machine.operatorInventory().setItem(1, ItemStack.EMPTY);
        helper.assertTrue(!machine.startCrank(owner), "An empty reward inventory started dispensing");
        machine.operatorInventory().setItem(1, new ItemStack(Items.DIAMOND, 8));
        helper.assertTrue(machine.startCrank(owner), "A valid quote did not start");
        crankTicks(machine, owner, 12);
        // The price changes 12 ticks into the crank. Forty more ticks are well past completion,
        // yet the old quote must not charge: the crank resets to 0 and no capsule appears.
        machine.operatorInventory().setItem(0, new ItemStack(Items.EMERALD, 4));
        crankTicks(machine, owner, 40);
        helper.assertTrue(currency(owner) == 3 && machine.getCrankTicks() == 0 && capsules(helper).isEmpty(), "An operator changed the price during the crank and the old quote still charged");
        machine.operatorInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        helper.assertTrue(machine.startCrank(owner), "Fresh valid quote did not start");
        crankTicks(machine, owner, 12);
        // The funds vanish partway through the crank. 12 + 28 = 40 ticks reaches completion, and
        // the stock must stay at 8 with the payment slot still empty.
        owner.getInventory().setItem(0, ItemStack.EMPTY);
        crankTicks(machine, owner, 28);
        helper.assertTrue(machine.operatorInventory().getItem(1).getCount() == 8 && machine.operatorInventory().getItem(10).isEmpty() && capsules(helper).isEmpty(), "A buyer whose funds disappeared still received a reward or created currency");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void gachaponRejectedCapsuleSpawnKeepsCurrencyAndReward(final GameTestHelper helper) {
        ServerPlayer owner = createPlayer(helper, "gacha-veto", GameType.SURVIVAL);
        GachaponBlockEntity machine = configure(helper, BASE, owner);
        owner.getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        // Cancels any capsule item entity joining the level within 2 blocks of the machine centre,
        // since a squared distance below 4.0 means a distance below 2.
        Consumer<EntityJoinLevelEvent> veto = event -> {
            if (event.getEntity() instanceof ItemEntity item
                    && item.getItem().is(JapaneseArcades.GACHAPON_CAPSULE.get())
                    && item.position().distanceToSqr(machine.getBlockPos().getCenter()) < 4.0) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            helper.assertTrue(machine.startCrank(owner), "The valid transaction did not start");
            crankTicks(machine, owner, 40);
            helper.assertTrue(currency(owner) == 3 && machine.operatorInventory().getItem(1).getCount() == 8
                    && machine.operatorInventory().getItem(10).isEmpty() && capsules(helper).isEmpty(), "A vetoed capsule spawn took currency or stock");
        } finally {
            // The listener sits on the global event bus, so it is unregistered in finally.
            // Otherwise it would keep cancelling capsules in later tests even if an assertion
            // fails.
            NeoForge.EVENT_BUS.unregister(veto);
        }
        helper.succeed();
    }

    /**
     * The 210-tick timeout leaves room for the last callback at tick 153.
     */
    @GameTest(template = "nostalgia_test", timeoutTicks = 210)
    public static void gachaponWalkingAwayPausesThenResetsAfterFiveSeconds(final GameTestHelper helper) {
        ServerPlayer owner = createPlayer(helper, "gacha-pause", GameType.SURVIVAL);
        GachaponBlockEntity machine = configure(helper, BASE, owner);
        owner.getInventory().setItem(0, new ItemStack(Items.EMERALD, 6));
        helper.assertTrue(machine.startCrank(owner), "Crank did not start");
        crankTicks(machine, owner, 12);
        // Releasing the crank and moving 12 blocks away pauses it at 12 ticks instead of ending
        // it.
        machine.heartbeat(owner, false);
        owner.setPos(owner.getX() + 12.0, owner.getY(), owner.getZ());
        // Fifty ticks away is short of the five-second limit of 100 ticks at 20 ticks per second,
        // so the crank must still sit at 12 with no charge. Five more ticks after returning bring
        // it to 17.
        helper.runAfterDelay(50L, () -> {
            helper.assertTrue(machine.getCrankTicks() == 12 && !machine.isCranking() && currency(owner) == 6, "Leaving the machine charged money, advanced, or reset before five seconds");
            aimAt(owner, machine.getBlockPos());
            crankTicks(machine, owner, 5);
            helper.assertTrue(machine.getCrankTicks() == 17, "Returning inside the grace period failed to resume the same crank");
            machine.heartbeat(owner, false);
            owner.setPos(owner.getX() + 12.0, owner.getY(), owner.getZ());
        });
        // The second departure happens at tick 50. Tick 140 is only 90 ticks later, so the
        // reservation must still be pending at 17.
        helper.runAfterDelay(140L, () -> helper.assertTrue(machine.getCrankTicks() == 17 && machine.hasPendingCrank(), "Resuming failed to restart the five-second inactivity countdown"));
        // Tick 153 is 103 ticks after the second departure, past 100, so the unpaid crank must be
        // cleared. A fresh roll then charges 3 of the 6 emeralds and yields one capsule.
        helper.runAfterDelay(153L, () -> {
            helper.assertTrue(machine.getCrankTicks() == 0 && !machine.hasPendingCrank() && currency(owner) == 6
                    && machine.operatorInventory().getItem(1).getCount() == 8 && capsules(helper).isEmpty(), "Five seconds away failed to reset an unpaid crank cleanly");
            aimAt(owner, machine.getBlockPos());
            helper.assertTrue(machine.startCrank(owner), "The expired reservation prevented a fresh roll");
            crankTicks(machine, owner, 40);
            helper.assertTrue(currency(owner) == 3 && capsules(helper).size() == 1, "Fresh roll after expiry did not charge and dispense once");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void gachaponConcurrentBuyersCannotShareOrRepeatAHeldCrank(final GameTestHelper helper) {
        ServerPlayer first = createPlayer(helper, "gacha-first", GameType.SURVIVAL);
        GachaponBlockEntity machine = configure(helper, BASE, first);
        // Price 1, dispense 1 and 64 in stock allow several full rolls, so the test can check each
        // buyer's charge separately.
        machine.operatorInventory().setItem(0, new ItemStack(Items.EMERALD, 1));
        machine.operatorInventory().setItem(1, new ItemStack(Items.DIAMOND, 64));
        machine.setDispenseAmount(1);
        ServerPlayer second = createPlayer(helper, "gacha-second", GameType.SURVIVAL);
        first.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        second.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        helper.assertTrue(machine.startCrank(first) && !machine.startCrank(second), "Two players acquired the same crank");
        crankTicks(machine, first, 39);
        // A held heartbeat from the second player at tick 39 must not advance the first player's
        // crank or charge anyone.
        machine.heartbeat(second, true);
        helper.assertTrue(machine.getCrankTicks() == 39 && currency(first) == 5 && currency(second) == 5, "A second buyer advanced or paid the first buyer's crank");
        crankTicks(machine, first, 1);
        helper.assertTrue(currency(first) == 4 && currency(second) == 5 && capsules(helper).size() == 1, "Completion did not charge exactly its buyer");
        // Right after finishing, the first buyer is still holding, which must not start a second
        // paid roll. A different buyer is not blocked by this.
        helper.assertTrue(!machine.startCrank(first), "Holding right-click immediately started another paid roll");
        helper.assertTrue(machine.startCrank(second), "The completed crank did not release the machine for a different buyer");
        crankTicks(machine, second, 40);
        // The second buyer's completion must not clear the first buyer's still-held state.
        helper.assertTrue(!machine.startCrank(first), "Another buyer's completion cleared the first buyer's release requirement");
        helper.assertTrue(currency(first) == 4 && currency(second) == 4 && capsules(helper).size() == 2, "Concurrent turns duplicated payment or capsules");
        // Only a heartbeat with the hold released lets the same buyer start again.
        machine.heartbeat(first, false);
        helper.assertTrue(machine.startCrank(first), "A genuine release did not allow another roll");
        machine.heartbeat(first, false);
        helper.succeed();
    }
}
