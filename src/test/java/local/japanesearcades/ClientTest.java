/*
 * Drives the mod's client screens, block and entity renderers and mech key input inside a
 * game-test world, with no real client connection. Each test places a block as a server player and
 * uses it so the server opens a menu. openOnClient then mirrors that menu onto a local player and
 * installs a synchronizer that copies every server-side menu change straight into the client menu.
 * Button presses and typed text go through the screens' own widgets, and results are checked on
 * the server-side block entity or menu. closeClient clears the shared static client state after
 * each test so that client() builds a fresh local player for the next one.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.List;
import local.japanesearcades.client.ArcadeKioskScreen;
import local.japanesearcades.client.ClawMachineAccessScreen;
import local.japanesearcades.client.ClawMachineOperatorScreen;
import local.japanesearcades.client.ClawMachinePlayScreen;
import local.japanesearcades.client.FigureShelfScreen;
import local.japanesearcades.client.GachaponAccessScreen;
import local.japanesearcades.client.GachaponScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client side: screens built from the registered factories send their actions, renderers draw, the mech key is sent. */
class ClientTest {
    /**
     * Relative to the test structure: place converts it with absolutePos, and the helper's
     * useBlock and getBlockEntity take it as it stands.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Minecraft and the key mappings are static singletons, and client() reuses the current local
     * player whenever its UUID matches. Without this reset, a later test could inherit a stale
     * screen, level or player, or a key still held down by the mech test.
     */
    @AfterEach
    void closeClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        minecraft.gameMode = null;
        // Detaches the server player that client() set as the target of client packets, so nothing
        // sent afterwards reaches a finished test's player.
        PacketDistributor.setClientPlayer(null);
        KeyMapping.releaseAll();
    }

    @Test
    void kioskScreenOrdersAMachineAndRedeemsAPrize() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskClient", GameType.SURVIVAL);
        assertTrue(place(helper, player, JapaneseArcades.ARCADE_KIOSK_ITEM.get().getDefaultInstance()));
        // The first entry of the first category is ordered, so the ORDER button is assumed to act
        // on that entry while the screen is in its opening state.
        ArcadeOrderCatalog.Entry entry = ArcadeOrderCatalog.entries(ArcadeOrderCatalog.categories().getFirst().id()).getFirst();
        // The inventory is emptied and then given exactly the entry's costs, so the order is
        // affordable and the output count checked below is not mixed with leftover items.
        player.getInventory().clearContent();
        for (ArcadeOrderCatalog.Cost cost : entry.costs()) player.getInventory().add(new ItemStack(cost.item(), cost.count()));
        helper.useBlock(BASE, player);
        ArcadeKioskScreen screen = assertInstanceOf(ArcadeKioskScreen.class, openOnClient(player));

        press(screen, Component.translatable("kiosk.gui.order"));
        assertEquals(ArcadeKioskMenu.STATUS_ORDERED, ((ArcadeKioskMenu) player.containerMenu).getStatus());
        assertEquals(entry.output().getCount(), ArcadeOrderCatalog.count(player, entry.output().getItem()));

        for (int tick = 0; tick < 8; tick++) screen.tick();
        ItemStack pass = ArcadePassItem.createPass();
        // withBalances takes credits first and prize points second (see the transfer test, where
        // 50 and 7 come back as credits and prizePoints), so this pass has 0 credits and 1,000,000
        // prize points.
        ArcadePassItem.setData(pass, ArcadePassItem.data(pass).withBalances(0, 1_000_000));
        // The pass is set in the server menu's slot. The next line's server tick makes the menu
        // broadcast the change, and the synchronizer from openOnClient copies it into the client
        // menu.
        player.containerMenu.getSlot(ArcadeKioskMenu.TARGET_PASS_SLOT).set(pass);
        player.tick();
        press(screen, ArcadeOrderCatalog.categories().stream()
                .filter(category -> category.id().equals(ArcadeOrderCatalog.PRIZES)).findFirst().orElseThrow().title());
        // The expected prize is computed the same way the screen's list is assumed to be: every
        // category, an empty search, sorted by name, and a budget equal to the pass's prize
        // points.
        ArcadePrizeCatalog.Offer first = ArcadePrizeCatalog.browse(ArcadePrizeCatalog.snapshot(), ArcadePrizeCatalog.Category.ALL,
                "", ArcadePrizeCatalog.Sort.NAME, 1_000_000, false).getFirst();
        press(screen, Component.translatable("kiosk.prize.redeem"));
        // Redeeming deducts the offer's price from the target pass; a price of 250, for example,
        // would leave 999,750.
        assertEquals(1_000_000 - first.price(), ArcadePassItem.data(((ArcadeKioskMenu) player.containerMenu).getTargetPass()).prizePoints());
        assertEquals(1, ArcadeOrderCatalog.count(player, first.output().getItem()));
    }

    @Test
    void gachaponScreensSetThePasswordAndSaveTheSettings() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "GachaClient", GameType.SURVIVAL);
        assertTrue(place(helper, owner, JapaneseArcades.GACHAPON_ITEM.get().getDefaultInstance()));
        GachaponBlockEntity machine = helper.getBlockEntity(BASE);

        // An owner using a machine with no password gets the access screen. Its first two visible
        // edit boxes take the password and its confirmation.
        GachaponAccessScreen access = assertInstanceOf(GachaponAccessScreen.class, openOnClient(owner));
        type(access, "secret1", "secret1");
        press(access, Component.translatable("gachapon.gui.create_password"));
        assertTrue(machine.hasPassword());

        // After the password is created the server has opened the settings menu, so mirroring
        // again yields the settings screen. Its first visible box is assumed to be the dispense
        // amount.
        GachaponScreen settings = assertInstanceOf(GachaponScreen.class, openOnClient(owner));
        type(settings, "5");
        press(settings, Component.translatable("gachapon.gui.save"));
        assertEquals(5, machine.getDispenseAmount());
    }

    @Test
    void clawMachineScreensSetThePasswordSaveTheSettingsMoveAndDrop() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "ClawClient", GameType.SURVIVAL);
        assertTrue(place(helper, owner, JapaneseArcades.CLAW_MACHINE_ITEM.get().getDefaultInstance()));
        ClawMachineBlockEntity machine = helper.getBlockEntity(BASE);

        ClawMachineAccessScreen access = assertInstanceOf(ClawMachineAccessScreen.class, openOnClient(owner));
        type(access, "secret1", "secret1");
        press(access, Component.translatable("gachapon.gui.create_password"));
        assertTrue(machine.hasPassword());

        ClawMachineOperatorScreen operator = assertInstanceOf(ClawMachineOperatorScreen.class, openOnClient(owner));
        type(operator, "40");
        press(operator, Component.translatable("gachapon.gui.save"));
        assertEquals(40, machine.getBaseWinChance());
        // Closes the operator menu from the client player before startPlaying uses the machine
        // again.
        Minecraft.getInstance().player.closeContainer();

        ClawMachinePlayScreen play = startPlaying(helper, owner, machine);
        int start = machine.getSelectedSlot();
        // Moves right at most 7 times, ticking the server between presses, and stops as soon as
        // the selected slot changes. The bound keeps a machine that never moves from looping
        // forever.
        for (int step = 0; step < 7 && machine.getSelectedSlot() == start; step++) {
            press(play, Component.literal("→"));
            helper.tickOnce();
        }
        assertNotEquals(start, machine.getSelectedSlot());
        press(play, Component.translatable("claw.play.drop"));
        assertNotEquals(ClawMachineBlockEntity.Phase.AIMING, machine.getPhase());
        // startPlaying gave 5 emeralds and set a one-emerald price, so one paid play leaves 5 - 1
        // = 4.
        assertEquals(4, owner.getInventory().countItem(Items.EMERALD));
    }

    @Test
    void clawPlayScreenEscapeEndsTheSessionOnTheServer() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "ClawLeave", GameType.SURVIVAL);
        assertTrue(place(helper, owner, JapaneseArcades.CLAW_MACHINE_ITEM.get().getDefaultInstance()));
        ClawMachineBlockEntity machine = helper.getBlockEntity(BASE);
        // The password is set directly on the server, which skips the access screen.
        assertTrue(machine.setPassword(owner, "secret1"));
        owner.closeContainer();
        ClawMachinePlayScreen play = startPlaying(helper, owner, machine);
        // Escape on the play screen must end the session on both sides. The machine returns to
        // IDLE, the server falls back to the player's inventory menu, and the client has no
        // screen.
        play.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertEquals(ClawMachineBlockEntity.Phase.IDLE, machine.getPhase());
        assertEquals(owner.inventoryMenu, owner.containerMenu);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void passwordSetupSendsNothingWhenTheConfirmationDiffers() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "GachaMismatch", GameType.SURVIVAL);
        assertTrue(place(helper, owner, JapaneseArcades.GACHAPON_ITEM.get().getDefaultInstance()));
        GachaponAccessScreen access = assertInstanceOf(GachaponAccessScreen.class, openOnClient(owner));
        type(access, "secret1", "secret2");
        // Enter submits through the key path instead of the button. With a differing confirmation,
        // no password is stored and the server keeps the access menu open.
        access.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertFalse(((GachaponBlockEntity) helper.getBlockEntity(BASE)).hasPassword());
        assertInstanceOf(GachaponAccessMenu.class, owner.containerMenu);
    }

    @Test
    void kioskTransferIsSentOnlyByTheConfirmingSecondPress() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "KioskTransfer", GameType.SURVIVAL);
        assertTrue(place(helper, player, JapaneseArcades.ARCADE_KIOSK_ITEM.get().getDefaultInstance()));
        helper.useBlock(BASE, player);
        ArcadeKioskScreen screen = assertInstanceOf(ArcadeKioskScreen.class, openOnClient(player));
        press(screen, Component.translatable("kiosk.category.passes"));
        ItemStack source = ArcadePassItem.createPass(), target = ArcadePassItem.createPass();
        ArcadePassItem.setData(source, ArcadePassItem.data(source).withBalances(50, 7));
        player.containerMenu.getSlot(ArcadeKioskMenu.SOURCE_PASS_SLOT).set(source);
        player.containerMenu.getSlot(ArcadeKioskMenu.TARGET_PASS_SLOT).set(target);
        // Ticking the server player broadcasts both slot changes to the client menu. Ticking the
        // screen lets it refresh its buttons from the new passes.
        player.tick();
        screen.tick();
        // The first press only arms the transfer, so the target still holds 0 credits. Only the
        // press on the relabelled confirm button moves the 50 credits and 7 prize points.
        press(screen, Component.translatable("kiosk.pass.transfer"));
        ArcadeKioskMenu menu = (ArcadeKioskMenu) player.containerMenu;
        assertEquals(0, ArcadePassItem.data(menu.getTargetPass()).credits());
        press(screen, Component.translatable("kiosk.pass.confirm_transfer"));
        assertEquals(50, ArcadePassItem.data(menu.getTargetPass()).credits());
        assertEquals(7, ArcadePassItem.data(menu.getTargetPass()).prizePoints());
    }

    @Test
    void figureShelfScreenOpensOnTheShelfMenu() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "ShelfClient", GameType.SURVIVAL);
        assertTrue(place(helper, player, JapaneseArcades.FIGURE_DISPLAY_UNIT_ITEM.get().getDefaultInstance()));
        // Using the shelf with an empty hand opens its menu.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.useBlock(BASE, player);
        FigureShelfScreen screen = assertInstanceOf(FigureShelfScreen.class, openOnClient(player));
        assertEquals(2, screen.getMenu().rows());
        // The client menu is built from the server's extra data, so equal slot counts show both
        // sides agree on the shelf's size.
        assertEquals(player.containerMenu.slots.size(), screen.getMenu().slots.size());
    }

    @Test
    void renderersDrawAFrameAndTheMechKeySendsItsInput() {
        // Host exposes the renderers, screen factories and key mappings that the mod registered.
        // The test looks up what it draws and presses there.
        Host host = Host.start();
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "RenderClient", GameType.SURVIVAL);
        Minecraft minecraft = Minecraft.getInstance();
        var context = new BlockEntityRendererProvider.Context(minecraft.getBlockEntityRenderDispatcher(), minecraft.getBlockRenderer(),
                minecraft.getItemRenderer(), minecraft.getEntityRenderDispatcher(), minecraft.getEntityModels(), minecraft.font);
        var entityContext = new EntityRendererProvider.Context(minecraft.getEntityRenderDispatcher(), minecraft.getItemRenderer(),
                minecraft.getBlockRenderer(), minecraft.getEntityModels(), minecraft.font);
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        List<Block> blocks = List.of(JapaneseArcades.CLAW_MACHINE.get(), JapaneseArcades.GACHAPON.get(),
                JapaneseArcades.FIGURE_DISPLAY_UNIT.get(), JapaneseArcades.CUSTOM_DISPLAY_BOX.get());
        for (int i = 0; i < blocks.size(); i++) {
            // i / 2 picks the column and i % 2 the row, 7 blocks apart: i = 0..3 give (2,1,2),
            // (2,1,9), (9,1,2), (9,1,9).
            BlockPos pos = new BlockPos(2 + i / 2 * 7, 1, 2 + i % 2 * 7);
            assertTrue(place(helper, owner, blocks.get(i).asItem().getDefaultInstance(), pos));
            BlockEntity entity = helper.getBlockEntity(pos);
            @SuppressWarnings("unchecked")
            BlockEntityRendererProvider<BlockEntity> provider = (BlockEntityRendererProvider<BlockEntity>) host.renderers.blockEntityRenderers.get(entity.getType());
            BlockEntityRenderer<BlockEntity> renderer = provider.create(context);
            // Partial tick 0.5 with packed light 0xF000F0, the full block-light and sky-light
            // value, and no overlay.
            renderer.render(entity, 0.5F, new PoseStack(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
            // Closes any menu open on the server before the next block is placed.
            owner.closeContainer();
        }
        // Two stacked stone blocks form a wall that the posters hang on.
        BlockPos wall = helper.absolutePos(new BlockPos(13, 2, 3));
        helper.getLevel().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        helper.getLevel().setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
        for (Direction face : List.of(Direction.NORTH, Direction.SOUTH)) {
            Item poster = face == Direction.NORTH ? JapaneseArcades.WACCA_POSTER.get() : JapaneseArcades.ARCADE_POSTERS.getFirst().item().get();
            // The hit point lies half a block from the stone's centre toward the face, on the
            // face's surface. The north face gets the WACCA poster and the south face the first
            // arcade poster.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(wall).relative(face, 0.5), face, wall, false);
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(poster));
            assertTrue(poster.useOn(new UseOnContext(owner, InteractionHand.MAIN_HAND, hit)).consumesAction());
        }
        for (EntityType<?> type : List.of(JapaneseArcades.WACCA_POSTER_ENTITY.get(), JapaneseArcades.ARCADE_POSTER_ENTITY.get(),
                JapaneseArcades.MECH_SUIT.get())) {
            // The mech suit is only created, not spawned, for drawing. The posters are the
            // entities just hung on the wall.
            Entity entity = type == JapaneseArcades.MECH_SUIT.get() ? type.create(helper.getLevel()) : helper.getEntities(type).getFirst();
            @SuppressWarnings("unchecked")
            EntityRendererProvider<Entity> provider = (EntityRendererProvider<Entity>) host.renderers.entityRenderers.get(type);
            EntityRenderer<Entity> renderer = provider.create(entityContext);
            renderer.render(entity, 0.0F, 0.5F, new PoseStack(), buffers, 0xF000F0);
        }
        // Flushes everything the renderers wrote to the immediate buffers.
        buffers.endBatch();

        MechSuitEntity mech = new MechSuitEntity(JapaneseArcades.MECH_SUIT.get(), helper.getLevel());
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(12, 1, 12)));
        GachaponTransactionGameTests.aimAt(owner, helper.absolutePos(new BlockPos(12, 1, 12)));
        owner.setYRot(0.0F);
        owner.setXRot(0.0F);
        mech.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        // Ties the suit to the owner's UUID before the owner uses it.
        mech.configure(owner.getUUID(), 120.0F);
        helper.getLevel().addFreshEntity(mech);
        assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction());
        LocalPlayer pilot = client(owner);
        // A separate client-side suit in the client level lets the local player ride a mech, which
        // the client tick handler needs before it sends input. The server-side suit is the one
        // that is checked.
        MechSuitEntity seen = new MechSuitEntity(JapaneseArcades.MECH_SUIT.get(), minecraft.level);
        pilot.startRiding(seen, true);
        // Jump is held for ten combined client and server ticks, after which the server suit must
        // be flying.
        minecraft.options.keyJump.setDown(true);
        for (int tick = 0; tick < 10; tick++) clientAndServerTick(mech);
        minecraft.options.keyJump.setDown(false);
        assertTrue(mech.isFlying());
        KeyMapping descend = host.keyMappings.keyMappings.stream()
                .filter(key -> key.getName().equals("key.japanesearcades.mech_descend")).findFirst().orElseThrow();
        // The descend mapping is found by name and pressed through its bound key, the same path a
        // real key press takes.
        KeyMapping.set(descend.getKey(), true);
        double height = mech.getY();
        clientAndServerTick(mech);
        // One tick with descend held must lower the suit by more than 0.3 blocks.
        assertTrue(mech.getY() < height - 0.3, "the descend key did not reach the suit");
    }

    /** Prices and stocks the machine, then the owner uses it and the play screen opens. */
    private static ClawMachinePlayScreen startPlaying(GameTestHelper helper, ServerPlayer owner, ClawMachineBlockEntity machine) {
        // The price slot holds one emerald, and every cell of the layout (columns × rows) is
        // stocked with one diamond.
        machine.operatorInventory().setItem(ClawMachineBlockEntity.PRICE_SLOT, new ItemStack(Items.EMERALD));
        for (int cell = 0; cell < machine.layout().columns() * machine.layout().rows(); cell++)
            machine.operatorInventory().setItem(machine.layout().rewardSlot(cell), new ItemStack(Items.DIAMOND));
        // Five emeralds pay for the play and leave a known remainder to check.
        owner.getInventory().add(new ItemStack(Items.EMERALD, 5));
        helper.useBlock(BASE, owner);
        return assertInstanceOf(ClawMachinePlayScreen.class, openOnClient(owner));
    }

    private static void clientAndServerTick(MechSuitEntity mech) {
        // The client tick event runs first so the input it sends from the pressed keys is there
        // when the server suit ticks in the same step. tickCount is advanced by hand because
        // tick() is called directly, not by the level.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mech.tickCount++;
        mech.tick();
    }

    private static boolean place(GameTestHelper helper, ServerPlayer player, ItemStack stack) {
        return place(helper, player, stack, BASE);
    }

    /** Places the item's block at pos as the player would, then stands in reach looking at it. */
    private static boolean place(GameTestHelper helper, ServerPlayer player, ItemStack stack, BlockPos pos) {
        // Aiming and fixing the yaw before placing makes any facing taken from the player the same
        // in every test.
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(pos));
        player.setYRot(0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = helper.absolutePos(pos.below());
        // Clicks the top face of the block below pos, at its top centre, so the new block lands on
        // pos.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false);
        boolean placed = ((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit)).consumesAction();
        // Re-aims at the placed block so later uses of it are in reach and in view. The hand is
        // then emptied so the next use does not act with the placed item.
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(pos));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return placed;
    }

    /** The client of this server player: its local player in a client level, wired to the server through the loopback. */
    private static LocalPlayer client(ServerPlayer server) {
        Minecraft minecraft = Minecraft.getInstance();
        // A new level, local player and game mode are built only when there is no player yet or it
        // belongs to another server player. Repeated calls for the same player keep one client.
        if (minecraft.player == null || !minecraft.player.getUUID().equals(server.getUUID())) {
            minecraft.level = new ClientLevel();
            minecraft.player = new LocalPlayer(minecraft.level, server.getGameProfile(), new ClientPacketListener());
            minecraft.gameMode = new MultiPlayerGameMode();
        }
        // Packets the client sends go to this server player.
        PacketDistributor.setClientPlayer(server);
        return minecraft.player;
    }

    /**
     * Does the client's part of opening the menu the server just opened: the menu type builds the
     * client menu from the extra data, the server menu's contents reach it, and the factory
     * registered in RegisterMenuScreensEvent builds the screen, which is initialised and drawn once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Screen openOnClient(ServerPlayer server) {
        LocalPlayer player = client(server);
        AbstractContainerMenu served = server.containerMenu;
        MenuType<?> type = served.getType();
        // Builds the client menu with the server's container id and the extra data the server
        // recorded for the menu, as the menu type's factory would from an open-screen packet.
        AbstractContainerMenu menu = type.create(served.containerId, player.getInventory(), server.lastMenuData);
        player.containerMenu = menu;
        // setSynchronizer pushes all current contents through sendInitialData at once. From then
        // on every broadcastChanges on the server menu lands in the client menu.
        served.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendInitialData(AbstractContainerMenu from, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
                menu.initializeContents(from.getStateId(), items, carried);
                // Data slots are copied by index, so the client menu must declare them in the same
                // order as the server.
                for (int id = 0; id < data.length; id++) menu.setData(id, data[id]);
            }
            @Override public void sendSlotChange(AbstractContainerMenu from, int slot, ItemStack stack) { menu.setItem(slot, from.getStateId(), stack); }
            @Override public void sendCarriedChange(AbstractContainerMenu from, ItemStack stack) { menu.setCarried(stack); }
            @Override public void sendDataChange(AbstractContainerMenu from, int id, int value) { menu.setData(id, value); }
        });
        // Looks up the factory registered for this menu type. A menu type without one has no
        // factory and fails here.
        MenuScreens.ScreenConstructor factory = Host.start().screens.registeredScreens.get(type);
        Screen screen = factory.create(menu, player.getInventory(), Component.literal("menu"));
        Minecraft.getInstance().setScreen(screen);
        // One tick and one draw at mouse (0, 0) exercise the screen's init and render paths before
        // the test presses anything.
        screen.tick();
        screen.render(new GuiGraphics(Minecraft.getInstance(), MultiBufferSource.immediate(new ByteBufferBuilder(256))), 0, 0, 0.0F);
        return screen;
    }

    private static void press(Screen screen, Component message) {
        // Labels are compared as resolved strings, so translatable and literal components match
        // when they render the same text. The first visible match wins, and none found raises an
        // AssertionError.
        Button button = screen.renderables.stream()
                .filter(widget -> widget instanceof Button b && b.visible && b.getMessage().getString().equals(message.getString()))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("No button " + message.getString()));
        assertTrue(button.active, "Button " + message.getString() + " is inactive");
        // Calls the button's action directly, skipping mouse hit-testing.
        button.onPress();
    }

    /** Types the values into the screen's visible edit boxes, in order. */
    private static void type(Screen screen, String... values) {
        // Boxes are taken in the screen's renderables order. Passing more values than there are
        // visible boxes throws IndexOutOfBoundsException.
        List<EditBox> boxes = screen.renderables.stream().filter(widget -> widget instanceof EditBox box && box.visible)
                .map(EditBox.class::cast).toList();
        for (int i = 0; i < values.length; i++) boxes.get(i).setValue(values[i]);
        // Ticks after typing so anything the screen updates per tick sees the new text.
        screen.tick();
    }
}
