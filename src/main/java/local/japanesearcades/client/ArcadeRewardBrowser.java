/*
 * Builds and runs the prize-browsing pane of the kiosk screen. It lays out category buttons, a
 * search box, sort and affordable toggles, a paged grid of prize tiles, an inventory toggle and a
 * detail panel, and registers each widget through the owning screen. Offers come from a catalog
 * snapshot that filter narrows by category, query, sort and current points into the offers list.
 * The page and selectedId fields index into that list, and updateWidgets pushes this state into
 * widget visibility, labels and enablement. init must run before tick, rendering or key handling,
 * because those use the widgets it creates.
 */
package local.japanesearcades.client;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import local.japanesearcades.ArcadeKioskMenu;
import local.japanesearcades.ArcadePassData;
import local.japanesearcades.ArcadePassItem;
import local.japanesearcades.ArcadePrizeCatalog;
import local.japanesearcades.MobFigureBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;

final class ArcadeRewardBrowser {
    private static final int INK = 0x22394D;
    private static final int MUTED = 0x647680;
    private static final int TEAL = 0x287B7B;
    private static final int SUCCESS = 0x24734A;
    private static final int ERROR = 0xAF3744;
    /**
     * US integer format with grouping, so 12345 points shows as "12,345".
     */
    private static final NumberFormat NUMBERS = NumberFormat.getIntegerInstance(Locale.US);

    private final ArcadeKioskScreen screen;
    private final ArcadeKioskMenu menu;
    private final Font font = Minecraft.getInstance().font;
    private final List<RewardTile> tiles = new ArrayList<>();
    private List<ArcadePrizeCatalog.Offer> catalog = List.of();
    private List<ArcadePrizeCatalog.Offer> offers = List.of();
    private final Map<ResourceLocation, Component> shortNames = new HashMap<>();
    private ArcadePrizeCatalog.Category category = ArcadePrizeCatalog.Category.ALL;
    private ArcadePrizeCatalog.Sort sort = ArcadePrizeCatalog.Sort.NAME;
    private String query = "";
    private boolean affordableOnly;
    private boolean inventoryOpen;
    /**
     * Balance the current offer list was filtered against; tick compares each new balance with it
     * to notice changes.
     */
    private long observedPoints = Long.MIN_VALUE;
    /**
     * The selection is kept by id rather than by index so that it survives re-sorting and
     * refiltering.
     */
    private ResourceLocation selectedId;
    private int page;
    private int columns;
    private int rows;
    private int pageSize;
    private int x;
    private int y;
    private int width;
    private int height;
    private int gridWidth;
    private int cellWidth;
    private int cellHeight;
    private int detailX;
    private EditBox search;
    private Button previous;
    private Button next;
    private Button inventory;
    private Button redeem;
    private Button sortButton;
    private Button affordable;
    private Button clear;
    private Button reset;

    ArcadeRewardBrowser(ArcadeKioskScreen screen) {
        this.screen = screen;
        this.menu = (ArcadeKioskMenu) screen.getMenu();
    }

