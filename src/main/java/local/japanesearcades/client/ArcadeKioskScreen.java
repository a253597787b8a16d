/*
 * Client screen for a kiosk container that shows one of three layouts, chosen by the current
 * category: an order list with a detail panel, a pass panel for moving balances between two
 * inserted passes and exchanging materials for credits, or a prize browser handled by
 * ArcadeRewardBrowser. Clicking a category tab runs chooseCategory, which reports the tab to the
 * server and rebuilds the widgets, so init runs again and builds the layout for the new tab.
 * Player actions go to the server as network payloads that carry the container id, and pass
 * actions also carry each pass's slot, id and revision. After a send, an 8-tick cooldown disables
 * the action buttons until containerTick counts it down. Status text comes from the menu unless
 * suppressStatus hides it after a local selection change; a new status revision from the menu
 * shows it again.
 */
package local.japanesearcades.client;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import local.japanesearcades.ArcadeEconomyConfig;
import local.japanesearcades.ArcadeKioskMenu;
import local.japanesearcades.ArcadeKioskNetwork;
import local.japanesearcades.ArcadeOrderCatalog;
import local.japanesearcades.ArcadePassData;
import local.japanesearcades.ArcadePassItem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The palette constants are RGB text colours with no alpha byte and are passed to drawString;
 * background fills use literal colours with an explicit 0xFF alpha.
 */
public final class ArcadeKioskScreen extends AbstractContainerScreen<ArcadeKioskMenu> {
    private static final int INK = 0x22394D;
    private static final int TEAL = 0x287B7B;
    private static final int MUTED = 0x647680;
    private static final int SUCCESS = 0x24734A;
    private static final int ERROR = 0xAF3744;
    /**
     * Five visible rows of 19 pixels give a 95-pixel list, the same length as the scrollbar track
     * used in renderBg.
     */
    private static final int ROWS = 5;
    private static final int ROW_HEIGHT = 19;
    /**
     * The passes tab is an ordinary catalog category, recognised only by comparing the current
     * category with this id.
     */
    private static final ResourceLocation PASSES = ResourceLocation.fromNamespaceAndPath("japanesearcades", "passes");
    /**
     * Formats balances with US grouping, so 12345 is shown as "12,345".
     */
    private static final NumberFormat NUMBERS = NumberFormat.getIntegerInstance(Locale.US);

    /**
     * The same five row buttons are reused while scrolling; each one shows entry scroll + row.
     */
    private final List<EntryButton> entryButtons = new ArrayList<>();
    private ResourceLocation category;
    /**
     * Holds whatever the catalog returns for the current category, but entryCount reports 0 on the
     * pass and prize tabs, so it is ignored there.
     */
    private List<ArcadeOrderCatalog.Entry> entries = List.of();
    /**
     * Indexed in step with ArcadeEconomyConfig.exchangeRates(), so button i acts on rate i.
     */
    private final List<Button> exchangeButtons = new ArrayList<>();
    /**
     * transfer and issue share the same bounds, and updatePassWidgets shows only one of them at a
     * time; both are null on the prize tab.
     */
    private Button transfer;
    private Button issue;
    /**
     * Last status revision seen from the menu; when it differs, the server has reported a new
     * result.
     */
    private int statusRevision;
    /**
     * Snapshot of the pass slots and menu state id, compared each tick to detect changes that must
     * cancel an armed transfer.
     */
    private int observedStateId;
    private net.minecraft.world.item.ItemStack observedSource = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack observedTarget = net.minecraft.world.item.ItemStack.EMPTY;
    /**
     * True between the first and second click of the two-click transfer.
     */
    private boolean confirmTransfer;
    /**
     * Recomputed every tick by refreshPasses; while true, the issue-pass button stays hidden.
     */
    private boolean hasAnyPass;
    private int selected;
    private int scroll;
    /**
     * Ticks left before another action may be sent; set to 8 after each send and decremented once
     * per containerTick.
     */
    private int cooldown;
    /**
     * While true, the status area shows idle text instead of menu.getStatus(), so a result from an
     * earlier action is not shown against a new selection.
     */
    private boolean suppressStatus;
    private Button order;
    /**
     * Created on the first prize-tab init and kept, so it survives widget rebuilds.
     */
    private ArcadeRewardBrowser rewardBrowser;

    public ArcadeKioskScreen(final ArcadeKioskMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        imageWidth = 320;
        imageHeight = 236;
        inventoryLabelX = 79;
        inventoryLabelY = 144;
        // Starts on the first catalog category; getFirst throws if the catalog has no categories.
        category = ArcadeOrderCatalog.categories().getFirst().id();
    }

