/*
 * Game tests for the gachapon machine: placing machines beside and on top of each other,
 * password-gated operator menus, what is saved versus what is sent to clients, protection from
 * hoppers and non-owner breaking, and opening reward capsules. Every test creates fake server
 * players and sets up machines through the shared helpers in GachaponTransactionGameTests, then
 * removes those players in a finally block. The assertions depend on a configured machine
 * authenticating with "1234", dispensing 16, holding 8 items in operator slot 1 and charging a
 * price of 3. Positions are relative to the "nostalgia_test" template until they pass through
 * absolutePos.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class GachaponGameTests {
    /**
     * Template-relative spot for the machine under test; helper.setBlock and getBlockEntity take
     * relative positions, while player aiming and raw level calls need helper.absolutePos.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Takes the fake players off the server's player list so they do not outlive the test; callers
     * run this in finally so a failed assertion still cleans up.
     */
    private static void remove(ServerPlayer... players) {
        for (ServerPlayer player : players) player.getServer().getPlayerList().remove(player);
    }

    /**
     * Places four machines in a 2x2 column, each as a fresh placement, and checks ownership, the
     * setup prompt and per-machine passwords before breaking one upper machine.
     */
    @GameTest(template = "nostalgia_test")
    public static void placementPromptsOwnerAndStacksIndependently(GameTestHelper helper) {
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "GachaPlacer", GameType.SURVIVAL);
        try {
            // Only the two ground-level positions get a stone floor; the upper positions are
            // placed onto the machines beneath them.
            helper.setBlock(BASE.below(), Blocks.STONE);
            helper.setBlock(BASE.east().below(), Blocks.STONE);
            // The order matters: each upper position comes right after the machine below it, so
            // its click target already exists.
            for (BlockPos relative : new BlockPos[] {BASE, BASE.above(), BASE.east(), BASE.east().above()}) {
                // The previous iteration leaves the setup menu open; closing it lets the next
                // placement's prompt be checked on its own.
                owner.closeContainer();
                owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.GACHAPON_ITEM.get()));
                GachaponTransactionGameTests.aimAt(owner, helper.absolutePos(relative));
                owner.setShiftKeyDown(true);
                BlockPos floor = helper.absolutePos(relative.below());
                // The hit is the centre of the floor block's top face (centre plus 0.5 in y, face
                // UP), so the block is placed at relative, one above floor.
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
                BlockPlaceContext context = new BlockPlaceContext(owner, InteractionHand.MAIN_HAND, owner.getMainHandItem(), hit);
                // consumesAction is true only when place actually put the block down.
                helper.assertTrue(((BlockItem) owner.getMainHandItem().getItem()).place(context).consumesAction(),
                        "Single machine failed to place beside or above another");
                GachaponBlockEntity machine = (GachaponBlockEntity) helper.getBlockEntity(relative);
                helper.assertTrue(machine.isOwnerOrCreative(owner), "Placer must own each new machine");
                // Placement must leave the placer in a GachaponAccessMenu that is in setup mode,
                // not in the inventory menu.
                helper.assertTrue(owner.containerMenu instanceof GachaponAccessMenu access && access.isSetup(),
                        "Placement must immediately prompt for initial password");
                // Checked before setPassword so a PIN set on an earlier machine in this loop
                // cannot carry over.
                helper.assertFalse(machine.hasPassword(), "Fresh machine must not inherit another machine's password");
                helper.assertTrue(machine.setPassword(owner, "chosen-pin"), "Owner must be able to initialize a machine");
            }
            helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE);
            helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE.east());
            helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE.above());
            helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE.east().above());
            // Breaking the upper west machine with drops on must leave the upper east machine,
            // which stands beside it, in place.
            helper.getLevel().destroyBlock(helper.absolutePos(BASE.above()), true);
            helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE.east().above());
            helper.succeed();
        } finally {
            remove(owner);
        }
    }

    /**
     * The 100-tick timeout leaves room for the 42-tick delayed check below.
     */
    @GameTest(template = "nostalgia_test", timeoutTicks = 100)
    public static void passwordsGateMenusAndInvalidateExistingSessions(GameTestHelper helper) {
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "GachaOwner", GameType.SURVIVAL);
        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "GachaVisitor", GameType.SURVIVAL);
        ServerPlayer creative = GachaponTransactionGameTests.createPlayer(helper, "GachaCreative", GameType.CREATIVE);
        GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
        GachaponTransactionGameTests.aimAt(visitor, machine.getBlockPos());
        GachaponTransactionGameTests.aimAt(creative, machine.getBlockPos());
        // Sneaking with an empty main hand and a shield in the off hand; the right-click event is
        // posted directly to the bus so the mod's handler sees it.
        owner.setShiftKeyDown(true);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        var shiftClick = new PlayerInteractEvent.RightClickBlock(
                owner, InteractionHand.MAIN_HAND, machine.getBlockPos(), new BlockHitResult(machine.getBlockPos().getCenter(), Direction.NORTH, machine.getBlockPos(), false));
        NeoForge.EVENT_BUS.post(shiftClick);
        // The handler must cancel the event and open the full GachaponMenu for the owner, with no
        // password prompt.
        helper.assertTrue(shiftClick.isCanceled(), "Empty main hand with offhand shield bypassed operator interaction");
        helper.assertTrue(owner.containerMenu instanceof GachaponMenu, "Owner bypass was lost");
        // Creative players get the full menu on openOperatorAccess just like the owner, while a
        // survival visitor must get the password menu.
        machine.openOperatorAccess(creative);
        helper.assertTrue(creative.containerMenu instanceof GachaponMenu, "Creative bypass was lost");
        machine.openOperatorAccess(visitor);
        helper.assertTrue(visitor.containerMenu instanceof GachaponAccessMenu, "Visitor bypassed password prompt");
        GachaponAccessMenu access = (GachaponAccessMenu) visitor.containerMenu;
        // The access menu must carry no slots, so no stock is reachable before the PIN is checked.
        helper.assertTrue(access.slots.isEmpty(), "Unauthenticated menu leaked inventory slots");
        // A payload whose container id does not match the open menu must be ignored, leaving the
        // same menu open.
        GachaponNetwork.handlePassword(visitor, new GachaponNetwork.PasswordPayload(access.containerId + 1, "1234"));
        helper.assertTrue(visitor.containerMenu == access, "Wrong container id unlocked the machine");
        // The test expects status 1 after a wrong guess, then status 2 when even the correct PIN
        // is sent right away, since attempts are on cooldown.
        GachaponNetwork.handlePassword(visitor, new GachaponNetwork.PasswordPayload(access.containerId, "wrong"));
        helper.assertTrue(access.getStatus() == 1, "Incorrect password was accepted");
        GachaponNetwork.handlePassword(visitor, new GachaponNetwork.PasswordPayload(access.containerId, "1234"));
        helper.assertTrue(access.getStatus() == 2, "Wrong password attempts have no cooldown");
        // Cleanup lives inside the callback because the test method returns before the delayed
        // code runs.
        helper.runAfterDelay(42, () -> {
            try {
                // After 42 ticks the correct PIN must swap the visitor into the full GachaponMenu.
                GachaponNetwork.handlePassword(visitor, new GachaponNetwork.PasswordPayload(access.containerId, "1234"));
                helper.assertTrue(visitor.containerMenu instanceof GachaponMenu, "Correct password did not unlock inventory");
                GachaponMenu guestMenu = (GachaponMenu) visitor.containerMenu;
                // A PIN holder who is not the owner must be refused (status 6) and the owner's
                // "1234" must still authenticate; authenticate returns 0 on success.
                guestMenu.changePassword(visitor, "stolen-pin");
                helper.assertTrue(guestMenu.getStatus() == 6
                        && machine.authenticate(owner, "1234") == 0,
                        "Password holder changed the owner's password");
                // Settings sent with a stale container id must be dropped, so the amount stays at
                // the configured 16 instead of 64.
                GachaponNetwork.handleSettings(visitor,
                        new GachaponNetwork.SettingsPayload(guestMenu.containerId + 1, 64, ""));
                helper.assertTrue(machine.getDispenseAmount() == 16, "Stale settings packet was accepted");
                guestMenu.updateDispenseAmount(visitor, 5);
                helper.assertTrue(machine.getDispenseAmount() == 5, "Authorized operator could not change reward amount");
                ((GachaponMenu) owner.containerMenu).changePassword(owner, "new-owner-pin");
                helper.assertFalse(guestMenu.stillValid(visitor), "Changing PIN did not revoke an existing visitor session");
                // Both a shift-move and a pickup click on slot 1 through the revoked menu must
                // leave the stock count unchanged.
                int stock = machine.operatorInventory().getItem(1).getCount();
                guestMenu.quickMoveStack(visitor, 1);
                guestMenu.clicked(1, 0, ClickType.PICKUP, visitor);
                helper.assertTrue(machine.operatorInventory().getItem(1).getCount() == stock, "Expired menu could withdraw prizes");
                helper.assertTrue(machine.authenticate(owner, "new-owner-pin") == 0,
                        "New password was not applied");
                helper.succeed();
            } finally {
                remove(owner, visitor, creative);
            }
        });
    }

    /**
     * Checks that saving keeps owner, hashed password, stock, price and amount, while the client
     * update tag holds only display data.
     */
    @GameTest(template = "nostalgia_test")
    public static void privateStatePersistsButPublicPacketsOnlyDescribeDisplays(GameTestHelper helper) {
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "GachaSave", GameType.SURVIVAL);
        try {
            GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
            // Slot 10 is filled with 37 emeralds so reload can be checked on a count other than
            // the configured ones.
            machine.operatorInventory().setItem(10, new ItemStack(Items.EMERALD, 37));
            RegistryAccess registry = helper.getLevel().registryAccess();
            // saveWithFullMetadata includes the block entity id, which loadStatic needs below to
            // rebuild the right type.
            CompoundTag saved = machine.saveWithFullMetadata(registry);
            // The password must be stored as a 16-byte salt and a 32-byte hash, with no plain
            // "Password" or "PIN" key.
            helper.assertTrue(saved.getByteArray("PasswordSalt").length == 16
                            && saved.getByteArray("PasswordHash").length == 32
                            && !saved.contains("Password") && !saved.contains("PIN"),
                    "Password must persist as a salted hash");
            // getUpdateTag is what clients receive, so it must leave out the owner, salt, hash and
            // the item list.
            CompoundTag publicTag = machine.getUpdateTag(registry);
            helper.assertFalse(publicTag.contains("Owner") || publicTag.contains("PasswordSalt")
                            || publicTag.contains("PasswordHash") || publicTag.contains("Items"),
                    "Public update leaked private state");
            // The Preview0 stack must have count 1 even though the slot holds more.
            helper.assertTrue(ItemStack.parse(registry, publicTag.getCompound("Preview0")).orElseThrow().getCount() == 1,
                    "Prize preview unnecessarily exposed stock quantity");
            // loadStatic can return null when the tag cannot be loaded, hence the null check
            // before use.
            GachaponBlockEntity restored = (GachaponBlockEntity) BlockEntity.loadStatic(
                    machine.getBlockPos(), machine.getBlockState(), saved, registry);
            helper.assertTrue(restored != null, "Saved machine did not deserialize");
            // Attaching the restored entity to the level replaces the original, so later checks
            // run against data read back from the tag.
            helper.getLevel().setBlockEntity(restored);
            helper.assertTrue(restored.isOwnerOrCreative(owner) && restored.hasPassword(), "Ownership or password lost on reload");
            helper.assertTrue(restored.authenticate(owner, "1234") == 0,
                    "Saved password no longer authenticates");
            // Expected values after reload: amount 16, 8 items in slot 1, the 37 emeralds in slot
            // 10 and a price of 3.
            helper.assertTrue(restored.getDispenseAmount() == 16
                            && restored.operatorInventory().getItem(1).getCount() == 8
                            && restored.operatorInventory().getItem(10).getCount() == 37
                            && restored.getPrice().getCount() == 3,
                    "Inventory, price or amount lost on reload");
            // A crank that has not been paid for must not survive a save and reload.
            helper.assertFalse(restored.hasPendingCrank(), "Reload retained an unpaid crank session");
            helper.succeed();
        } finally {
            remove(owner);
        }
    }

    /**
     * Checks that automation and non-owners cannot reach the stock, and that the owner's break
     * drops everything once without touching the machine above.
     */
    @GameTest(template = "nostalgia_test")
    public static void hopperAndBreakProtectionPreserveStockAndNeighbor(GameTestHelper helper) {
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "GachaProtect", GameType.SURVIVAL);
        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "GachaThief", GameType.SURVIVAL);
        try {
            GachaponBlockEntity machine = GachaponTransactionGameTests.configure(helper, BASE, owner);
            GachaponBlockEntity neighbor = GachaponTransactionGameTests.configure(helper, BASE.above(), owner);
            machine.operatorInventory().setItem(10, new ItemStack(Items.EMERALD, 7));
            BlockPos pos = machine.getBlockPos();
            // getContainerAt returning null means a hopper sees no container at the machine's
            // position.
            helper.assertTrue(HopperBlockEntity.getContainerAt(helper.getLevel(), pos) == null, "Hopper can access locked inventory");
            // The item handler capability must be absent on all six sides, not only the faces a
            // hopper would use.
            for (Direction side : Direction.values()) {
                helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, side) == null,
                        "Automation capability bypasses password protection");
            }
            // Break events are posted directly to test the handler's decision; only the visitor's
            // break is cancelled.
            BlockEvent.BreakEvent denied = new BlockEvent.BreakEvent(helper.getLevel(), pos, machine.getBlockState(), visitor);
            NeoForge.EVENT_BUS.post(denied);
            helper.assertTrue(denied.isCanceled(), "Non-owner can mine locked inventory");
            BlockEvent.BreakEvent allowed = new BlockEvent.BreakEvent(helper.getLevel(), pos, machine.getBlockState(), owner);
            NeoForge.EVENT_BUS.post(allowed);
            helper.assertFalse(allowed.isCanceled(), "Owner cannot remove machine");
            // The owner's break with drops on spills the stock as item entities next to BASE.
            helper.getLevel().destroyBlock(pos, true, owner);
            helper.assertBlockPresent(JapaneseArcades.GACHAPON.get(), BASE.above());
            helper.assertTrue(neighbor.operatorInventory().getItem(1).getCount() == 8, "Removing one unit changed stacked neighbor");
            // A 1.4-block radius around BASE picks up the drops of the broken machine.
            List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, BASE, 1.4);
            helper.assertTrue(drops.stream().filter(e -> e.getItem().is(Items.DIAMOND)).mapToInt(e -> e.getItem().getCount()).sum() == 8,
                    "Reward stock lost or duplicated on removal");
            // 10 emeralds is the 7 put in slot 10 plus the 3 from the configured price.
            helper.assertTrue(drops.stream().filter(e -> e.getItem().is(Items.EMERALD)).mapToInt(e -> e.getItem().getCount()).sum() == 10,
                    "Price template or collected currency lost/duplicated on removal");
            // Exactly one machine item must drop, so the block drop and the stock spill do not
            // both produce a machine.
            helper.assertTrue(drops.stream().filter(e -> e.getItem().is(JapaneseArcades.GACHAPON_ITEM.get())).count() == 1,
                    "Block dropped more or less than once");
            helper.succeed();
        } finally {
            remove(owner, visitor);
        }
    }

    /**
     * Checks that a capsule keeps a full copy of a named stack across save and load, and that one
     * capsule opens only once.
     */
    @GameTest(template = "nostalgia_test")
    public static void capsuleKeepsWholeNamedRewardThroughSaveAndOpensOnlyOnce(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "GachaCapsule", GameType.SURVIVAL);
        try {
            ItemStack reward = new ItemStack(Items.DIAMOND, 8);
            reward.set(DataComponents.CUSTOM_NAME, Component.literal("Eight lucky gems"));
            // The source stack is shrunk to 1 after create; the capsule still holding 8 shows that
            // create copied the stack rather than keeping a reference to it.
            ItemStack capsule = CapsuleItem.create(reward);
            reward.shrink(7);
            RegistryAccess registry = helper.getLevel().registryAccess();
            // Round-trips the capsule through save and parse so the checks run on data read back
            // from NBT.
            capsule = ItemStack.parse(registry, capsule.save(registry)).orElseThrow();
            // The reward lives in the CONTAINER component; exactly one non-empty stack of 8 is
            // expected.
            List<ItemStack> contents = capsule.get(DataComponents.CONTAINER).nonEmptyStream().toList();
            helper.assertTrue(capsule.getCount() == 1 && contents.size() == 1 && contents.getFirst().getCount() == 8,
                    "One capsule must hold the complete copied reward amount");
            player.setItemInHand(InteractionHand.MAIN_HAND, capsule);
            helper.assertTrue(CapsuleItem.openCapsule(player, InteractionHand.MAIN_HAND), "Capsule did not open");
            // The single capsule is used up by the first open, so a second open on the same hand
            // must return false.
            helper.assertFalse(CapsuleItem.openCapsule(player, InteractionHand.MAIN_HAND), "Same capsule opened twice");
            // Counts diamonds in the main inventory that still carry the custom name, so a lost
            // name or a partial amount both fail.
            int gems = player.getInventory().items.stream()
                    .filter(s -> s.is(Items.DIAMOND) && Component.literal("Eight lucky gems").equals(s.get(DataComponents.CUSTOM_NAME)))
                    .mapToInt(ItemStack::getCount).sum();
            helper.assertTrue(gems == 8, "Capsule lost amount or custom item components");
            helper.succeed();
        } finally {
            remove(player);
        }
    }

    /**
     * Checks that with no free space the reward drops as one stack, and that creative mode still
     * consumes a capsule.
     */
    @GameTest(template = "nostalgia_test")
    public static void fullInventoryDropsRewardAndCreativeStillConsumesCapsule(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "GachaFull", GameType.SURVIVAL);
        try {
            GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
            // Filling slots 0 to 35 with full stone stacks leaves no room for the reward.
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            ItemStack capsule = CapsuleItem.create(new ItemStack(Items.DIAMOND, 8));
            // Two capsules in hand, so a correct open leaves exactly one.
            capsule.setCount(2);
            player.setItemInHand(InteractionHand.MAIN_HAND, capsule);
            helper.assertTrue(CapsuleItem.openCapsule(player, InteractionHand.MAIN_HAND), "Full inventory prevented opening");
            helper.assertTrue(player.getMainHandItem().getCount() == 1, "Opening consumed wrong number of capsules");
            // Only diamond entities within 5 blocks of BASE count; one entity of 8 shows the
            // reward was neither split nor shortened.
            List<ItemEntity> dropped = helper.getEntities(EntityType.ITEM, BASE, 5)
                    .stream().filter(e -> e.getItem().is(Items.DIAMOND)).toList();
            helper.assertTrue(dropped.size() == 1 && dropped.getFirst().getItem().getCount() == 8,
                    "Full inventory lost or split the reward amount");

            // The inventory is reset and refilled after switching to creative, so the second case
            // also has no free room.
            player.getInventory().clearContent();
            player.setGameMode(GameType.CREATIVE);
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            ItemStack creativeCapsules = CapsuleItem.create(new ItemStack(Items.EMERALD, 4));
            creativeCapsules.setCount(2);
            player.setItemInHand(InteractionHand.MAIN_HAND, creativeCapsules);
            helper.assertTrue(CapsuleItem.openCapsule(player, InteractionHand.MAIN_HAND),
                    "Creative player cannot open capsule");
            // Exactly one capsule left means opening in creative still took one of the two.
            helper.assertTrue(player.getInventory().countItem(JapaneseArcades.GACHAPON_CAPSULE.get()) == 1,
                    "Creative capsule can be repeatedly opened for free contents");
            // The 4 emeralds must show up as dropped entities, since the full creative inventory
            // cannot take them.
            helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 5).stream()
                    .filter(e -> e.getItem().is(Items.EMERALD)).mapToInt(e -> e.getItem().getCount()).sum() == 4,
                    "Creative inventory overflow destroyed a reward");
            helper.succeed();
        } finally {
            remove(player);
        }
    }
}