    /**
     * Example: width 400 and height 300 give gridWidth 246, columns 246/46 = 5, rows 162/46 = 3,
     * pageSize 15, cells 49 by 53, and a detail panel starting 264 pixels in. There are never
     * fewer than 3 columns or 2 rows.
     */
    void init(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The right-hand detail panel takes a fixed strip; the prize grid fills the rest.
        gridWidth = width - 154;
        detailX = x + width - 136;
        columns = Math.max(3, gridWidth / 46);
        rows = Math.max(2, (height - 138) / 46);
        pageSize = columns * rows;
        cellWidth = gridWidth / columns;
        cellHeight = (height - 140) / rows;
        // init can run again on the same browser; the tile list is rebuilt for the new layout,
        // while query, category, sort, page and selection stay in their fields.
        tiles.clear();
        // The catalog must be snapshotted before the group buttons are built, because each button
        // counts its offers from it.
        snapshotCatalog();

        for (ArcadePrizeCatalog.Category group : ArcadePrizeCatalog.Category.values()) {
            // Category buttons share the row evenly; with width 400 each gets 380 divided by the
            // number of categories, less 2 pixels of gap.
            int buttonWidth = (width - 20) / ArcadePrizeCatalog.Category.values().length;
            screen.addBrowserWidget(new GroupButton(
                    x + 10 + group.ordinal() * buttonWidth,
                    y + 46,
                    buttonWidth - 2,
                    group));
        }

        search = screen.addBrowserWidget(new EditBox(font, x + 11, y + 68, width - 44, 18,
                Component.translatable("kiosk.prize.search")));
        search.setMaxLength(80);
        search.setHint(Component.translatable("kiosk.prize.search"));
        // The saved query is restored before the responder is attached, so rebuilding the layout
        // does not reset to the first page.
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            filter(true);
        });

        // Clearing the box fires the responder, which empties query and refilters from page one.
        clear = button("kiosk.prize.clear", x + width - 29, y + 68, 18, button -> search.setValue(""));
        clear.setMessage(Component.literal("×"));
        clear.setTooltip(Tooltip.create(Component.translatable("kiosk.prize.clear")));

        sortButton = button("kiosk.prize.sort.name", x + 10, y + 90, 116, button -> {
            // Steps to the next sort order, wrapping from the last enum value back to the first.
            sort = ArcadePrizeCatalog.Sort.values()[(sort.ordinal() + 1)
                    % ArcadePrizeCatalog.Sort.values().length];
            filter(true);
        });
        affordable = button("kiosk.prize.affordable", x + 130, y + 90, 94, button -> {
            affordableOnly = !affordableOnly;
            filter(true);
        });

        // Tiles fill row by row: with 5 columns, tile 7 sits in column 2 of row 1.
        for (int index = 0; index < pageSize; index++) {
            RewardTile tile = new RewardTile(x + 10 + (index % columns) * cellWidth,
                    y + 112 + (index / columns) * cellHeight, index);
            tiles.add(screen.addBrowserWidget(tile));
        }

        // Showing the inventory hides every tile and the paging buttons through updateWidgets, and
        // tells the menu to show the client slots.
        inventory = button("kiosk.prize.inventory", x + 10, y + height - 25, 72, button -> {
            inventoryOpen = !inventoryOpen;
            menu.setClientInventoryVisible(inventoryOpen);
            updateWidgets();
        });
        previous = button("kiosk.prize.previous", x + 88, y + height - 25, 18, button -> changePage(page - 1));
        previous.setMessage(Component.literal("<"));
        previous.setTooltip(Tooltip.create(Component.translatable("kiosk.prize.previous")));
        next = button("kiosk.prize.next", x + 10 + gridWidth - 18, y + height - 25, 18,
                button -> changePage(page + 1));
        next.setMessage(Component.literal(">"));
        next.setTooltip(Tooltip.create(Component.translatable("kiosk.prize.next")));

        // Redeeming only passes the selected id to the screen; whether the press is allowed is
        // decided by the active flag set in updateWidgets.
        redeem = button("kiosk.prize.redeem", detailX + 6, y + height - 25, 114, button -> {
            ArcadePrizeCatalog.Offer selected = selected();
            if (selected != null) {
                screen.redeemPrize(selected.entry().id());
            }
        });

        // Shown only when nothing matches; it restores every filter to its default.
        reset = button("kiosk.prize.reset", x + 18, y + 176, gridWidth - 16, button -> {
            category = ArcadePrizeCatalog.Category.ALL;
            affordableOnly = false;
            sort = ArcadePrizeCatalog.Sort.NAME;
            query = "";
            search.setValue("");
            filter(true);
        });

        // Centre the 162-pixel wide player inventory grid within the prize area.
        int gridX = 10 + (gridWidth - 162) / 2;
        menu.layoutClientSlots(gridX, 130, inventoryOpen, 17, 48,
                width - 129, 114);
        menu.setPassSlotVisibility(false, true);
        // Not a first-page filter, so after a relayout the previous page and selection are kept,
        // with the page clamped to the new page count.
        filter(false);
    }

    private Button button(String key, int x, int y, int width, Button.OnPress action) {
        return screen.addBrowserWidget(Button.builder(Component.translatable(key), action)
                .bounds(x, y, width, 18)
                .build());
    }

    private ArcadePassData pass() {
        return ArcadePassItem.data(menu.getTargetPass());
    }

    /**
     * Returns -1 without a pass, which is below any positive price, so nothing counts as
     * affordable.
     */
    private long points() {
        ArcadePassData pass = pass();
        return pass == null ? -1 : pass.prizePoints();
    }

    private int pageCount() {
        // Ceiling division with a floor of 1: 16 offers on 15-tile pages give 2 pages, and an
        // empty list still has one page, which keeps clamp bounds valid.
        return Math.max(1, (offers.size() + pageSize - 1) / pageSize);
    }

    /**
     * Null when nothing is selected or the selected offer has been filtered out of the current
     * list.
     */
    private ArcadePrizeCatalog.Offer selected() {
        return selectedId == null ? null : offers.stream()
                .filter(offer -> offer.entry().id().equals(selectedId)).findFirst().orElse(null);
    }

    /**
     * Caches the tile label for each offer: mob figure blocks use the entity's translated name,
     * everything else the offer title.
     */
    private void snapshotCatalog() {
        catalog = ArcadePrizeCatalog.snapshot();
        shortNames.clear();
        for (ArcadePrizeCatalog.Offer offer : catalog) {
            Component name = offer.output().getItem() instanceof BlockItem block
                    && block.getBlock() instanceof MobFigureBlock
                    ? Component.translatable("entity.minecraft." + ((MobFigureBlock) block.getBlock()).mob())
                    : offer.title();
            shortNames.put(offer.entry().id(), name);
        }
    }

    /**
     * With firstPage true, it goes to page 0 and selects that page's first offer. Otherwise it
     * clamps the page and, if the selection still exists, moves to the page that holds it. If the
     * selection is gone, it picks the first offer of the clamped page: 20 offers on 15-tile pages
     * with page 1 select index 15. The clamp keeps that index inside the list.
     */
    private void filter(boolean firstPage) {
        observedPoints = points();
        offers = ArcadePrizeCatalog.browse(catalog, category, query, sort,
                observedPoints, affordableOnly);
        page = firstPage ? 0 : Mth.clamp(page, 0, pageCount() - 1);
        if (firstPage || selected() == null) {
            selectedId = offers.isEmpty() ? null : offers.get(page * pageSize).entry().id();
        } else {
            for (int index = 0; index < offers.size(); index++) {
                if (offers.get(index).entry().id().equals(selectedId)) {
                    page = index / pageSize;
                    break;
                }
            }
        }
        // Only a first-page filter notifies the screen here; select notifies it on its own path.
        if (firstPage) {
            screen.browserSelectionChanged();
        }
        updateWidgets();
    }

    /**
     * Clamps the index into the list, so -1 becomes 0. The page follows the index and focus moves
     * to the matching tile: index 17 on 15-tile pages gives page 1, tile 2.
     */
    private void select(int index) {
        if (offers.isEmpty()) {
            return;
        }
        index = Mth.clamp(index, 0, offers.size() - 1);
        selectedId = offers.get(index).entry().id();
        page = index / pageSize;
        screen.browserSelectionChanged();
        updateWidgets();
        screen.setFocused(tiles.get(index % pageSize));
    }

    /**
     * Jumps to the first offer of the clamped page; paging is ignored while the inventory is
     * shown.
     */
    private void changePage(int requested) {
        if (!inventoryOpen) {
            select(Mth.clamp(requested, 0, pageCount() - 1) * pageSize);
        }
    }

    /**
     * A price change re-snapshots the catalog but keeps the page and selection. A balance change
     * only refilters when the affordable filter is on. Widgets are refreshed every tick so that
     * redeem enablement follows the balance and the cooldown.
     */
    void tick() {
        if (ArcadePrizeCatalog.pricesChanged(catalog)) {
            snapshotCatalog();
            filter(false);
        } else if (points() != observedPoints) {
            observedPoints = points();
            if (affordableOnly) {
                filter(false);
            }
        }
        updateWidgets();
    }

    /**
     * The early return after the tile loop covers calls made before init has created the buttons
     * below.
     */
    private void updateWidgets() {
        for (int index = 0; index < tiles.size(); index++) {
            RewardTile tile = tiles.get(index);
            int absolute = page * pageSize + index;
            // A tile shows only when the inventory is hidden and its absolute index falls inside
            // the offer list.
            tile.visible = !inventoryOpen && absolute < offers.size();
            if (tile.visible) {
                ArcadePrizeCatalog.Offer offer = offers.get(absolute);
                tile.setMessage(Component.translatable("kiosk.prize.offer", offer.title(), price(offer)));
            }
        }
        if (redeem == null) {
            return;
        }
        ArcadePrizeCatalog.Offer selected = selected();
        // Offers priced 0 or less, which are shown with a dash, can never be redeemed. The tooltip
        // reason is chosen in order: no pass, then no selection, then the missing-points message.
        redeem.active = selected != null && points() >= selected.price()
                && selected.price() > 0 && !screen.purchaseCoolingDown();
        redeem.setTooltip(redeem.active ? null : Tooltip.create(
                Component.translatable(pass() == null ? "kiosk.prize.insert_hint"
                        : selected == null ? "kiosk.prize.choose" : "kiosk.prize.missing")));
        inventory.setMessage(Component.translatable(inventoryOpen ? "kiosk.prize.browse"
                : pass() == null ? "kiosk.prize.insert_pass" : "kiosk.prize.inventory"));
        inventory.setTooltip(Tooltip.create(Component.translatable("kiosk.prize.inventory_hint")));
        // Paging buttons hide along with the tiles while the inventory is shown.
        previous.visible = next.visible = !inventoryOpen;
        previous.active = page > 0;
        next.active = page + 1 < pageCount();
        sortButton.setMessage(sort.title());
        sortButton.setTooltip(Tooltip.create(sort.title()));
        affordable.setMessage(Component.literal(affordableOnly ? "[x] " : "[ ] ")
                .append(Component.translatable("kiosk.prize.affordable")));
        affordable.setTooltip(Tooltip.create(Component.translatable("kiosk.prize.affordable_hint")));
        clear.active = !query.isEmpty();
        reset.visible = !inventoryOpen && offers.isEmpty();
    }

    void renderBackground(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable("kiosk.prize.title"), x + 11, y + 8, INK, false);
        int status = screen.browserStatus();
        // A positive status from the screen replaces the catalog total: 1 is drawn in green,
        // higher values in red, and 0 or less shows the total in grey.
        Component statusText = status > 0 ? Component.translatable("kiosk.gui.status." + status)
                : Component.translatable("kiosk.prize.total", catalog.size());
        fit(graphics, statusText, x + 134, y + 8, width - 145,
                status == 1 ? SUCCESS : status > 1 ? ERROR : MUTED, true);

        graphics.fill(x + 10, y + 111, x + 10 + gridWidth, y + height - 29, 0xFFDDE6E8);
        graphics.fill(detailX, y + 111, x + width - 10, y + height - 5, 0xFFF9FBFB);
        fit(graphics, Component.translatable("kiosk.prize.results", offers.size()),
                x + 229, y + 95, width - 239, MUTED, true);

        if (inventoryOpen) {
            graphics.drawString(font, Component.translatable("container.inventory"), x + 16, y + 116, INK, false);
            if (height >= 275) {
                graphics.drawWordWrap(font, Component.translatable("kiosk.prize.inventory_hint"),
                        x + 18, y + 217, gridWidth - 16, MUTED);
            }
        } else if (offers.isEmpty()) {
            graphics.drawWordWrap(font, Component.translatable("kiosk.prize.no_results"), x + 19,
                    y + 126, gridWidth - 18, INK);
            graphics.drawWordWrap(font, Component.translatable(affordableOnly && pass() == null
                    ? "kiosk.prize.insert_hint" : "kiosk.prize.no_results_hint"),
                    x + 19, y + 145, gridWidth - 18, MUTED);
        } else {
            Component page = Component.translatable("kiosk.prize.page", this.page + 1, pageCount());
            // The page label fits between the previous and next buttons, gridWidth - 118 pixels
            // wide, so 128 when gridWidth is 246.
            fit(graphics, page, x + 108, y + height - 19, x + 10 + gridWidth - 20 - (x + 108),
                    MUTED, false);
        }

        graphics.fill(detailX + 4, y + 112, detailX + 122, y + 136, 0xFFE0E9EB);
        graphics.drawString(font, Component.translatable(pass() == null
                ? "kiosk.prize.pass" : "kiosk.prize.balance"),
                detailX + 30, y + 114, MUTED, false);
        fit(graphics, pass() == null ? Component.translatable("kiosk.pass.insert")
                : Component.literal(NUMBERS.format(points())), detailX + 30, y + 125, 88,
                TEAL, false);
        ArcadePrizeCatalog.Offer selected = selected();
        if (selected != null) {
            List<FormattedCharSequence> title = font.split(selected.title(), 114);
            for (int line = 0; line < Math.min(2, title.size()); line++) {
                graphics.drawString(font, title.get(line), detailX + 6, y + 143 + line * 10,
                        INK, false);
            }
            // Below 280 pixels the item is drawn 34 pixels wide at the bottom left with the cost
            // beside it. Otherwise it is centred under the title at min(72, height - 232), so 68
            // pixels when the height is 300.
            boolean compact = height < 280;
            int size = compact ? 34 : Math.min(72, height - 232);
            int itemX = compact ? detailX + 7 : detailX + (126 - size) / 2;
            int itemY = compact ? y + height - 67 : y + 167;
            graphics.pose().pushPose();
            graphics.pose().translate(itemX, itemY, 0);
            // Items render at 16 pixels, so the pose is scaled by size/16.
            graphics.pose().scale(size / 16f, size / 16f, 1);
            graphics.renderItem(selected.output(), 0, 0);
            graphics.pose().popPose();
            int costX = compact ? detailX + 48 : detailX + 8;
            int costY = y + height - 57;
            graphics.drawString(font, Component.translatable("kiosk.prize.cost"), costX, costY, MUTED, false);
            fit(graphics, price(selected), costX, costY + 12, compact ? 73 : 108,
                    points() >= selected.price() && selected.price() > 0 ? SUCCESS : ERROR, false);
        } else {
            graphics.drawWordWrap(font, Component.translatable("kiosk.prize.choose"),
                    detailX + 8, y + 146, 108, MUTED);
        }

        // Slot backgrounds are drawn only for active slots; slot positions are relative to the
        // pane.
        menu.slots.stream().filter(Slot::isActive)
                .forEach(slot -> drawSlot(graphics, x + slot.x, y + slot.y));
    }

    /**
     * A tile under the mouse takes priority and ends the method. The detail-panel and balance-box
     * tooltips are checked separately after it.
     */
    void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        for (RewardTile tile : tiles) {
            if (tile.visible && tile.isMouseOver(mouseX, mouseY)) {
                tooltip(graphics, offers.get(page * pageSize + tile.offset), mouseX, mouseY);
                return;
            }
        }
        ArcadePrizeCatalog.Offer selected = selected();
        if (selected != null && inside(mouseX, mouseY, detailX + 4, y + 141, 118, height - 171)) {
            tooltip(graphics, selected, mouseX, mouseY);
        }
        if (inside(mouseX, mouseY, detailX + 29, y + 112, 92, 24)) {
            graphics.renderTooltip(font, pass() == null
                            ? Component.translatable("kiosk.prize.insert_hint")
                            : menu.getTargetPass().getHoverName(), mouseX, mouseY);
        }
    }

    private void tooltip(GuiGraphics graphics, ArcadePrizeCatalog.Offer offer, int mouseX, int mouseY) {
        graphics.renderComponentTooltip(font, List.of(offer.title(),
                offer.entry().category().title(),
                Component.translatable("kiosk.prize.tooltip_cost", price(offer))), mouseX, mouseY);
    }

    /**
     * Scrolling up (a positive value) goes back a page. Any scroll over the grid is consumed, even
     * with no vertical movement.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double vertical) {
        if (!inventoryOpen && inside(mouseX, mouseY, x + 10, y + 111, gridWidth, height - 138)) {
            if (vertical != 0) {
                changePage(page - (int) Math.signum(vertical));
            }
            return true;
        }
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Ctrl+F focuses the search box and selects its whole text by putting the cursor at the
        // end and the highlight at 0.
        if (keyCode == InputConstants.KEY_F && Screen.hasControlDown()) {
            screen.setFocused(search);
            search.setFocused(true);
            search.moveCursorToEnd(false);
            search.setHighlightPos(0);
            return true;
        }
        // While searching, Tab is passed on for focus navigation and Escape only drops focus.
        // Every other key goes to the box and is consumed.
        if (search.isFocused()) {
            if (keyCode == InputConstants.KEY_TAB) {
                return false;
            }
            if (keyCode == InputConstants.KEY_ESCAPE) {
                screen.setFocused(null);
                search.setFocused(false);
            } else {
                search.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        if (inventoryOpen || offers.isEmpty()) {
            return false;
        }
        boolean directional = keyCode == InputConstants.KEY_LEFT || keyCode == InputConstants.KEY_RIGHT
                || keyCode == InputConstants.KEY_UP || keyCode == InputConstants.KEY_DOWN;
        // Arrow keys are left to any focused widget other than a tile; paging, Home and End still
        // move the selection.
        if (directional && screen.getFocused() != null && !(screen.getFocused() instanceof RewardTile)) {
            return false;
        }
        // Falls back to index 0 when the selection is not in the list.
        int current = 0;
        for (int index = 0; index < offers.size(); index++) {
            if (offers.get(index).entry().id().equals(selectedId)) {
                current = index;
                break;
            }
        }
        int next = switch (keyCode) {
            case InputConstants.KEY_LEFT -> current - 1;
            case InputConstants.KEY_RIGHT -> current + 1;
            // Up and down move by one row: index 7 with 5 columns goes up to 2. Targets out of
            // range are clamped by select.
            case InputConstants.KEY_UP -> current - columns;
            case InputConstants.KEY_DOWN -> current + columns;
            case InputConstants.KEY_PAGEUP -> current - pageSize;
            case InputConstants.KEY_PAGEDOWN -> current + pageSize;
            case InputConstants.KEY_HOME -> 0;
            case InputConstants.KEY_END -> offers.size() - 1;
            // Integer.MIN_VALUE marks a key this browser does not handle.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) {
            return false;
        }
        select(next);
        return true;
    }

    private Component price(ArcadePrizeCatalog.Offer offer) {
        return offer.price() > 0 ? Component.literal(NUMBERS.format(offer.price())) : Component.literal("—");
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Draws the plain string, cut at the width with an ellipsis added when it is too wide. The
     * right flag aligns the end of the text to x + width.
     */
    private void fit(GuiGraphics graphics, Component text, int x, int y, int width, int color, boolean right) {
        String raw = text.getString();
        String value = font.width(raw) <= width ? raw
                : font.plainSubstrByWidth(raw, Math.max(0, width - font.width("…"))) + "…";
        graphics.drawString(font, value, right ? x + width - font.width(value) : x, y, color, false);
    }

    /**
     * Draws an 18-pixel dark border, then a white square and a grey square offset by one pixel,
     * which leaves a white edge on the right and bottom.
     */
    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF82969F);
        graphics.fill(x, y, x + 17, y + 17, 0xFFFFFFFF);
        graphics.fill(x, y, x + 16, y + 16, 0xFFC9D6DB);
    }

    /**
     * The offer count in the tooltip is computed once, from the catalog snapshot taken when the
     * button is built.
     */
    private final class GroupButton extends Button {
        private final ArcadePrizeCatalog.Category group;

        GroupButton(int x, int y, int width, ArcadePrizeCatalog.Category group) {
            super(x, y, width, 17, group.title(), button -> {
                category = group;
                filter(true);
            }, DEFAULT_NARRATION);
            this.group = group;
            long count = catalog.stream().filter(offer -> group == ArcadePrizeCatalog.Category.ALL
                    || offer.entry().category() == group).count();
            setTooltip(Tooltip.create(Component.translatable("kiosk.prize.group_count",
                    group.title(), count)));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            boolean chosen = category == group;
            graphics.fill(getX(), getY(), getX() + width, getY() + height,
                    chosen ? 0xFF287B7B : isHoveredOrFocused() ? 0xFFD2E2E5 : 0xFFE0E9EB);
            Component text = Component.translatable("kiosk.prize.category." + group.id() + ".short");
            // Shrinks the label to fit width - 5 but never enlarges it. A 60-pixel label on a
            // 40-pixel button is scaled to 35/60, about 0.58.
            float scale = Math.min(1f, (width - 5f) / Math.max(1, font.width(text)));
            graphics.pose().pushPose();
            graphics.pose().translate(getX() + (width - font.width(text) * scale) / 2f, getY() + 5, 0);
            graphics.pose().scale(scale, scale, 1f);
            graphics.drawString(font, text, 0, 0, chosen ? 0xFFFFFF : INK, false);
            graphics.pose().popPose();
        }
    }

    /**
     * offset is the tile's fixed position on the page; the shown offer is page * pageSize +
     * offset, so every tile follows page changes.
     */
    private final class RewardTile extends Button {
        private final int offset;

        RewardTile(int x, int y, int offset) {
            super(x, y, cellWidth - 2, cellHeight - 2, Component.empty(), button -> select(
                    page * pageSize + offset), DEFAULT_NARRATION);
            this.offset = offset;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            int absolute = page * pageSize + offset;
            // On the last page there can be more tiles than offers left.
            if (absolute >= offers.size()) {
                return;
            }
            ArcadePrizeCatalog.Offer offer = offers.get(absolute);
            boolean chosen = offer.entry().id().equals(selectedId);
            graphics.fill(getX(), getY(), getX() + width, getY() + height,
                    chosen ? 0xFF287B7B : isHoveredOrFocused() ? 0xFFFDFEFE : 0xFFEAF0F1);
            if (chosen || isFocused()) {
                graphics.renderOutline(getX(), getY(), width, height,
                        chosen ? 0xFF1D535E : 0xFF287B7B);
            }
            // Tiles under 50 pixels tall get a 20-pixel icon, taller ones 26.
            int iconSize = height < 50 ? 20 : 26;
            graphics.pose().pushPose();
            graphics.pose().translate(getX() + (width - iconSize) / 2f, getY() + 2, 0);
            graphics.pose().scale(iconSize / 16f, iconSize / 16f, 1);
            graphics.renderItem(offer.output(), 0, 0);
            graphics.pose().popPose();
            fit(graphics, shortNames.get(offer.entry().id()), getX() + 3, getY() + height - 22,
                    width - 6, chosen ? 0xFFFFFF : INK, false);
            Component price = price(offer);
            String priceText = price.getString();
            // The price is centred with at least a 3-pixel margin, and drawn green only when the
            // balance covers a positive price.
            fit(graphics, price, getX() + Math.max(3, (width - font.width(priceText)) / 2),
                    getY() + height - 11, width - 6,
                    chosen ? 0xFFFFFF : points() >= offer.price() && offer.price() > 0 ? SUCCESS : MUTED,
                    false);
        }
    }
}