    @Override
    protected void init() {
        // The prize tab uses a larger panel, capped at the screen size minus 4 (on a
        // 400-pixel-wide screen it is 396 wide). The size must be set before super.init, which
        // centres leftPos and topPos from it.
        imageWidth = isPrizeTab() ? Math.min(440, width - 4) : 320;
        imageHeight = isPrizeTab() ? Math.min(316, height - 4) : 236;
        super.init();
        // init runs again on every rebuild, for example after a resize, so entries and the clamps
        // below are refreshed here.
        entries = ArcadeOrderCatalog.entries(category);
        selected = Mth.clamp(selected, 0, Math.max(0, entryCount() - 1));
        // The scroll limit is entries minus visible rows: with 8 entries the maximum scroll is 3,
        // and with 3 entries it is max(0, -2) = 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, entryCount() - ROWS));
        // rebuildWidgets clears the screen's own widgets but not these lists, so old buttons must
        // be dropped before new ones are added.
        entryButtons.clear();
        exchangeButtons.clear();

        final List<ArcadeOrderCatalog.Category> categories = ArcadeOrderCatalog.categories();
        // Tabs share the panel width minus 22 pixels of margin: 320 wide with 4 categories gives
        // 74 per tab and 71-pixel buttons with 3-pixel gaps. Math.max guards against dividing by
        // zero.
        final int tabWidth = (imageWidth - 22) / Math.max(1, categories.size());
        for (int i = 0; i < categories.size(); i++) {
            final ArcadeOrderCatalog.Category tab = categories.get(i);
            addRenderableWidget(new CategoryButton(leftPos + 11 + i * tabWidth, topPos + 24, tabWidth - 3, 17, tab));
        }

        if (isPrizeTab()) {
            // Clearing these makes updateOrderButton and updatePassWidgets return early while the
            // browser owns the panel.
            issue = transfer = order = null;
            if (rewardBrowser == null) {
                rewardBrowser = new ArcadeRewardBrowser(this);
            }
            // The browser is re-laid out on every rebuild because leftPos, topPos and the panel
            // size can change.
            rewardBrowser.init(leftPos, topPos, imageWidth, imageHeight);
            statusRevision = menu.getStatusRevision();
            refreshPasses();
            return;
        }

        // The later coordinate pairs match the 18-pixel pass-slot areas that mouseClicked watches
        // at 16,47 and 170,47.
        menu.layoutClientSlots(79, 154, true, 17, 48, 171, 48);
        for (int row = 0; row < ROWS; row++) {
            // Rows start at y 44 and step by ROW_HEIGHT, inside the list panel drawn from y 43.
            final EntryButton button = new EntryButton(leftPos + 11, topPos + 44 + row * ROW_HEIGHT, row);
            entryButtons.add(addRenderableWidget(button));
        }
        order = addRenderableWidget(Button.builder(Component.translatable("kiosk.gui.order"), b -> orderSelected())
                .bounds(leftPos + 142, topPos + 124, 62, 17).build());

        transfer = addRenderableWidget(Button.builder(Component.translatable("kiosk.pass.transfer"), b -> transferSelected())
                .bounds(leftPos + 14, topPos + 104, 138, 17).build());
        issue = addRenderableWidget(Button.builder(Component.translatable("kiosk.pass.issue"), b -> {
            // Issuing a pass sends only the container id; the server decides where the pass goes.
            PacketDistributor.sendToServer(new ArcadeKioskNetwork.IssuePassPayload(menu.containerId));
            sentAction();
        }).bounds(leftPos + 14, topPos + 104, 138, 17).build());
        final List<ArcadeEconomyConfig.Exchange> rates = ArcadeEconomyConfig.exchangeRates();
        for (int i = 0; i < rates.size(); i++) {
            final int index = i;
            // Buttons are stacked 13 pixels apart from y 90, the same rows where renderPasses
            // draws each material and its owned count. The index copy gives each lambda its own
            // rate.
            exchangeButtons.add(addRenderableWidget(Button.builder(Component.empty(),
                    b -> exchange(index)).bounds(leftPos + 265, topPos + 90 + i * 13, 41, 12).build()));
        }
        // Syncing the revision here stops the next tick from treating an older result as new and
        // clearing suppressStatus.
        statusRevision = menu.getStatusRevision();
        refreshPasses();
        refreshRows();
        updateOrderButton();
    }

