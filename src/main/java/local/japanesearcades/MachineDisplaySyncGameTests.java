/*
 * GameTests for how the gachapon and claw machines sync their displays to clients. Each capture
 * runs the machine's update packet through the real block-entity-data codec, records its encoded
 * size and checks that no private keys leak. The decoded tag is then applied to a separate
 * receiving block entity at the same position. Pose packets are marked "AnimationOnly" and must
 * carry no items and be under half the size of a full snapshot. Stock edits, phase changes and
 * reloads must send full snapshots, which the receiver's reflected display fields must match.
 */
package local.japanesearcades;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class MachineDisplaySyncGameTests {
    /**
     * Keys that every decoded sync tag is checked against in capture; finding any of them fails
     * the test.
     */
    private static final String[] PRIVATE_KEYS = {
            "Owner", "PasswordSalt", "PasswordHash", "Items", "PlannedWin", "Buyer",
            "BaseWinChance", "GuaranteePlay"
    };

    @GameTest(template = "nostalgia_test")
    public static void gachaponPosePacketsPreserveDisplaysAndStockChangesSendFullSnapshots(final GameTestHelper helper) {
        final ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "GachaSync", GameType.SURVIVAL);
        final GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, GachaponTransactionGameTests.BASE, player);
        fillPreviews(machine.operatorInventory());
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 20));
        helper.assertTrue(machine.startCrank(player), "Sync fixture could not start its crank");
        // Never placed in the level; it acts as the client copy and changes only through
        // handleUpdateTag in receive.
        final GachaponBlockEntity receiver = new GachaponBlockEntity(machine.getBlockPos(), machine.getBlockState());
        final WirePacket full = capture(helper, machine);
        receive(helper, receiver, full);
        // The receiver's displays are compared with the full tag's items, not the pose tag's,
        // because pose packets carry no items and the receiver must keep what it already has.
        assertDisplays(helper, receiver, full.tag());
        GachaponTransactionGameTests.crankTicks(machine, player, 2);
        final WirePacket pose = capture(helper, machine);
        // After 2 crank ticks, the next packet must be a pose delta: flagged, item-free and less
        // than half the bytes of the first snapshot.
        assertCompact(helper, "gachapon", full, pose);
        receive(helper, receiver, pose);
        helper.assertTrue(receiver.getCrankTicks() == 2 && receiver.isCranking(),
                "Crank pose did not advance through its wire packet");
        assertDisplays(helper, receiver, full.tag());
        // Pose packets must not use up the full snapshot that chunk loads or late viewers get from
        // getUpdateTag.
        assertFreshSnapshot(helper, machine);

        // A stock edit mid-crank must force a full packet, and the receiver then expects its crank
        // pose back at 0 and not cranking.
        machine.operatorInventory().setItem(2, new ItemStack(Items.GOLD_INGOT, 4));
        final WirePacket changed = capture(helper, machine);
        helper.assertFalse(changed.tag().getBoolean("AnimationOnly"),
                "Mid-crank stock edit emitted only a pose");
        receive(helper, receiver, changed);
        assertDisplays(helper, receiver, changed.tag());
        helper.assertTrue(receiver.getCrankTicks() == 0 && !receiver.isCranking(),
                "Stock edit did not reset the client's invalidated crank");

        // With the stock cleared, the tag lacks "Price", so item() yields EMPTY and the receiver's
        // cached price must be cleared as well.
        machine.operatorInventory().clearContent();
        final WirePacket empty = capture(helper, machine);
        helper.assertFalse(empty.tag().getBoolean("AnimationOnly"),
                "Empty stock did not send a replacement snapshot");
        receive(helper, receiver, empty);
        assertDisplays(helper, receiver, empty.tag());
        helper.assertTrue(((ItemStack) clientField(receiver, "publicPrice")).isEmpty(),
                "Absent price retained its stale display");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void clawPosePacketsPreserveHeldItemsAcrossPhasesEditsAndReload(final GameTestHelper helper) {
        final ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ClawSync", GameType.SURVIVAL);
        final ClawMachineBlockEntity machine = ClawMachineTransactionGameTests.configure(helper, player, 100, 0);
        // Fills every reward slot the layout defines with a named 17-diamond stack, so a display
        // that loses components fails ItemStack.matches.
        for (int display = 0; display < machine.layout().rewardCount(); display++) {
            final ItemStack reward = new ItemStack(Items.DIAMOND, 17);
            reward.set(DataComponents.CUSTOM_NAME, Component.literal("Arcade showcase reward " + display));
            machine.operatorInventory().setItem(machine.layout().rewardSlot(display), reward);
        }
        helper.assertTrue(machine.startSession(player), "Sync fixture could not start claw controls");
        final ClawMachineBlockEntity receiver = new ClawMachineBlockEntity(machine.getBlockPos(), machine.getBlockState());
        final WirePacket aiming = capture(helper, machine);
        receive(helper, receiver, aiming);
        // After this action the receiver's publicX must exceed the X float in the aiming tag,
        // proving the pose delta moved the client.
        helper.assertTrue(machine.handleAction(player, machine.getSessionId(), 0, 0), "Claw movement was refused");
        final WirePacket movement = capture(helper, machine);
        assertCompact(helper, "claw aiming", aiming, movement);
        receive(helper, receiver, movement);
        helper.assertTrue((float) clientField(receiver, "publicX") > aiming.tag().getFloat("X"),
                "Movement packet did not update the client pose");
        assertDisplays(helper, receiver, aiming.tag());

        // Read before the drop because the grab transition must take "Preview" plus this index out
        // of the tag and show the item under "Held".
        final int selected = machine.getSelectedSlot();
        helper.assertTrue(machine.drop(player), "Sync fixture could not pay for its claw drop");
        final WirePacket descending = capture(helper, machine);
        helper.assertFalse(descending.tag().getBoolean("AnimationOnly"),
                "Paid phase transition omitted its public snapshot");
        receive(helper, receiver, descending);

        // Two ticks into the descent, the next packet is expected to be a pose delta again.
        ClawMachineTransactionGameTests.ticks(machine, 2);
        final WirePacket pose = capture(helper, machine);
        assertCompact(helper, "claw descending", descending, pose);
        receive(helper, receiver, pose);
        assertDisplays(helper, receiver, descending.tag());
        assertFreshSnapshot(helper, machine);

        // 28 more ticks, 30 after the drop, is where the test expects the grab transition and its
        // full packet.
        ClawMachineTransactionGameTests.ticks(machine, 28);
        final WirePacket grabbing = capture(helper, machine);
        helper.assertTrue(!grabbing.tag().getBoolean("AnimationOnly") && grabbing.tag().contains("Held")
                        && !grabbing.tag().contains("Preview" + selected),
                "Grab transition did not move the selected preview into the held display");
        receive(helper, receiver, grabbing);
        // A pose sent after the grab must leave the receiver's held and preview displays as the
        // grabbing snapshot set them.
        ClawMachineTransactionGameTests.ticks(machine, 2);
        receive(helper, receiver, capture(helper, machine));
        assertDisplays(helper, receiver, grabbing.tag());

        // Editing stock during the paid animation must still send a full packet carrying the new
        // items.
        machine.operatorInventory().setItem(1, new ItemStack(Items.GOLD_INGOT, 6));
        final WirePacket edited = capture(helper, machine);
        helper.assertFalse(edited.tag().getBoolean("AnimationOnly"),
                "Paid-animation stock edit did not send item changes");
        receive(helper, receiver, edited);
        assertDisplays(helper, receiver, edited.tag());
        assertFreshSnapshot(helper, machine);

        // After 150 more ticks the payout packet must be full and have no "Held" key, so the
        // receiver's held display clears.
        ClawMachineTransactionGameTests.ticks(machine, 150);
        final WirePacket finished = capture(helper, machine);
        helper.assertTrue(!finished.tag().getBoolean("AnimationOnly") && !finished.tag().contains("Held"),
                "Payout did not clear the held display");
        receive(helper, receiver, finished);
        assertDisplays(helper, receiver, finished.tag());

        machine.operatorInventory().clearContent();
        final WirePacket empty = capture(helper, machine);
        receive(helper, receiver, empty);
        assertDisplays(helper, receiver, empty.tag());
        helper.succeed();
    }

    /**
     * Slots 1 through 9 inclusive get nine stacks whose custom names include the slot number, so
     * the stacks differ by component as well as position.
     */
    private static void fillPreviews(final Container inventory) {
        for (int slot = 1; slot <= 9; slot++) {
            final ItemStack item = new ItemStack(Items.DIAMOND, 17);
            item.set(DataComponents.CUSTOM_NAME, Component.literal("Arcade showcase reward " + slot));
            inventory.setItem(slot, item);
        }
    }

    /**
     * The byte count is taken after encoding and before decoding, so it is the exact wire size.
     * The finally block frees the buffer even when an assertion throws.
     */
    private static WirePacket capture(final GameTestHelper helper, final BlockEntity machine) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            final Packet<ClientGamePacketListener> packet = machine.getUpdatePacket();
            helper.assertTrue(packet instanceof ClientboundBlockEntityDataPacket,
                    "Machine did not provide a block entity data packet");
            ClientboundBlockEntityDataPacket.STREAM_CODEC.encode(buffer, (ClientboundBlockEntityDataPacket) packet);
            final int bytes = buffer.readableBytes();
            final ClientboundBlockEntityDataPacket decoded = ClientboundBlockEntityDataPacket.STREAM_CODEC.decode(buffer);
            // No readable bytes left after decoding shows the codec read exactly what it wrote,
            // and the position and type must match the source machine.
            helper.assertTrue(buffer.readableBytes() == 0
                            && decoded.getPos().equals(machine.getBlockPos())
                            && decoded.getType() == machine.getType(),
                    "Block entity packet codec lost its identity or left trailing data");
            assertPrivateStateAbsent(helper, decoded.getTag());
            return new WirePacket(decoded.getTag(), bytes);
        } finally {
            buffer.release();
        }
    }

    /**
     * Example: if the full packet is 1000 bytes, a 499-byte pose passes (998 < 1000) but a
     * 500-byte pose fails (1000 is not below 1000).
     */
    private static void assertCompact(
            final GameTestHelper helper,
            final String label,
            final WirePacket full,
            final WirePacket pose
    ) {
        helper.assertFalse(full.tag().getBoolean("AnimationOnly"),
                label + " initial packet was not a full snapshot");
        helper.assertTrue(pose.tag().getBoolean("AnimationOnly")
                        && pose.bytes() * 2 < full.bytes(),
                label + " did not cut recurring packet bytes by at least half: "
                        + full.bytes() + " -> " + pose.bytes());
        helper.assertFalse(pose.tag().contains("Price") || pose.tag().contains("Held"),
                label + " pose redundantly serialized display items");
        // Uses the large claw layout's reward count as the range of preview keys to check, for
        // both machines.
        for (int slot = 0; slot < ClawMachineLayout.LARGE.rewardCount(); slot++) {
            helper.assertFalse(pose.tag().contains("Preview" + slot),
                    label + " pose included preview items");
        }
        LogUtils.getLogger().info("Machine sync wire check: {} full={} bytes, pose={} bytes",
                label, full.bytes(), pose.bytes());
    }

    /**
     * Checks the state a newly arriving viewer would get after pose packets have been sent, then
     * the first packet after a save and load.
     */
    private static void assertFreshSnapshot(
            final GameTestHelper helper,
            final BlockEntity machine
    ) {
        final RegistryAccess registry = helper.getLevel().registryAccess();
        final CompoundTag snapshot = machine.getUpdateTag(registry);
        // "Preview0" is required, so the machine's first preview slot must hold an item when this
        // runs.
        helper.assertTrue(!snapshot.getBoolean("AnimationOnly")
                        && snapshot.contains("Price")
                        && snapshot.contains("Preview0"),
                "Chunk/late-viewer snapshot was consumed by prior animation packets");
        // A fresh entity from the machine's own type must rebuild the same displays from the
        // snapshot alone, with no earlier packets.
        final var receiver = machine.getType().create(machine.getBlockPos(), machine.getBlockState());
        receiver.handleUpdateTag(snapshot, registry);
        assertDisplays(helper, receiver, snapshot);

        final var reloaded = BlockEntity.loadStatic(
                machine.getBlockPos(), machine.getBlockState(), machine.saveWithFullMetadata(registry), registry);
        helper.assertTrue(reloaded != null, "Sync fixture failed persistence round trip");
        // The reloaded entity gets the test level before its first packet is captured.
        reloaded.setLevel(helper.getLevel());
        final WirePacket packet = capture(helper, reloaded);
        // The first packet after a reload must be a full snapshot, since a client may have no
        // displays to apply a delta to.
        helper.assertTrue(!packet.tag().getBoolean("AnimationOnly") && packet.tag().contains("Price"),
                "Reload started with a delta before its display snapshot");
    }

    /**
     * Applies tags only through handleUpdateTag, the same merge path a client block entity uses.
     */
    private static void receive(
            final GameTestHelper helper,
            final BlockEntity receiver,
            final WirePacket packet
    ) {
        receiver.handleUpdateTag(packet.tag(), helper.getLevel().registryAccess());
    }

    private static void assertDisplays(
            final GameTestHelper helper,
            final BlockEntity receiver,
            final CompoundTag expected
    ) {
        // item() returns EMPTY when a key is absent, so each check also proves that a display the
        // tag omits was cleared on the receiver.
        helper.assertTrue(ItemStack.matches((ItemStack) clientField(receiver, "publicPrice"), item(helper, expected, "Price")),
                "Price changed or lost components during client merge");
        final ItemStack[] rewards = (ItemStack[]) clientField(receiver, "publicRewards");
        for (int slot = 0; slot < rewards.length; slot++) {
            helper.assertTrue(ItemStack.matches(rewards[slot], item(helper, expected, "Preview" + slot)),
                    "Client preview changed or failed to clear: " + slot);
        }
        // Only the claw machine has a held display, so the gachapon receiver skips this check.
        if (receiver instanceof ClawMachineBlockEntity) {
            helper.assertTrue(ItemStack.matches((ItemStack) clientField(receiver, "publicHeld"), item(helper, expected, "Held")),
                    "Held display changed or failed to clear");
        }
    }

    private static ItemStack item(
            final GameTestHelper helper,
            final CompoundTag tag,
            final String key
    ) {
        // orElseThrow fails the test when a key is present but its compound does not parse as an
        // item stack.
        return tag.contains(key)
                ? ItemStack.parse(helper.getLevel().registryAccess(), tag.getCompound(key)).orElseThrow()
                : ItemStack.EMPTY;
    }

    /**
     * getDeclaredField looks only at the receiver's own runtime class, so the named field must be
     * declared there and not in a superclass. Any reflection failure becomes an AssertionError
     * that names the field.
     */
    private static Object clientField(
            final BlockEntity receiver,
            final String name
    ) {
        try {
            final Field field = receiver.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(receiver);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError("Cannot inspect receiving cache " + name, exception);
        }
    }

    private static void assertPrivateStateAbsent(final GameTestHelper helper, final CompoundTag tag) {
        for (final String key : PRIVATE_KEYS) {
            helper.assertFalse(tag.contains(key), "Public sync leaked private state: " + key);
        }
    }

    /**
     * Pairs the decoded tag with the encoded byte count that assertCompact compares.
     */
    private record WirePacket(CompoundTag tag, int bytes) {
    }
}
