/*
 * Drives a placed kiosk block through its server-side request handlers and checks the pass
 * economy: issuing cards, exchanging materials for credits, moving balances between two cards,
 * buying prizes with points, and returning inserted cards. Every test except the codec test places
 * the kiosk with setup, which opens the menu through open. The payload helpers read the pass id
 * and revision from whichever card sits in the menu at build time, so a payload built before a
 * change becomes stale afterwards. Tests call ArcadeKioskNetwork handlers directly and assert on
 * menu status, card data, inventory counts and item entities near the kiosk. Temporary
 * EntityJoinLevelEvent listeners cancel, swap or re-enter prize and card drops, and each is
 * unregistered in a finally block so later tests never see it.
 */
package local.japanesearcades;

import com.mojang.serialization.DynamicOps;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the mod namespace. With the prefix turned off, template names such as
 * "nostalgia_test" are used as written instead of being prefixed with the class name.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadeEconomyTransactionGameTests {
    /**
     * Kiosk position relative to the test structure. setup lays stone one block below it, and
     * several tests break the kiosk by destroying the block directly above this position.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Builds ids in the mod namespace; the tests use it for prize ids, machine ids, card designs
     * and a material id they expect to be rejected.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("japanesearcades", path);
    }

    /**
     * Places a real kiosk by running the kiosk item's own placement logic, then opens it. It has
     * to be called before any menu helper, and calling it again after the kiosk is broken places a
     * fresh one.
     */
    private static ArcadeKioskMenu setup(GameTestHelper helper, ServerPlayer player) {
        helper.setBlock(BASE.below(), Blocks.STONE);
        // Fixes the player's yaw so the placement context sees the same facing on every run.
        player.setYRot(180.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.ARCADE_KIOSK_ITEM.get()));
        BlockPos floor = helper.absolutePos(BASE.below());
        // Aims at the centre of the floor block's top face (centre plus 0.5 on y) with
        // Direction.UP, so the placement lands one block above the floor, which is BASE.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false);
        helper.assertTrue(((BlockItem) player.getMainHandItem().getItem())
                        .place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)).consumesAction(),
                "Kiosk placement failed");
        // Empties the inventory so later slot checks and item counts start from nothing, whatever
        // the placement left behind.
        player.getInventory().clearContent();
        return open(helper, player);
    }

    /**
     * Opens the kiosk by aiming and using the block as a player would, so the handlers see a menu
     * that was opened normally. The tests also use it to reopen a kiosk after closing it.
     */
    private static ArcadeKioskMenu open(GameTestHelper helper, ServerPlayer player) {
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        helper.useBlock(BASE, player);
        helper.assertTrue(player.containerMenu instanceof ArcadeKioskMenu, "Kiosk did not open");
        ArcadeKioskMenu menu = (ArcadeKioskMenu) player.containerMenu;
        // Start every test on the Passes tab.
        menu.clickMenuButton(player, 2);
        // Button ids seen in the slot test: 0 is the Machines tab, 1 the Prizes tab and 2 the
        // Passes tab.
        return menu;
    }

    /**
     * Builds a card through the normal creation path and then overwrites its data, keeping the id
     * that createPass assigned. It also sets a custom design and a custom name so save and
     * transfer checks can see whether either gets lost. The other two data fields are fixed values
     * shared by every card this helper makes.
     */
    private static ItemStack pass(long credits, long points) {
        ItemStack result = ArcadePassItem.createPass();
        ArcadePassItem.setData(result, new ArcadePassData(1, ArcadePassItem.data(result).id(),
                id("custom_festival_design"), credits, points, 7L));
        result.set(DataComponents.CUSTOM_NAME, Component.literal("Festival pass"));
        return result;
    }

    /**
     * Reads pass data from a player inventory slot, for cards that were moved out of the kiosk.
     */
    private static ArcadePassData data(ServerPlayer player, int slot) {
        return ArcadePassItem.data(player.getInventory().getItem(slot));
    }

    private static ArcadePassData targetData(ArcadeKioskMenu menu) {
        return ArcadePassItem.data(menu.getTargetPass());
    }

    private static ArcadePassData sourceData(ArcadeKioskMenu menu) {
        return ArcadePassItem.data(menu.getSourcePass());
    }

    /**
     * Slot.set writes the stack directly and skips the slot's click rules, so tests can put any
     * card, or an empty stack, into the To slot.
     */
    private static void target(ArcadeKioskMenu menu, ItemStack pass) {
        menu.getSlot(ArcadeKioskMenu.TARGET_PASS_SLOT).set(pass);
    }

    /**
     * Same as target, for the From slot.
     */
    private static void source(ArcadeKioskMenu menu, ItemStack pass) {
        menu.getSlot(ArcadeKioskMenu.SOURCE_PASS_SLOT).set(pass);
    }

    /**
     * Always names the To slot and copies the card's current id and revision into the payload. The
     * player and slot arguments do not affect the result.
     */
    private static ArcadeKioskNetwork.ExchangePayload exchange(ArcadeKioskMenu menu, ServerPlayer player, int slot, ResourceLocation material) {
        ArcadePassData pass = targetData(menu);
        return new ArcadeKioskNetwork.ExchangePayload(menu.containerId, ArcadeKioskMenu.TARGET_PASS_SLOT, pass.id(), pass.revision(), material);
    }

    /**
     * If source equals target, both sides describe the To card and the source slot is also the To
     * slot, which builds a self-transfer request. Otherwise the From card is the source. The int
     * arguments are only compared with each other, so calls such as (1, 0) mean From to To and (0,
     * 0) means To to itself.
     */
    private static ArcadeKioskNetwork.TransferPayload transfer(ArcadeKioskMenu menu, ServerPlayer player, int source, int target) {
        ArcadePassData from = source == target ? targetData(menu) : sourceData(menu);
        ArcadePassData to = targetData(menu);
        return new ArcadeKioskNetwork.TransferPayload(menu.containerId, source == target ? ArcadeKioskMenu.TARGET_PASS_SLOT : ArcadeKioskMenu.SOURCE_PASS_SLOT,
                from.id(), from.revision(), ArcadeKioskMenu.TARGET_PASS_SLOT, to.id(), to.revision());
    }

    /**
     * Builds a prize order against the To card's current id and revision.
     */
    private static ArcadeKioskNetwork.PrizePayload prize(ArcadeKioskMenu menu, ServerPlayer player, ResourceLocation prize) {
        ArcadePassData pass = targetData(menu);
        return new ArcadeKioskNetwork.PrizePayload(menu.containerId, prize, ArcadeKioskMenu.TARGET_PASS_SLOT, pass.id(), pass.revision());
    }

    /**
     * Fills every main inventory slot (indices 0 to 35) with full cobblestone stacks, so
     * deliveries cannot fit and have to drop as item entities. The armor slots and offhand are
     * left alone.
     */
    private static void full(ServerPlayer player) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
    }

    /**
     * Counts every item entity within 5 blocks of BASE, returned cards included. Zero therefore
     * means no prize, card or substitute item was dropped.
     */
    private static void expectDrops(GameTestHelper helper, int expected) {
        helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 5.0).size() == expected, "Unexpected ground delivery count");
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePassIssueIsBlankAndDetectsInventoryOffhandAndCursor(GameTestHelper helper) {
        // Survival player, so placing and issuing follow normal survival rules.
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassIssue", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        ArcadeKioskNetwork.IssuePassPayload request = new ArcadeKioskNetwork.IssuePassPayload(menu.containerId);
        // The first request goes into an empty kiosk, so the new card appears in the To slot.
        ArcadeKioskNetwork.handleIssuePass(player, request);
        // Copied so the same card, with the same id, can be put back in each location of the loop
        // below.
        ItemStack issued = menu.getTargetPass().copy();
        ArcadePassData first = targetData(menu);
        helper.assertTrue(first != null && first.credits() == 0 && first.prizePoints() == 0
                        && !first.id().equals(ArcadePassData.UNASSIGNED) && issued.getMaxStackSize() == 1,
                "Issued pass must be a unique nonstackable empty wallet");
        // Tries each place a held card can be: inventory slot 5, slot 40 (the offhand in the
        // vanilla inventory layout), the cursor, the From slot and the To slot. Every location is
        // cleared first, so only one copy exists per pass.
        for (int location = 0; location < 5; location++) {
            player.getInventory().clearContent();
            menu.setCarried(ItemStack.EMPTY);
            source(menu, ItemStack.EMPTY);
            target(menu, ItemStack.EMPTY);
            if (location == 0) player.getInventory().setItem(5, issued.copy());
            if (location == 1) player.getInventory().setItem(40, issued.copy());
            if (location == 2) menu.setCarried(issued.copy());
            if (location == 3) source(menu, issued.copy());
            if (location == 4) target(menu, issued.copy());
            // The status revision has to change even when the same refusal repeats; the assertion
            // checks that a new status was posted.
            int revision = menu.getStatusRevision();
            ArcadeKioskNetwork.handleIssuePass(player, request);
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_PASS_EXISTS && menu.getStatusRevision() != revision,
                    "A pass already held in inventory, offhand, cursor or kiosk allowed repeated issuance");
            // Slot 0 is the first free inventory slot, so any extra card the request created would
            // show up there.
            helper.assertTrue(player.getInventory().getItem(0).isEmpty(), "Repeated issuance generated another wallet");
        }
        menu.setCarried(ItemStack.EMPTY);
        target(menu, ItemStack.EMPTY);
        source(menu, ItemStack.EMPTY);
        player.getInventory().clearContent();
        // With every main slot full and both kiosk slots empty, issuing must still work by writing
        // straight into the To slot.
        full(player);
        ArcadeKioskNetwork.handleIssuePass(player, request);
        helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_PASS_ISSUED && targetData(menu) != null,
                "A full player inventory prevented direct issuance into the empty To slot");
        // Zero drops confirms the card was not spilled onto the ground instead.
        expectDrops(helper, 0);
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePassPersistsComponentsAndRoundTripsItsVersionedCodec(GameTestHelper helper) {
        ItemStack original = pass(987_654, 123_456);
        // Saves the stack with registry access and parses it back. ItemStack.matches compares the
        // item, count and all components, so the name, design, id and balances must all survive.
        ItemStack reloaded = ItemStack.parse(helper.getLevel().registryAccess(), original.save(helper.getLevel().registryAccess())).orElseThrow();
        helper.assertTrue(ItemStack.matches(original, reloaded), "Saving a pass lost its name, design, identity or balances");
        ArcadePassData value = ArcadePassItem.data(original);
        // A RegistryFriendlyByteBuf over an unpooled buffer runs the network codec; the buffer is
        // released in finally even when the assertion fails.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            ArcadePassData.STREAM_CODEC.encode(buffer, value);
            helper.assertTrue(ArcadePassData.STREAM_CODEC.decode(buffer).equals(value), "Network pass codec changed wallet data");
        } finally {
            buffer.release();
        }
        // An empty compound stands for saved data that has none of the optional fields; it must
        // decode to the blank pass.
        ArcadePassData defaults = ArcadePassData.CODEC.parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        helper.assertTrue(defaults.equals(ArcadePassData.empty()), "Missing future-compatible optional fields did not default to a blank pass");
        CompoundTag malformed = new CompoundTag();
        // A single negative credits field must make parsing fail rather than be clamped.
        malformed.putLong("credits", -1);
        helper.assertTrue(ArcadePassData.CODEC.parse(NbtOps.INSTANCE, malformed).error().isPresent(),
                "Negative pass balance was accepted from saved data");
        // A stack made straight from the registered item, as the creative menu would, must already
        // carry readable data with zero credits.
        ItemStack raw = new ItemStack(JapaneseArcades.ARCADE_PASS.get());
        helper.assertTrue(ArcadePassItem.data(raw) != null && ArcadePassItem.data(raw).credits() == 0,
                "A raw creative pass cannot start empty");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeMaterialExchangeUsesEveryConfiguredRateOnceAndNeverArmor(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassRates", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // The 55 prize points act as a marker: an exchange must only ever change credits.
        target(menu, pass(0, 55));
        long expected = 0;
        // Every configured rate is tested once, against one card, so expected builds a running
        // total; after rates worth 5 and 8, for example, the card must hold 13 credits.
        for (ArcadeEconomyConfig.Exchange rate : ArcadeEconomyConfig.exchangeRates()) {
            // Two units go into the offhand slot, so charging exactly one leaves a count of 1, and
            // charging both would show up as 0.
            player.getInventory().setItem(40, new ItemStack(rate.material(), 2));
            ArcadeKioskNetwork.ExchangePayload request = exchange(menu, player, 0, BuiltInRegistries.ITEM.getKey(rate.material()));
            ArcadeKioskNetwork.handleExchange(player, request);
            expected += rate.credits();
            helper.assertTrue(targetData(menu).credits() == expected && targetData(menu).prizePoints() == 55
                            && player.getInventory().getItem(40).getCount() == 1,
                    "Exchange charged more than one material or ignored the server rate");
            // This sends the same payload again, still carrying the revision read before the first
            // exchange, so it must neither charge material nor add credits.
            ArcadeKioskNetwork.handleExchange(player, request);
            helper.assertTrue(targetData(menu).credits() == expected && player.getInventory().getItem(40).getCount() == 1,
                    "Repeated exchange packet credited or charged twice");
        }
        player.getInventory().setItem(40, ItemStack.EMPTY);
        // Slot 36 is the first armor slot in the vanilla inventory layout. With iron only there
        // and the offhand cleared, the exchange has no usable material and must leave all 64 iron.
        player.getInventory().setItem(36, new ItemStack(Items.IRON_INGOT, 64));
        ArcadeKioskNetwork.handleExchange(player, exchange(menu, player, 0, BuiltInRegistries.ITEM.getKey(Items.IRON_INGOT)));
        helper.assertTrue(targetData(menu).credits() == expected && player.getInventory().getItem(36).getCount() == 64,
                "Exchange consumed an armor slot or generated credits without material");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePassTransferConservesBothBalancesAndPreservesBothCards(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassTransfer", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // Card A in To holds 11/17 and card B in From holds 31/47.
        target(menu, pass(11, 17));
        source(menu, pass(31, 47));
        ItemStack beforeA = menu.getTargetPass().copy();
        ItemStack beforeB = menu.getSourcePass().copy();
        ArcadeKioskNetwork.TransferPayload request = transfer(menu, player, 1, 0);
        ArcadeKioskNetwork.handleTransfer(player, request);
        // Expected after B to A: 11+31=42 credits and 17+47=64 points on A, and B emptied to 0/0
        // but still present.
        helper.assertTrue(targetData(menu).credits() == 42 && targetData(menu).prizePoints() == 64
                        && sourceData(menu).credits() == 0 && sourceData(menu).prizePoints() == 0,
                "B to A transfer lost or duplicated either balance");
        // Applying the expected balances to pre-transfer copies lets ItemStack.matches check every
        // other component, and also that B was kept rather than deleted.
        ArcadePassItem.setData(beforeA, ArcadePassItem.data(beforeA).withBalances(42, 64));
        ArcadePassItem.setData(beforeB, ArcadePassItem.data(beforeB).withBalances(0, 0));
        helper.assertTrue(ItemStack.matches(beforeA, menu.getTargetPass()) && ItemStack.matches(beforeB, menu.getSourcePass()),
                "Transfer changed a skin, name, identity or destroyed the emptied card");
        // Replaying the payload built before the transfer must change neither card.
        ArcadeKioskNetwork.handleTransfer(player, request);
        helper.assertTrue(ItemStack.matches(beforeA, menu.getTargetPass()) && ItemStack.matches(beforeB, menu.getSourcePass()),
                "Stale transfer replay changed either pass");
        // A self-transfer reads and writes the same card and must leave it exactly as it was.
        ArcadeKioskNetwork.handleTransfer(player, transfer(menu, player, 0, 0));
        helper.assertTrue(ItemStack.matches(beforeA, menu.getTargetPass()), "Transfer to the same slot destroyed its balance");
        // Puts a copy of A, with the same id, in From; a transfer between two copies of one
        // identity must be refused.
        source(menu, beforeA.copy());
        ArcadeKioskNetwork.handleTransfer(player, transfer(menu, player, 1, 0));
        helper.assertTrue(ItemStack.matches(beforeA, menu.getTargetPass()) && ItemStack.matches(beforeA, menu.getSourcePass()),
                "Two copies of one assigned pass identity were allowed to transfer");

        // The test expects 1,000,000,000 plus 1 to go over the balance limit in both fields.
        target(menu, pass(1_000_000_000, 1_000_000_000));
        source(menu, pass(1, 1));
        ArcadeKioskNetwork.handleTransfer(player, transfer(menu, player, 1, 0));
        // Beyond the limit status, the source must keep its full 1/1, so the refusal happens
        // before any debit.
        helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_BALANCE_LIMIT && sourceData(menu).credits() == 1 && sourceData(menu).prizePoints() == 1,
                "Overflowing transfer partially drained its source");

        // A raw registry stack in To and a card with the UNASSIGNED id in From. After the transfer
        // both must hold assigned, different ids, with the 7/12 balance moved to To.
        target(menu, new ItemStack(JapaneseArcades.ARCADE_PASS.get()));
        ItemStack rawSource = new ItemStack(JapaneseArcades.ARCADE_PASS.get());
        ArcadePassItem.setData(rawSource, new ArcadePassData(1, ArcadePassData.UNASSIGNED,
                id("custom_festival_design"), 7, 12, 0));
        source(menu, rawSource);
        ArcadeKioskNetwork.handleTransfer(player, transfer(menu, player, 1, 0));
        helper.assertTrue(targetData(menu).credits() == 7 && targetData(menu).prizePoints() == 12
                        && sourceData(menu).credits() == 0
                        && !targetData(menu).id().equals(ArcadePassData.UNASSIGNED)
                        && !sourceData(menu).id().equals(ArcadePassData.UNASSIGNED)
                        && !targetData(menu).id().equals(sourceData(menu).id()),
                "Valid unassigned cards failed to initialize independent identities during transfer");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePassRejectsStaleSlotsIdentitiesSessionsAndBalanceOverflow(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassStale", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // The card holds 4 credits and slot 1 holds 20 iron; none of the refused requests below
        // may change either number.
        target(menu, pass(4, 9));
        player.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 20));
        ArcadeKioskNetwork.ExchangePayload original = exchange(menu, player, 0, BuiltInRegistries.ITEM.getKey(Items.IRON_INGOT));
        // Moves this card's stack into inventory slot 2 and empties To, so the first replay finds
        // no card at the slot it names.
        player.getInventory().setItem(2, menu.getTargetPass());
        target(menu, ItemStack.EMPTY);
        ArcadeKioskNetwork.handleExchange(player, original);
        // A newly created card with the same balances, which the test treats as a different
        // identity, so the old payload must be refused again.
        target(menu, pass(4, 9));
        ArcadeKioskNetwork.handleExchange(player, original);
        helper.assertTrue(targetData(menu).credits() == 4 && data(player, 2).credits() == 4
                        && player.getInventory().getItem(1).getCount() == 20,
                "A stale slot or changed card identity spent materials");

        ArcadeKioskNetwork.ExchangePayload valid = exchange(menu, player, 0, original.materialId());
        // A second player is given the first player's menu object by direct assignment. The
        // handler must refuse it, and the visitor's own card and iron must stay as they are.
        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "PassVisitor", GameType.SURVIVAL);
        visitor.getInventory().setItem(0, pass(91, 13));
        visitor.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 3));
        AbstractContainerMenu visitorMenu = visitor.containerMenu;
        visitor.containerMenu = menu;
        try {
            ArcadeKioskNetwork.handleExchange(visitor, exchange(menu, visitor, 0, original.materialId()));
            helper.assertTrue(data(visitor, 0).credits() == 91 && visitor.getInventory().getItem(1).getCount() == 3
                            && targetData(menu).credits() == 4 && player.getInventory().getItem(1).getCount() == 20,
                    "A different player reused another viewer's kiosk session");
        } finally {
            // Restores the visitor's own menu so the shared kiosk menu is not left attached to two
            // players.
            visitor.containerMenu = visitorMenu;
        }

        // Each request below changes one field of an otherwise valid payload: a container id one
        // higher than the open menu's, offhand slot 40, player inventory slot 0 instead of a kiosk
        // slot, and a material id the test expects to be rejected. Then the same valid payload is
        // sent after the menu is closed.
        ArcadeKioskNetwork.handleExchange(player, new ArcadeKioskNetwork.ExchangePayload(menu.containerId + 1, 0,
                valid.passId(), valid.revision(), valid.materialId()));
        ArcadeKioskNetwork.handleExchange(player, new ArcadeKioskNetwork.ExchangePayload(menu.containerId, 40,
                valid.passId(), valid.revision(), valid.materialId()));
        ArcadeKioskNetwork.handleExchange(player, new ArcadeKioskNetwork.ExchangePayload(menu.containerId, 0,
                valid.passId(), valid.revision(), valid.materialId()));
        ArcadeKioskNetwork.handleExchange(player, new ArcadeKioskNetwork.ExchangePayload(menu.containerId, ArcadeKioskMenu.TARGET_PASS_SLOT,
                valid.passId(), valid.revision(), id("forged_material")));
        player.closeContainer();
        ArcadeKioskNetwork.handleExchange(player, valid);

        // Calls the menu's own exchange method on the closed menu, skipping the network handler,
        // to check that the menu also refuses on its own.
        menu.exchange(player, ArcadeKioskMenu.TARGET_PASS_SLOT, valid.passId(), valid.revision(), valid.materialId());
        menu = open(helper, player);
        // After closing, the returned card is read from inventory slot 0 and put back into the
        // reopened To slot.
        target(menu, player.getInventory().getItem(0));
        player.getInventory().setItem(0, ItemStack.EMPTY);
        valid = exchange(menu, player, 0, original.materialId());
        // Moves the player 20 blocks along x, out of reach of the kiosk; aimAt is called again
        // afterwards so later requests start from the kiosk again.
        player.setPos(player.getX() + 20.0, player.getY(), player.getZ());
        ArcadeKioskNetwork.handleExchange(player, valid);
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        // None of the invalid requests above may have added credits or used iron.
        helper.assertTrue(targetData(menu).credits() == 4 && player.getInventory().getItem(1).getCount() == 20,
                "An invalid or stale menu request was accepted");

        // 1,000,000,000 credits plus any iron rate is expected to go over the limit, so the
        // exchange must be refused before taking material.
        target(menu, pass(1_000_000_000, 9));
        ArcadeKioskNetwork.handleExchange(player, exchange(menu, player, 0, original.materialId()));
        helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_BALANCE_LIMIT && player.getInventory().getItem(1).getCount() == 20,
                "Balance overflow consumed material");

        target(menu, pass(0, 0));
        // Breaks the kiosk while the menu object is still held; an exchange through it must be
        // refused.
        helper.getLevel().destroyBlock(helper.absolutePos(BASE.above()), false);
        ArcadeKioskNetwork.handleExchange(player, exchange(menu, player, 0, original.materialId()));
        helper.assertTrue(targetData(menu).credits() == 0 && player.getInventory().getItem(1).getCount() == 20,
                "Destroyed kiosk changed a wallet");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeEveryConfiguredPrizeChargesOnlyItsPointPrice(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassPrizes", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // Fixes the catalog size at 117 and requires a set of named entries to be present, so
        // removing or renaming a prize fails here.
        helper.assertTrue(ArcadePrizeCatalog.entries().size() == 117
                        && ArcadePrizeCatalog.find(id("hatsune_miku_figure")).isPresent()
                        && ArcadePrizeCatalog.find(id("kasane_teto_figure")).isPresent()
                        && ArcadePrizeCatalog.find(id("wacca_poster")).isPresent()
                        && ArcadePrizeCatalog.find(id("hatsune_miku_cutout")).isPresent()
                        && ArcadePrizeCatalog.find(id("kasane_teto_cutout")).isPresent()
                        && ArcadePrizeCatalog.find(id("kagamine_rin_cutout")).isPresent()
                        && ArcadePrizeCatalog.find(id("kagamine_len_cutout")).isPresent()
                        && ArcadePrizeCatalog.find(id("sleeping_fox_plush")).isPresent()
                        && ArcadePrizeCatalog.find(id("mech_suit")).isPresent(),
                "The shop must retain its figures, four character cutouts, glow sticks, fox plush, mech reward, twenty posters and all 82 vanilla mob prizes");
        // Every mob in MobFigureBlock.MOBS must be sold only as a boxed figure; the loose figure
        // and the empty box must not be catalog entries.
        for (String mob : MobFigureBlock.MOBS) helper.assertTrue(
                ArcadePrizeCatalog.find(id("boxed_" + mob + "_figure")).isPresent()
                        && ArcadePrizeCatalog.find(id(mob + "_figure")).isEmpty()
                        && ArcadePrizeCatalog.find(id(mob + "_figure_box")).isEmpty(),
                "Mob prizes must arrive boxed, with loose figures and empty boxes obtained by opening them");
        // Seven glow-stick colors, each checked for its own catalog entry.
        for (String color : List.of("blue", "red", "yellow", "green", "pink", "purple", "orange"))
            helper.assertTrue(ArcadePrizeCatalog.find(id(color + "_glow_stick")).isPresent(),
                    "Missing glow-stick reward in the real redemption test: " + color);
        // Browses the whole catalog with an empty search, sorted by price, with a Long.MAX_VALUE
        // budget, so no offer is hidden by affordability.
        List<ArcadePrizeCatalog.Offer> browsed = ArcadePrizeCatalog.browse(ArcadePrizeCatalog.snapshot(), ArcadePrizeCatalog.Category.ALL,
                "", ArcadePrizeCatalog.Sort.PRICE_DESCENDING, Long.MAX_VALUE, false);
        for (ArcadePrizeCatalog.Offer offer : browsed) {
            ArcadePrizeCatalog.Entry entry = offer.entry();
            // Clearing first means count() can only see this single order's prize, and it leaves
            // room in the inventory for the prize.
            player.getInventory().clearContent();
            int price = ArcadeEconomyConfig.prizePrice(entry.id());
            // One point short: the order must fail with STATUS_MISSING_POINTS and keep price - 1
            // points.
            target(menu, pass(1234, price - 1));
            ArcadeKioskNetwork.handlePrize(player, prize(menu, player, entry.id()));
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_MISSING_POINTS && targetData(menu).prizePoints() == price - 1, "Unaffordable prize charged points");
            // Exactly the price: the order must leave 0 points, keep the 1234 credits untouched
            // and deliver one item.
            target(menu, pass(1234, price));
            ArcadeKioskNetwork.PrizePayload request = prize(menu, player, entry.id());
            ArcadeKioskNetwork.handlePrize(player, request);
            helper.assertTrue(targetData(menu).credits() == 1234 && targetData(menu).prizePoints() == 0
                            && ArcadeOrderCatalog.count(player, entry.item().get()) == 1,
                    "Prize order used credits, mispriced points or lost its prize");
            // Replaying the same payload, which carries the pre-purchase revision, must not
            // deliver a second item.
            ArcadeKioskNetwork.handlePrize(player, request);
            helper.assertTrue(ArcadeOrderCatalog.count(player, entry.item().get()) == 1, "Prize packet replay dispensed twice");
        }
        target(menu, pass(1000, 1000));
        // Orders a machine id (the one the config test uses as a machine override) as if it were a
        // prize; the 1000 points must stay.
        ArcadeKioskNetwork.handlePrize(player, prize(menu, player, id("initial_d")));
        helper.assertTrue(targetData(menu).prizePoints() == 1000, "A machine forged as a prize charged points");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeRemovedPrizesCannotBeOrderedWithAnOldClientRequest(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "OldPrizes", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        target(menu, pass(1500, 1_000_000));
        ItemStack before = menu.getTargetPass().copy();
        // Prize ids that are not in the catalog any more; a request naming one must still be
        // rejected cleanly.
        for (String removed : List.of("arcade_poster", "arcade_cat_plush", "rhythm_star_trophy", "mini_arcade_cabinet")) {
            ResourceLocation removedId = id(removed);
            ArcadeKioskNetwork.handlePrize(player, prize(menu, player, removedId));
            // The status must be STATUS_UNAVAILABLE and the card must match its copy from before
            // the requests.
            helper.assertTrue(menu.getStatus() == ArcadeKioskMenu.STATUS_UNAVAILABLE && ItemStack.matches(before, menu.getTargetPass()),
                    "Removed prize request changed its pass: " + removed);
            // prizePrice returns -1 for an id without a price; the id must also be missing from
            // the item and block registries.
            helper.assertTrue(ArcadePrizeCatalog.find(removedId).isEmpty()
                            && ArcadeEconomyConfig.prizePrice(removedId) == -1
                            && !BuiltInRegistries.ITEM.containsKey(removedId)
                            && !BuiltInRegistries.BLOCK.containsKey(removedId),
                    "Removed prize remains registered or purchasable: " + removed);
        }
        helper.assertTrue(player.getInventory().isEmpty(), "Removed prize request delivered an item");
        expectDrops(helper, 0);
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePrizeOverflowVetoMutationAndReentryNeverDuplicateOrCharge(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassOverflow", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // Uses the first catalog entry and its configured price in each of the three modes.
        ArcadePrizeCatalog.Entry entry = ArcadePrizeCatalog.entries().getFirst();
        int price = ArcadeEconomyConfig.prizePrice(entry.id());
        for (int mode = 0; mode < 3; mode++) {
            // Twice the price in points (price * 2L is done in long arithmetic), so one successful
            // charge leaves exactly price.
            target(menu, pass(99, price * 2L));
            // A full inventory makes the prize drop as an item entity, which fires
            // EntityJoinLevelEvent and gives the listener a hook.
            full(player);
            ItemStack before = menu.getTargetPass().copy();
            ArcadeKioskNetwork.PrizePayload request = prize(menu, player, entry.id());
            // A copy of mode that the lambda can capture, since the loop variable is not
            // effectively final.
            int action = mode;
            java.util.function.Consumer<EntityJoinLevelEvent> callback = event -> {
                // Only reacts to the test's level, to an entity of the prize item, and within 2
                // blocks of the player (squared distance below 4).
                if (event.getLevel() != helper.getLevel()) return;
                if (event.getEntity() instanceof ItemEntity item && item.getItem().is(entry.item().get())
                        && item.distanceToSqr(player) < 4.0) {
                    // Mode 0 cancels the drop, mode 1 swaps the stack for dirt, and mode 2 calls
                    // the handler again with the same request while the first call is still
                    // delivering.
                    if (action == 0) event.setCanceled(true);
                    if (action == 1) item.setItem(new ItemStack(Items.DIRT));
                    if (action == 2) ArcadeKioskNetwork.handlePrize(player, request);
                }
            };
            NeoForge.EVENT_BUS.addListener(callback);
            try {
                ArcadeKioskNetwork.handlePrize(player, request);
            } finally {
                NeoForge.EVENT_BUS.unregister(callback);
            }
            // For cancel and swap the wallet must be unchanged and no entity may remain, not even
            // the dirt. Because expectDrops counts every item nearby, a leftover from mode 0 would
            // also fail mode 1.
            if (mode < 2) {
                helper.assertTrue(ItemStack.matches(before, menu.getTargetPass()),
                        "Canceled or substituted prize delivery charged the wallet");
                expectDrops(helper, 0);
            } else {
                // For re-entry, the nested call must not charge: 2 × price − price leaves price,
                // and exactly one prize entity exists.
                helper.assertTrue(targetData(menu).prizePoints() == price && targetData(menu).credits() == 99,
                        "Reentrant callback charged more than once");
                helper.assertItemEntityCountIs(entry.item().get(), BASE, 5.0, 1);
                expectDrops(helper, 1);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 80)
    public static void arcadeCreativePrizeDeliverySurvivesUntilAnInventorySlotOpens(GameTestHelper helper) {
        // A creative player with a full inventory, so the prize drops and the pickup step can be
        // tested.
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassPickup", GameType.CREATIVE);
        ArcadeKioskMenu menu = setup(helper, player);
        ArcadePrizeCatalog.Entry entry = ArcadePrizeCatalog.entries().getFirst();
        target(menu, pass(0, ArcadeEconomyConfig.prizePrice(entry.id())));
        full(player);
        ArcadeKioskNetwork.handlePrize(player, prize(menu, player, entry.id()));
        // The single item entity is the delivered prize, because the inventory was full.
        ItemEntity output = helper.getEntities(EntityType.ITEM, BASE, 5.0).getFirst();
        // Waits 15 ticks before touching the entity.
        helper.runAfterDelay(15, () -> {
            // With the inventory still full the touch must leave the entity, keep its count at 1,
            // and keep the points at 0, since the order stays paid.
            output.playerTouch(player);
            helper.assertTrue(!output.isRemoved() && targetData(menu).prizePoints() == 0
                            && output.getItem().getCount() == 1,
                    "Full creative inventory deleted a paid prize or restored its points");
            // Freeing one slot lets the next touch pick the prize up, which removes the entity and
            // gives a count of exactly 1.
            player.getInventory().setItem(5, ItemStack.EMPTY);
            output.playerTouch(player);
            helper.assertTrue(output.isRemoved() && ArcadeOrderCatalog.count(player, entry.item().get()) == 1,
                    "Paid prize failed to collect exactly once");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeReopeningTheKioskDuringDeliveryCannotBypassTheTransactionGuard(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassReentry", GameType.SURVIVAL);
        ArcadeKioskMenu original = setup(helper, player);
        ArcadePrizeCatalog.Entry entry = ArcadePrizeCatalog.entries().getFirst();
        int price = ArcadeEconomyConfig.prizePrice(entry.id());
        target(original, pass(0, price * 2L));
        full(player);
        ItemStack before = original.getTargetPass().copy();
        // During the prize drop the listener closes the kiosk, opens a new menu, and sends a
        // second order for the old card's id and revision to it.
        java.util.function.Consumer<EntityJoinLevelEvent> callback = event -> {
            if (event.getLevel() != helper.getLevel()) return;
            if (event.getEntity() instanceof ItemEntity item && item.getItem().is(entry.item().get())
                    && item.distanceToSqr(player) < 4.0) {
                player.closeContainer();
                ArcadeKioskMenu replacement = open(helper, player);
                ArcadePassData old = ArcadePassItem.data(before);
                ArcadeKioskNetwork.handlePrize(player, new ArcadeKioskNetwork.PrizePayload(replacement.containerId,
                        entry.id(), ArcadeKioskMenu.TARGET_PASS_SLOT, old.id(), old.revision()));
            }
        };
        NeoForge.EVENT_BUS.addListener(callback);
        try {
            ArcadeKioskNetwork.handlePrize(player, prize(original, player, entry.id()));
        } finally {
            NeoForge.EVENT_BUS.unregister(callback);
        }
        // Closing the original menu inside the callback must have emptied its To slot.
        helper.assertTrue(original.getTargetPass().isEmpty(), "Closed menu retained the old card");
        // With a full inventory the returned card drops as an entity; it must match the pre-order
        // copy, so no points were taken.
        ItemEntity returned = helper.getEntities(EntityType.ITEM, BASE, 5.0).stream()
                .filter(item -> ArcadePassItem.isPass(item.getItem())).findFirst().orElseThrow();
        helper.assertTrue(ItemStack.matches(before, returned.getItem()),
                "A callback reopened the kiosk and changed a pass during an unfinished delivery");
        // The returned card is the only entity, so no prize entity remained from either order.
        expectDrops(helper, 1);
        // The menu opened inside the callback stays open and is used for the follow-up order.
        ArcadeKioskMenu replacement = (ArcadeKioskMenu) player.containerMenu;
        target(replacement, returned.getItem().copy());
        returned.discard();
        // Putting the returned card back and ordering again must succeed: 2 × price − price leaves
        // price and one prize entity appears. This shows that the guard was released when the
        // earlier call ended.
        ArcadeKioskNetwork.handlePrize(player, prize(replacement, player, entry.id()));
        helper.assertTrue(targetData(replacement).prizePoints() == price,
                "The completed transaction guard failed to release the next legitimate order");
        helper.assertItemEntityCountIs(entry.item().get(), BASE, 5.0, 1);
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeLiveConfigRebalancesExchangePrizesAndMachineRankProfiles(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassConfig", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // Looks up live config values by their path in the spec; each old value is saved so the
        // finally block can restore it.
        var iron = (ModConfigSpec.IntValue) ArcadeEconomyConfig.SPEC.getValues().get("exchange.iron");
        var miku = (ModConfigSpec.IntValue) ArcadeEconomyConfig.SPEC.getValues().get("prizes.hatsune_miku_figure");
        var blueGlowStick = (ModConfigSpec.IntValue) ArcadeEconomyConfig.SPEC.getValues().get("prizes.blue_glow_stick");
        var defaultCost = (ModConfigSpec.IntValue) ArcadeEconomyConfig.SPEC.getValues().get("play.defaultCreditCost");
        var ranks = (ModConfigSpec.ConfigValue<List<? extends String>>) ArcadeEconomyConfig.SPEC.getValues().get("play.rankProfiles");
        var machines = (ModConfigSpec.ConfigValue<List<? extends String>>) ArcadeEconomyConfig.SPEC.getValues().get("play.machineOverrides");
        int oldIron = iron.get(), oldMiku = miku.get(), oldGlowStick = blueGlowStick.get(), oldCost = defaultCost.get();
        // List.copyOf takes a snapshot, so the restore does not depend on whatever list the config
        // object holds afterwards.
        List<? extends String> oldRanks = List.copyOf(ranks.get()), oldMachines = List.copyOf(machines.get());
        try {
            iron.set(37);
            miku.set(73);
            blueGlowStick.set(17);
            defaultCost.set(19);
            // Two profiles with one rank each, and one machine override that points to the second
            // profile with its own cost.
            ranks.set(List.of("standard|Config C|1|29", "test_config|Config S|1|83"));
            machines.set(List.of("japanesearcades:initial_d|23|test_config"));

            // Start from 0 credits and 500 points.
            target(menu, pass(0, 500));
            player.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 3));
            // One of three iron gives the configured 37 credits and leaves 2 iron.
            ArcadeKioskNetwork.handleExchange(player, exchange(menu, player, 0, BuiltInRegistries.ITEM.getKey(Items.IRON_INGOT)));
            helper.assertTrue(targetData(menu).credits() == 37 && player.getInventory().getItem(1).getCount() == 2,
                    "A changed server exchange rate was ignored by a real kiosk transaction");
            ArcadeKioskNetwork.handlePrize(player, prize(menu, player, id("hatsune_miku_figure")));
            ArcadePrizeCatalog.Entry prize = ArcadePrizeCatalog.find(id("hatsune_miku_figure")).orElseThrow();
            // 500 − 73 = 427 points, with credits still 37.
            helper.assertTrue(targetData(menu).prizePoints() == 427 && targetData(menu).credits() == 37
                            && ArcadeOrderCatalog.count(player, prize.item().get()) == 1,
                    "A changed server prize price was not charged exactly");
            ArcadePrizeCatalog.Entry glowStick = ArcadePrizeCatalog.find(id("blue_glow_stick")).orElseThrow();
            // Two orders at the configured 17 points each: 427 − 34 = 393, and both sticks must
            // stack into one inventory stack of 2.
            for (int order = 0; order < 2; ++order) {
                ArcadeKioskNetwork.handlePrize(player, prize(menu, player, glowStick.id()));
            }
            helper.assertTrue(targetData(menu).prizePoints() == 393 && targetData(menu).credits() == 37
                            && ArcadeOrderCatalog.count(player, glowStick.item().get()) == 2
                            && player.getInventory().items.stream().anyMatch(stack ->
                            stack.is(glowStick.item().get()) && stack.getCount() == 2),
                    "Repeated glow-stick purchases ignored the color's configured price or lost a stackable reward");

            // A machine without an override should get the default cost of 19 and the standard
            // profile; the overridden machine should get 23 and its own profile.
            ArcadeEconomyConfig.PlayProfile standard = ArcadeEconomyConfig.profile(id("nostalgia_op3"));
            ArcadeEconomyConfig.PlayProfile override = ArcadeEconomyConfig.profile(id("initial_d"));
            // Each profile has a single rank, so the fixed seed 17 must roll that rank's points:
            // 29 for standard and 83 for the override.
            helper.assertTrue(standard.credits() == 19 && standard.name().equals("standard")
                            && ArcadeEconomyConfig.roll(standard, RandomSource.create(17L)).points() == 29,
                    "Configured default cost or standard rank points were ignored");
            helper.assertTrue(override.credits() == 23 && override.name().equals("test_config")
                            && ArcadeEconomyConfig.roll(override, RandomSource.create(17L)).points() == 83,
                    "A machine-specific cost/profile override did not select its configured single-rank reward");
        } finally {
            // Restores every changed value even when an assertion fails, because the config is
            // shared by the whole server.
            iron.set(oldIron);
            miku.set(oldMiku);
            blueGlowStick.set(oldGlowStick);
            defaultCost.set(oldCost);
            ranks.set(oldRanks);
            machines.set(oldMachines);
        }
        // After the restore, the effective rates, prices, cost and lists must equal the saved
        // values.
        helper.assertTrue(ArcadeEconomyConfig.exchangeRates().stream()
                        .filter(rate -> rate.material() == Items.IRON_INGOT).findFirst().orElseThrow().credits() == oldIron
                        && ArcadeEconomyConfig.prizePrice(id("hatsune_miku_figure")) == oldMiku
                        && ArcadeEconomyConfig.prizePrice(id("blue_glow_stick")) == oldGlowStick
                        && defaultCost.get() == oldCost && ranks.get().equals(oldRanks)
                        && machines.get().equals(oldMachines),
                "Config test failed to restore the server's original economy");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePhysicalPassSlotsRestrictItemsRespectTabsAndInvalidateReinsertedCards(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassSlots", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        // 38 slots: 36 player slots followed by the two kiosk slots, each holding at most one
        // card.
        helper.assertTrue(menu.slots.size() == 38 && menu.getSlot(ArcadeKioskMenu.SOURCE_PASS_SLOT).getMaxStackSize() == 1 && menu.getSlot(ArcadeKioskMenu.TARGET_PASS_SLOT).getMaxStackSize() == 1,
                "Kiosk must expose two single-card slots after the 36 player slots");

        // A cursor holding dirt clicked on To must leave the slot empty and the dirt on the
        // cursor.
        menu.setCarried(new ItemStack(Items.DIRT));
        menu.clicked(ArcadeKioskMenu.TARGET_PASS_SLOT, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getTargetPass().isEmpty() && menu.getCarried().is(Items.DIRT),
                "A non-pass item entered the To slot");
        // A stack of two passes must fail the slot's own placement check.
        helper.assertFalse(menu.getSlot(ArcadeKioskMenu.TARGET_PASS_SLOT).mayPlace(new ItemStack(JapaneseArcades.ARCADE_PASS.get(), 2)),
                "An invalid stacked pass entered a single-card slot");
        // A raw pass from the cursor must be taken in by a normal click and get an assigned id
        // when inserted.
        menu.setCarried(new ItemStack(JapaneseArcades.ARCADE_PASS.get()));
        menu.clicked(ArcadeKioskMenu.TARGET_PASS_SLOT, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty() && targetData(menu) != null
                        && !targetData(menu).id().equals(ArcadePassData.UNASSIGNED),
                "A real slot click failed to insert and initialize the pass");
        player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 2));
        // Built before the card is picked up and put back; those two clicks must make this payload
        // stale.
        ArcadeKioskNetwork.ExchangePayload oldRequest = exchange(menu, player, 0, BuiltInRegistries.ITEM.getKey(Items.IRON_INGOT));
        menu.clicked(ArcadeKioskMenu.TARGET_PASS_SLOT, 0, ClickType.PICKUP, player);
        menu.clicked(ArcadeKioskMenu.TARGET_PASS_SLOT, 0, ClickType.PICKUP, player);
        ArcadeKioskNetwork.handleExchange(player, oldRequest);
        helper.assertTrue(targetData(menu).credits() == 0 && player.getInventory().getItem(0).getCount() == 2,
                "Removing and reinserting a pass allowed an old confirmation to spend");

        // Shift-clicking the To slot moves the card into player inventory, after which the
        // inventory is cleared.
        menu.quickMoveStack(player, ArcadeKioskMenu.TARGET_PASS_SLOT);
        helper.assertTrue(menu.getTargetPass().isEmpty(), "Shift click did not remove a pass into player inventory");
        player.getInventory().clearContent();
        player.getInventory().setItem(0, pass(10, 20));
        menu.clickMenuButton(player, 0);
        // Menu slot 27 is the slot these tests use for player inventory slot 0. On the Machines
        // tab a shift-click must not move the card into either kiosk slot.
        menu.quickMoveStack(player, 27);
        helper.assertTrue(menu.getSourcePass().isEmpty() && menu.getTargetPass().isEmpty(),
                "Machines tab silently inserted a pass into a hidden slot");
        player.getInventory().clearContent();
        player.getInventory().setItem(0, pass(10, 20));
        // On the Prizes tab a shift-click fills To and leaves From empty.
        menu.clickMenuButton(player, 1);
        menu.quickMoveStack(player, 27);
        helper.assertTrue(targetData(menu).credits() == 10 && menu.getSourcePass().isEmpty(),
                "Prizes tab failed to shift a pass into To");
        player.getInventory().setItem(0, pass(30, 40));
        // On the Passes tab with To already full, a second card goes into From.
        menu.clickMenuButton(player, 2);
        menu.quickMoveStack(player, 27);
        helper.assertTrue(sourceData(menu).credits() == 30,
                "With To occupied, Passes tab failed to shift the second card into From");
        // Switching back to Prizes hides From; clicking it with an empty cursor must pick nothing
        // up.
        menu.clickMenuButton(player, 1);
        menu.clicked(ArcadeKioskMenu.SOURCE_PASS_SLOT, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty() && sourceData(menu).credits() == 30,
                "A hidden slot accepted a forged click");
        // Closing must return both cards, the hidden From one included, giving 2 passes in the
        // inventory.
        player.closeContainer();
        helper.assertTrue(menu.getSourcePass().isEmpty() && menu.getTargetPass().isEmpty()
                        && ArcadeOrderCatalog.count(player, JapaneseArcades.ARCADE_PASS.get()) == 2,
                "Closing with a hidden From card did not return both cards");
        // A second removed call on the same menu must not hand the cards out again.
        menu.removed(player);
        helper.assertTrue(ArcadeOrderCatalog.count(player, JapaneseArcades.ARCADE_PASS.get()) == 2,
                "Closing twice duplicated temporary cards");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 80)
    public static void arcadePhysicalCardsReturnOnKioskBreakLogoutAndDeath(GameTestHelper helper) {
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "PassReturn", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, owner);
        // a and b are kept as references for matching against returned cards; the kiosk gets
        // copies.
        ItemStack a = pass(100, 200), b = pass(300, 400);
        target(menu, a.copy());
        source(menu, b.copy());
        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "PassOther", GameType.SURVIVAL);
        // A second player opening the same kiosk must see empty slots, so the cards belong to each
        // viewer's own menu.
        ArcadeKioskMenu other = open(helper, visitor);
        helper.assertTrue(other.getTargetPass().isEmpty() && other.getSourcePass().isEmpty(),
                "Two visitors shared physical kiosk storage");
        visitor.closeContainer();
        // Breaks the kiosk while the owner's menu still holds both cards.
        helper.getLevel().destroyBlock(helper.absolutePos(BASE.above()), false);
        // Waits 2 ticks, then expects the owner to be back on the inventory menu with both cards
        // in the inventory.
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(owner.containerMenu == owner.inventoryMenu && menu.getTargetPass().isEmpty()
                            && menu.getSourcePass().isEmpty(),
                    "A broken kiosk failed to close and release inserted cards");
            helper.assertTrue(owner.getInventory().items.stream().anyMatch(stack -> ItemStack.matches(stack, a))
                            && owner.getInventory().items.stream().anyMatch(stack -> ItemStack.matches(stack, b)),
                    "Kiosk break lost either card or its balances");

            // setup places a new kiosk, since the old one was destroyed, and empties the
            // inventory, so the count of 2 below only counts returned cards.
            ArcadeKioskMenu logout = setup(helper, owner);
            target(logout, a.copy());
            source(logout, b.copy());
            // Removing the player from the player list is the logout path; both cards must be in
            // the inventory at that point.
            helper.getLevel().getServer().getPlayerList().remove(owner);
            helper.assertTrue(logout.getTargetPass().isEmpty() && logout.getSourcePass().isEmpty()
                            && ArcadeOrderCatalog.count(owner, JapaneseArcades.ARCADE_PASS.get()) == 2,
                    "Logout did not return both cards before player save");

            ServerPlayer dead = GachaponTransactionGameTests.createPlayer(helper, "PassDeath", GameType.SURVIVAL);
            ArcadeKioskMenu death = open(helper, dead);
            target(death, a.copy());
            source(death, b.copy());
            // With health set to 0 and the menu closed, both cards must leave the menu; the test
            // expects them as two pass entities near the kiosk.
            dead.setHealth(0.0F);
            dead.closeContainer();
            helper.assertTrue(death.getTargetPass().isEmpty() && death.getSourcePass().isEmpty(),
                    "Dead player retained a detached menu inventory");
            helper.assertItemEntityCountIs(JapaneseArcades.ARCADE_PASS.get(), BASE, 5.0, 2);
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 100)
    public static void arcadeClosedCreativeCardsSurviveFullInventoryAndVetoedReturn(GameTestHelper helper) {
        // A creative player with a full inventory and three cards: To, From and the cursor.
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassReturnFull", GameType.CREATIVE);
        ArcadeKioskMenu menu = setup(helper, player);
        ItemStack a = pass(101, 202), b = pass(303, 404), cursor = pass(505, 606);
        target(menu, a.copy());
        source(menu, b.copy());
        menu.setCarried(cursor.copy());
        full(player);
        // Cancels every pass entity spawned near the player, so no card return can land in the
        // world.
        java.util.function.Consumer<EntityJoinLevelEvent> veto = event -> {
            if (event.getLevel() == helper.getLevel() && event.getEntity() instanceof ItemEntity item
                    && ArcadePassItem.isPass(item.getItem()) && item.distanceToSqr(player) < 4.0) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            // Closes, calls removed again, and tries recovery while the veto is active; the menu
            // must still be emptied at once.
            player.closeContainer();
            menu.removed(player);
            ArcadeKioskMenu.recoverReturns(player);
            helper.assertTrue(menu.getTargetPass().isEmpty() && menu.getSourcePass().isEmpty()
                            && menu.getCarried().isEmpty(),
                    "Close failed to detach cards before callbacks");
            // Nothing may be dropped while vetoed, and the recovery record in the player's
            // persistent data must still be there.
            expectDrops(helper, 0);
            helper.assertTrue(!player.getPersistentData().getCompound("PlayerPersisted").isEmpty(),
                    "A canceled return lost its persistent owner recovery record");
        } finally {
            NeoForge.EVENT_BUS.unregister(veto);
        }
        // With the veto gone, recovery drops all three cards and must clear the queue key so it
        // cannot run twice.
        ArcadeKioskMenu.recoverReturns(player);
        helper.assertItemEntityCountIs(JapaneseArcades.ARCADE_PASS.get(), BASE, 5.0, 3);
        helper.assertTrue(!player.getPersistentData().getCompound("PlayerPersisted")
                        .contains("japanesearcades:kiosk_pass_returns"),
                "Completed returns retained a replayable recovery queue");
        // Waits 15 ticks, then touches each drop.
        helper.runAfterDelay(15, () -> {
            List<ItemEntity> dropped = helper.getEntities(EntityType.ITEM, BASE, 5.0);
            // With the inventory still full, every entity must survive the touch.
            for (ItemEntity item : dropped) item.playerTouch(player);
            helper.assertTrue(dropped.size() == 3 && dropped.stream().noneMatch(Entity::isRemoved),
                    "Full creative inventory deleted a returned card");
            // Frees three slots so all three cards can be picked up, and each must match a, b or
            // the cursor card exactly.
            player.getInventory().setItem(0, ItemStack.EMPTY);
            player.getInventory().setItem(1, ItemStack.EMPTY);
            player.getInventory().setItem(2, ItemStack.EMPTY);
            for (ItemEntity item : dropped) item.playerTouch(player);
            helper.assertTrue(ArcadeOrderCatalog.count(player, JapaneseArcades.ARCADE_PASS.get()) == 3
                            && player.getInventory().items.stream().anyMatch(stack -> ItemStack.matches(stack, a))
                            && player.getInventory().items.stream().anyMatch(stack -> ItemStack.matches(stack, b))
                            && player.getInventory().items.stream().anyMatch(stack -> ItemStack.matches(stack, cursor)),
                    "Returned cards lost names, balances, identity or quantity");
            // A final recovery call must do nothing, since its queue is empty.
            ArcadeKioskMenu.recoverReturns(player);
            expectDrops(helper, 0);
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeChangingAnInsertedPassDuringPrizeDeliveryCancelsItsDebit(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "PassSwap", GameType.SURVIVAL);
        ArcadeKioskMenu menu = setup(helper, player);
        ArcadePrizeCatalog.Entry prize = ArcadePrizeCatalog.entries().getFirst();
        // Two cards with different balances, so any mix-up shows in ItemStack.matches.
        ItemStack original = pass(77, 10_000);
        ItemStack replacement = pass(88, 20_000);
        target(menu, original.copy());
        full(player);
        // During the prize drop the listener moves the inserted card stack into inventory slot 0
        // and puts a new card in To; the listener has no level check.
        java.util.function.Consumer<EntityJoinLevelEvent> swap = event -> {
            if (event.getEntity() instanceof ItemEntity item && item.getItem().is(prize.item().get())
                    && item.distanceToSqr(player) < 4.0) {
                player.getInventory().setItem(0, menu.getTargetPass());
                target(menu, replacement.copy());
            }
        };
        NeoForge.EVENT_BUS.addListener(swap);
        try {
            ArcadeKioskNetwork.handlePrize(player, prize(menu, player, prize.id()));
        } finally {
            NeoForge.EVENT_BUS.unregister(swap);
        }
        // Neither card may have been debited or overwritten, and no prize entity may be left
        // nearby.
        helper.assertTrue(ItemStack.matches(menu.getTargetPass(), replacement)
                        && ItemStack.matches(player.getInventory().getItem(0), original),
                "An inserted-card change debited or overwrote one of the cards");
        expectDrops(helper, 0);
        helper.succeed();
    }
}