    /**
     * Switching tabs resets the selection and scroll, hides the old tab's status and disarms any
     * transfer. rebuildWidgets then calls init, which resizes the panel for the prize tab.
     */
    private void chooseCategory(final ResourceLocation next) {
        if (category.equals(next)) return;
        category = next;
        entries = ArcadeOrderCatalog.entries(category);
        selected = 0;
        scroll = 0;
        suppressStatus = true;
        confirmTransfer = false;
        // Tell the server which tab is open: 2 = passes, 1 = prizes, 0 = orders.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, isPassTab() ? 2 : isPrizeTab() ? 1 : 0);
        rebuildWidgets();
    }

    private ArcadeOrderCatalog.Entry selectedEntry() {
        // Returns null on the pass and prize tabs and for an empty list; otherwise selected is
        // kept in range by the clamps in init and selectEntry.
        return isPrizeTab() || isPassTab() || entries.isEmpty() ? null : entries.get(selected);
    }

    private boolean isPrizeTab() {
        return category.equals(ArcadeOrderCatalog.PRIZES);
    }

    private boolean isPassTab() {
        return category.equals(PASSES);
    }

    /**
     * Reporting 0 here on the special tabs hides all rows and turns off list scrolling and key
     * navigation.
     */
    private int entryCount() { return isPassTab() || isPrizeTab() ? 0 : entries.size(); }

    private Component entryTitle(final int index) { return entries.get(index).title(); }

    private net.minecraft.world.item.ItemStack entryOutput(final int index) { return entries.get(index).output(); }

    /**
     * Clamps the index, then scrolls just enough to keep it visible: selecting 7 with scroll 0
     * sets scroll to 7 - 5 + 1 = 3, so rows show entries 3 to 7.
     */
    private void selectEntry(final int index) {
        selected = Mth.clamp(index, 0, Math.max(0, entryCount() - 1));
        if (selected < scroll) scroll = selected;
        if (selected >= scroll + ROWS) scroll = selected - ROWS + 1;
        suppressStatus = true;
        refreshRows();
        updateOrderButton();
    }

    /**
     * Rows past the end of the list are hidden, so a short category shows fewer than five buttons.
     */
    private void refreshRows() {
        for (int row = 0; row < entryButtons.size(); row++) {
            final EntryButton button = entryButtons.get(row);
            final int index = scroll + row;
            button.visible = !isPassTab() && index < entryCount();
            if (button.visible) {
                button.setMessage(entryTitle(index));
                button.setTooltip(Tooltip.create(entryTitle(index)));
            }
        }
    }

    /**
     * Ordering needs no cooldown, a player and a selected entry the player can afford. The
     * "missing" tooltip appears only when the button is visible, inactive and not cooling down.
     * Ends by refreshing the pass widgets, so one call updates both.
     */
    private void updateOrderButton() {
        if (order == null) return;
        final ArcadeOrderCatalog.Entry entry = selectedEntry();
        order.visible = !isPassTab() && entryCount() > 0;
        order.active = cooldown == 0 && minecraft.player != null && entry != null
                && ArcadeOrderCatalog.canAfford(minecraft.player, entry);
        order.setTooltip(order.visible && !order.active && cooldown == 0
                ? Tooltip.create(Component.translatable("kiosk.gui.missing")) : null);
        updatePassWidgets();
    }

    private void orderSelected() {
        final ArcadeOrderCatalog.Entry entry = selectedEntry();
        // Checks order.active again, so a click cannot send an order the button would refuse.
        if (entry == null || !order.active) return;
        PacketDistributor.sendToServer(new ArcadeKioskNetwork.OrderPayload(
                menu.containerId,
                entry.id()));
        sentAction();
    }

    @Override
    protected void containerTick() {
        if (cooldown > 0) cooldown--;
        refreshPasses();
        if (statusRevision != menu.getStatusRevision()) {
            statusRevision = menu.getStatusRevision();
            suppressStatus = false;
            // A new server result also disarms the transfer, so a second click cannot resend
            // against balances that have changed.
            confirmTransfer = false;
        }
        if (isPrizeTab() && rewardBrowser != null) rewardBrowser.tick();
        else updateOrderButton();
    }

    <T extends AbstractWidget> T addBrowserWidget(final T widget) { return addRenderableWidget(widget); }

    /**
     * Hooks for the prize browser: cooldown state, a selection change that hides the status, and
     * the status code to show.
     */
    boolean purchaseCoolingDown() { return cooldown > 0; }

    void browserSelectionChanged() { suppressStatus = true; }

    int browserStatus() { return suppressStatus ? ArcadeKioskMenu.STATUS_IDLE : menu.getStatus(); }

    /**
     * Sends a prize redemption only on the prize tab, outside the cooldown, with a target pass and
     * a positive price the pass can cover; price 50 with 40 points returns without sending. The
     * pass's id and revision go with the request.
     */
    void redeemPrize(final ResourceLocation prizeId) {
        final PassRef pass = target();
        final int price = ArcadeEconomyConfig.prizePrice(prizeId);
        if (!isPrizeTab() || cooldown > 0 || pass == null || price < 1 || pass.data().prizePoints() < price) return;
        PacketDistributor.sendToServer(new ArcadeKioskNetwork.PrizePayload(
                menu.containerId, prizeId, pass.slot(), pass.data().id(), pass.data().revision()));
        // Sets the cooldown directly instead of calling sentAction, because the order widgets are
        // null on the prize tab.
        cooldown = 8;
        suppressStatus = false;
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Clicking either pass slot, which can change the inserted pass, disarms a pending
        // transfer before the click is handled.
        if (isPassTab() && (isHovering(16, 47, 18, 18, mouseX, mouseY)
                || isHovering(170, 47, 18, 18, mouseX, mouseY))) confirmTransfer = false;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double horizontal,
            final double vertical) {
        // The browser gets the scroll first; the default handling runs only if the browser does
        // not consume it.
        if (isPrizeTab() && rewardBrowser != null) return rewardBrowser.mouseScrolled(mouseX, mouseY, vertical) || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        // Scrolls only over the list area and only when entries overflow. One step per wheel
        // event, by the sign of vertical, so scrolling up lowers scroll; with 8 entries it stays
        // within 0 to 3.
        if (!isPassTab() && isHovering(10, 43, 128, 98, mouseX, mouseY) && entryCount() > ROWS) {
            scroll = Mth.clamp(scroll - (int) Math.signum(vertical), 0, entryCount() - ROWS);
            refreshRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (isPrizeTab() && rewardBrowser != null) {
            return rewardBrowser.keyPressed(keyCode, scanCode, modifiers)
                    || super.keyPressed(keyCode, scanCode, modifiers);
        }
        // Keys move the selection only when there are entries; selectEntry clamps the result, so
        // PAGE_DOWN from entry 7 of 10 lands on 9.
        if (entryCount() > 0) {
            // Arrow keys move by one, page keys by a screen, home/end jump to the ends.
            if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
                selectEntry(selected + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1));
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
                selectEntry(selected + (keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? ROWS : -ROWS));
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_END) { selectEntry(keyCode == GLFW.GLFW_KEY_HOME ? 0 : entryCount() - 1); return true; }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // Draws a dark one-pixel border, the panel body, a 21-pixel white header and a 2-pixel
        // accent strip across the top.
        graphics.fill(leftPos - 1, topPos - 1, leftPos + imageWidth + 1, topPos + imageHeight + 1, 0xFF233849);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFE9EFF0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 21, 0xFFFDFEFE);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 2, 0xFFBA3441);
        if (isPrizeTab() && rewardBrowser != null) {
            rewardBrowser.renderBackground(graphics);
            return;
        }
        // Detail panel on the right, list panel on the left, and a divider line above the
        // inventory.
        graphics.fill(leftPos + 139, topPos + 43, leftPos + 310, topPos + 142, 0xFFF9FBFB);
        graphics.fill(leftPos + 11, topPos + 43, leftPos + 136, topPos + 140, 0xFFDDE6E8);
        graphics.fill(leftPos + 11, topPos + 142, leftPos + 309, topPos + 143, 0xFFC4D2D6);

        if (isPassTab()) {
            // On the pass tab these two panels cover the list area for the source and target pass
            // cards.
            graphics.fill(leftPos + 11, topPos + 43, leftPos + 157, topPos + 141, 0xFFF9FBFB);
            graphics.fill(leftPos + 160, topPos + 43, leftPos + 310, topPos + 141, 0xFFE0E9EB);
        } else if (entryCount() > ROWS) {
            // Thumb length is the visible fraction of the 95-pixel track (475 = 95 × 5), at least
            // 12. With 10 entries it is 47 long, and at scroll 5 the offset is (95 - 47) × 5 / 5 =
            // 48, so the thumb ends at y 139.
            final int length = Math.max(12, 475 / entryCount());
            final int offset = (95 - length) * scroll / (entryCount() - ROWS);
            graphics.fill(leftPos + 133, topPos + 44 + offset, leftPos + 135, topPos + 44 + offset + length, 0xFF4D7A83);
        }
        // Only slots whose isActive is true get a frame, so slots hidden through
        // setPassSlotVisibility leave no empty box.
        menu.slots.stream().filter(Slot::isActive).forEach(slot -> drawSlot(graphics, leftPos + slot.x, topPos + slot.y));
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // Nothing is drawn here on the prize tab.
        if (isPrizeTab()) return;
        graphics.drawString(font, title, 11, 8, INK, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, INK, false);
        final ArcadeOrderCatalog.Entry entry = selectedEntry();
        if (isPassTab()) {
            renderPasses(graphics);
        } else if (entry == null) {
            graphics.drawWordWrap(font, Component.translatable("kiosk.gui.empty"), 20, 61, 106, MUTED);
            graphics.drawWordWrap(font, Component.translatable("kiosk.gui.empty_hint"), 153, 69, 144, MUTED);
        } else {
            // The title wraps at 162 pixels and at most two lines are drawn; the full title is
            // shown on hover in render.
            final List<FormattedCharSequence> name = font.split(entry.title(), 162);
            for (int i = 0; i < Math.min(2, name.size()); i++) {
                graphics.drawString(font, name.get(i), 144, 46 + i * 9, INK, false);
            }
            // Shows the output item at 52 pixels, scaled from 16 by item.
            item(graphics, entry.output(), 146, 70, 52);
            graphics.drawString(font, Component.translatable("kiosk.gui.need_have"), 216, 65, MUTED, false);
            // Each cost row shows "needed / owned", for example "4 / 2" in the error colour; it
            // turns green once owned reaches the count.
            for (int i = 0; i < entry.costs().size(); i++) {
                final ArcadeOrderCatalog.Cost cost = entry.costs().get(i);
                final int owned = ArcadeOrderCatalog.count(minecraft.player, cost.item());
                final int y = 75 + i * 13;
                item(graphics, cost.stack(), 213, y, 12);
                final String counts = cost.count() + " / " + owned;
                graphics.drawString(font, counts, 230, y + 2, owned >= cost.count() ? SUCCESS : ERROR, false);
            }
        }
        graphics.drawString(font, Component.translatable("kiosk.gui.status"), 12, 158, INK, false);
        final int status = suppressStatus ? ArcadeKioskMenu.STATUS_IDLE : menu.getStatus();
        // For idle status, the pass tab reports whether a target pass is inserted; other tabs
        // report empty, ready or missing materials for the selected entry.
        final String idle = isPassTab() ? target() == null ? "kiosk.pass.no_pass" : "kiosk.pass.ready"
                : entry == null ? "kiosk.gui.empty" : ArcadeOrderCatalog.canAfford(minecraft.player, entry)
                ? "kiosk.gui.ready" : "kiosk.gui.missing";
        // Any status other than idle is looked up by its number under "kiosk.gui.status.".
        final Component statusMessage = Component.translatable(status == ArcadeKioskMenu.STATUS_IDLE ? idle : "kiosk.gui.status." + status);
        // An order, a new pass, an exchange and a transfer are successes; any other status but idle
        // is an error.
        final int statusColor = status == ArcadeKioskMenu.STATUS_ORDERED
                || status >= ArcadeKioskMenu.STATUS_PASS_ISSUED && status <= ArcadeKioskMenu.STATUS_TRANSFERRED
                ? SUCCESS : status > ArcadeKioskMenu.STATUS_IDLE ? ERROR : MUTED;
        graphics.drawWordWrap(font, statusMessage, 12, 173, 57, statusColor);
        graphics.drawWordWrap(font, Component.translatable(isPassTab() ? "kiosk.pass.hint" : "kiosk.gui.cost_hint"), 252, 162, 57, MUTED);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Tooltips are drawn after the rest of the screen so they appear on top; on the prize tab
        // only the browser's own tooltips follow.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        if (isPrizeTab() && rewardBrowser != null) { rewardBrowser.renderTooltips(graphics, mouseX, mouseY); return; }
        if (isPassTab()) {
            // The hover areas cover each pass card's heading and balance lines.
            if (source() != null && isHovering(37, 46, 117, 41, mouseX, mouseY)) graphics.renderComponentTooltip(font, passTooltip(source(), true), mouseX, mouseY);
            if (target() != null && isHovering(191, 46, 117, 41, mouseX, mouseY)) graphics.renderComponentTooltip(font, passTooltip(target(), false), mouseX, mouseY);
        }
        final ArcadeOrderCatalog.Entry entry = selectedEntry();
        if (entry == null) return;
        if (isHovering(144, 46, 162, 18, mouseX, mouseY)) {
            graphics.renderTooltip(font, entry.title(), mouseX, mouseY);
        }
        for (int i = 0; i < entry.costs().size(); i++) {
            // Hover boxes line up with the 13-pixel cost rows from renderLabels and show the item
            // name with needed and owned counts.
            if (isHovering(211, 74 + i * 13, 96, 13, mouseX, mouseY)) {
                final ArcadeOrderCatalog.Cost cost = entry.costs().get(i);
                graphics.renderComponentTooltip(font, List.of(
                        cost.stack().getHoverName(),
                        Component.translatable("kiosk.gui.need", cost.count()),
                        Component.translatable("kiosk.gui.have", ArcadeOrderCatalog.count(
                                minecraft.player, cost.item()))), mouseX, mouseY);
            }
        }
    }

    /**
     * Draws a 16-pixel item at any size by scaling, for example 52 / 16 = 3.25. The push and pop
     * keep the transform from affecting later drawing.
     */
    private void item(final GuiGraphics graphics, final net.minecraft.world.item.ItemStack stack, final int x, final int y, final int size) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        final float scale = size / 16.0F;
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
    }

    /**
     * A pass found in a menu slot: the slot index sent in payloads, its stack and its parsed pass
     * data.
     */
    private record PassRef(int slot, net.minecraft.world.item.ItemStack stack, ArcadePassData data) {}

    private PassRef target() { return passRef(ArcadeKioskMenu.TARGET_PASS_SLOT, menu.getTargetPass()); }

    private PassRef source() {
        return passRef(ArcadeKioskMenu.SOURCE_PASS_SLOT, menu.getSourcePass());
    }

    /**
     * Returns null when the stack carries no pass data; every caller treats null as "no pass
     * inserted".
     */
    private PassRef passRef(final int slot, final net.minecraft.world.item.ItemStack stack) {
        final ArcadePassData data = ArcadePassItem.data(stack);
        return data == null ? null : new PassRef(slot, stack, data);
    }

    /**
     * Looks for a pass in the offhand, in the cursor stack of both menus, in the two pass slots
     * and in the 36 main and hotbar slots.
     */
    private void refreshPasses() {
        if (minecraft.player == null) return;
        hasAnyPass = minecraft.player.getOffhandItem().getItem() instanceof ArcadePassItem
                || menu.getCarried().getItem() instanceof ArcadePassItem
                || minecraft.player.inventoryMenu.getCarried().getItem() instanceof ArcadePassItem
                || menu.getSourcePass().getItem() instanceof ArcadePassItem
                || menu.getTargetPass().getItem() instanceof ArcadePassItem;
        for (int slot = 0; slot < 36; slot++) {
            if (minecraft.player.getInventory().getItem(slot).getItem() instanceof ArcadePassItem) hasAnyPass = true;
        }
        // Any change to the inserted passes cancels a pending transfer confirmation.
        if (!net.minecraft.world.item.ItemStack.matches(observedSource, menu.getSourcePass())
                || !net.minecraft.world.item.ItemStack.matches(observedTarget, menu.getTargetPass())
                || observedStateId != menu.getStateId()) confirmTransfer = false;
        observedSource = menu.getSourcePass().copy();
        observedTarget = menu.getTargetPass().copy();
        observedStateId = menu.getStateId();
    }

    /**
     * Tooltip lines for a pass card: role, name, design, id, then credits and points formatted
     * with grouping.
     */
    private List<Component> passTooltip(final PassRef pass, final boolean source) {
        return List.of(Component.translatable(source ? "kiosk.pass.source" : "kiosk.pass.target"),
                pass.stack().getHoverName(), ArcadePassItem.designName(pass.data()),
                Component.translatable("kiosk.pass.id", pass.data().id().toString()),
                Component.translatable("kiosk.pass.credits", NUMBERS.format(pass.data().credits())),
                Component.translatable("kiosk.pass.points", NUMBERS.format(pass.data().prizePoints())));
    }

    /**
     * Shows the pass slots only on the pass tab. The issue button appears only when the player
     * holds no pass anywhere refreshPasses checks and the target slot is empty. Transfer needs
     * both passes and a source with credits or points.
     */
    private void updatePassWidgets() {
        if (transfer == null) return;
        final boolean passTab = isPassTab();
        menu.setPassSlotVisibility(passTab, passTab);
        issue.visible = passTab && !hasAnyPass && menu.getTargetPass().isEmpty();
        issue.active = cooldown == 0;
        transfer.visible = passTab && !issue.visible;
        final PassRef from = source();
        final PassRef to = target();
        transfer.active = cooldown == 0 && from != null && to != null
                && (from.data().credits() > 0 || from.data().prizePoints() > 0);
        transfer.setMessage(Component.translatable(confirmTransfer
                ? "kiosk.pass.confirm_transfer" : "kiosk.pass.transfer"));
        transfer.setTooltip(Tooltip.create(Component.translatable("kiosk.pass.transfer_hint")));
        final List<ArcadeEconomyConfig.Exchange> rates = ArcadeEconomyConfig.exchangeRates();
        for (int i = 0; i < exchangeButtons.size(); i++) {
            final Button button = exchangeButtons.get(i);
            final ArcadeEconomyConfig.Exchange rate = rates.get(i);
            button.visible = passTab;
            // An exchange needs a target pass, no cooldown and at least one of the material in the
            // player's inventory.
            button.active = to != null && cooldown == 0
                    && ArcadeOrderCatalog.count(minecraft.player, rate.material()) > 0;
            String rateText = "+" + NUMBERS.format(rate.credits());
            // If the full number leaves less than 4 pixels of padding on each side of the 41-pixel
            // button, it switches to short compact form, so 15000 becomes "+15K" and 1500 becomes
            // "+1.5K".
            if (font.width(rateText) > button.getWidth() - 8) {
                final NumberFormat compact = NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
                compact.setMaximumFractionDigits(1);
                rateText = "+" + compact.format(rate.credits());
            }
            button.setMessage(Component.literal(rateText));
            button.setTooltip(Tooltip.create(Component.translatable("kiosk.pass.exchange",
                    new net.minecraft.world.item.ItemStack(rate.material()).getHoverName(), rate.credits())));
        }
    }

    /**
     * Sends the target pass's slot, id and revision along with the material's registry key for the
     * chosen rate.
     */
    private void exchange(final int index) {
        final PassRef pass = target();
        if (pass == null || cooldown != 0) return;
        final ResourceLocation material = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(ArcadeEconomyConfig.exchangeRates().get(index).material());
        PacketDistributor.sendToServer(new ArcadeKioskNetwork.ExchangePayload(
                menu.containerId, pass.slot(), pass.data().id(), pass.data().revision(), material));
        sentAction();
    }

    private void transferSelected() {
        final PassRef from = source();
        final PassRef to = target();
        // Rechecks transfer.active, so a stale click cannot arm or send a transfer the button
        // would refuse.
        if (from == null || to == null || !transfer.active) return;
        // First click only arms the transfer; the second click sends it.
        if (!confirmTransfer) {
            confirmTransfer = true;
            updatePassWidgets();
            return;
        }
        // Both passes go with their slot, id and revision, so the server can match them to what
        // this screen showed.
        PacketDistributor.sendToServer(new ArcadeKioskNetwork.TransferPayload(
                menu.containerId, from.slot(), from.data().id(), from.data().revision(),
                to.slot(), to.data().id(), to.data().revision()));
        confirmTransfer = false;
        sentAction();
    }

    /**
     * Common end of every send: starts the cooldown, shows the next server status and refreshes
     * the buttons so they disable at once.
     */
    private void sentAction() {
        cooldown = 8;
        suppressStatus = false;
        updateOrderButton();
    }

    /**
     * Scales text down to fit the width but never enlarges it: a 180-pixel string fits 139 pixels
     * at a scale of about 0.77. Math.max avoids dividing by zero for empty text.
     */
    private void fit(final GuiGraphics graphics, final Component value, final int x, final int y,
            final int width, final int color) {
        final float scale = Math.min(1.0F, (float) width / Math.max(1, font.width(value)));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, value, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Shows a dash for each balance when the slot holds no pass; credits use ink and points use
     * teal.
     */
    private void balances(final GuiGraphics graphics, final PassRef pass, final int x) {
        fit(graphics, Component.translatable("kiosk.pass.credits",
                pass == null ? "—" : NUMBERS.format(pass.data().credits())), x, 70, 139, INK);
        fit(graphics, Component.translatable("kiosk.pass.points",
                pass == null ? "—" : NUMBERS.format(pass.data().prizePoints())), x, 80, 139, TEAL);
    }

    private void passHeading(final GuiGraphics graphics, final PassRef pass, final boolean source, final int x) {
        graphics.drawString(font, Component.translatable(source
                ? "kiosk.pass.from_label" : "kiosk.pass.to_label"), x, 48, INK, false);
        // A pass is labelled with the first six characters of its id and its item name.
        final Component label = pass == null ? Component.translatable("kiosk.pass.insert")
                : Component.literal(pass.data().id().toString().substring(0, 6) + " · ")
                        .append(pass.stack().getHoverName());
        String shown = label.getString();
        // Labels wider than 112 pixels are cut to 106 pixels and end with an ellipsis.
        if (font.width(shown) > 112) shown = font.plainSubstrByWidth(shown, 106) + "…";
        graphics.drawString(font, shown, x, 58, MUTED, false);
    }

    private void renderPasses(final GuiGraphics graphics) {
        // Source details go on the left card and target details on the right, at the same rows.
        passHeading(graphics, source(), true, 38); passHeading(graphics, target(), false, 192);
        balances(graphics, source(), 14); balances(graphics, target(), 166);
        final List<ArcadeEconomyConfig.Exchange> rates = ArcadeEconomyConfig.exchangeRates();
        for (int i = 0; i < rates.size(); i++) {
            final ArcadeEconomyConfig.Exchange rate = rates.get(i);
            final int y = 90 + i * 13;
            item(graphics, new net.minecraft.world.item.ItemStack(rate.material()), 169, y, 12);
            final int owned = ArcadeOrderCatalog.count(minecraft.player, rate.material());
            // The owned count turns to the error colour at zero, which matches the inactive
            // exchange button beside it.
            fit(graphics, Component.translatable("kiosk.pass.trade_count", owned), 186, y + 2, 73,
                    owned > 0 ? MUTED : ERROR);
        }
        graphics.drawString(font, Component.translatable("kiosk.pass.direction"), 14, 92, TEAL, false);
        // Hint order: the new-pass hint when issuing is offered, then the request to insert both
        // passes, then the confirm prompt while armed, else the transfer hint.
        final String hint = issue.visible ? "kiosk.pass.new_hint" : source() == null || target() == null
                ? "kiosk.pass.insert_both" : confirmTransfer ? "kiosk.pass.confirm_hint" : "kiosk.pass.transfer_hint";
        graphics.drawWordWrap(font, Component.translatable(hint), 14, 124, 139, MUTED);
    }

    /**
     * An 18-pixel frame: a grey border, a white one-pixel edge on the right and bottom, and a
     * 16-pixel grey well.
     */
    private static void drawSlot(final GuiGraphics graphics, final int x, final int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF82969F);
        graphics.fill(x, y, x + 17, y + 17, 0xFFFFFFFF);
        graphics.fill(x, y, x + 16, y + 16, 0xFFC9D6DB);
    }

    /**
     * A tab button whose click calls chooseCategory; the chosen tab is drawn in teal with a darker
     * bottom bar.
     */
    private final class CategoryButton extends Button {
        private final ArcadeOrderCatalog.Category tab;

        private CategoryButton(final int x, final int y, final int width, final int height,
                final ArcadeOrderCatalog.Category tab) {
            super(x, y, width, height, tab.title(), b -> chooseCategory(tab.id()), DEFAULT_NARRATION);
            this.tab = tab;
            setTooltip(Tooltip.create(tab.title()));
        }

        @Override
        protected void renderWidget(final GuiGraphics graphics, final int mouseX,
                final int mouseY, final float partialTick) {
            final boolean chosen = category.equals(tab.id());
            final int background = chosen ? 0xFF287B7B
                    : isHoveredOrFocused() ? 0xFFD2E2E5 : 0xFFE3EAEC;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, background);
            if (chosen) graphics.fill(getX(), getY() + height - 2, getX() + width,
                    getY() + height, 0xFF1D535E);
            // The name is clipped to the button width minus 10 and centred.
            final String name = font.plainSubstrByWidth(tab.title().getString(), width - 10);
            graphics.drawString(font, name, getX() + (width - font.width(name)) / 2,
                    getY() + 5, chosen ? 0xFFFFFF : INK, false);
        }
    }

    /**
     * A list row whose entry is scroll + row, worked out at click and render time, so rows follow
     * scrolling without being rebuilt.
     */
    private final class EntryButton extends Button {
        private final int row;

        private EntryButton(final int x, final int y, final int row) {
            super(x, y, 120, ROW_HEIGHT, Component.empty(),
                    b -> selectEntry(scroll + row), DEFAULT_NARRATION);
            this.row = row;
        }

        @Override
        protected void renderWidget(final GuiGraphics graphics, final int mouseX,
                final int mouseY, final float partialTick) {
            final int index = scroll + row;
            // Draws nothing past the end of the list; refreshRows also hides those rows.
            if (index >= entryCount()) return;
            final boolean chosen = selected == index;
            graphics.fill(getX(), getY(), getX() + width, getY() + height - 1,
                    chosen ? 0xFFC3DFDF : isHoveredOrFocused() ? 0xFFEEF4F5 : 0xFFE0E9EB);
            if (chosen) graphics.fill(getX(), getY(), getX() + 2, getY() + height - 1, 0xFF287B7B);
            graphics.renderItem(entryOutput(index), getX() + 4, getY() + 1);
            final String title = entryTitle(index).getString();
            // Titles wider than 92 pixels are cut to 83 pixels and end with "...", leaving room
            // for the item icon at the left.
            final String shown = font.width(title) > 92
                    ? font.plainSubstrByWidth(title, 83) + "..." : title;
            graphics.drawString(font, shown, getX() + 23, getY() + 6, chosen ? INK : MUTED, false);
        }
    }
}
