// Stand-in for Minecraft's MerchantMenu: two payment slots and a result slot driven by the selected offer.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final TradeContainer tradeContainer = new TradeContainer();
    private int selectionHint;
    private MerchantOffer activeOffer;

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(null, containerId);
        this.trader = trader;
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new Slot(tradeContainer, 2, 220, 37) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            // Unlike the game's result slot, taking a trade here awards no trade statistic or
            // merchant XP.
            @Override public void onTake(Player player, ItemStack stack) {
                MerchantOffer offer = activeOffer;
                if (offer != null) {
                    ItemStack a = tradeContainer.getItem(0), b = tradeContainer.getItem(1);
                    if (offer.take(a, b) || offer.take(b, a)) {
                        trader.notifyTrade(offer);
                        tradeContainer.setItem(0, a);
                        tradeContainer.setItem(1, b);
                    }
                }
                updateSellItem();
            }
        });
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col + row * 9 + 9, 108 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 108 + col * 18, 142));
    }

    public void setSelectionHint(int currentRecipeIndex) { selectionHint = currentRecipeIndex; updateSellItem(); }
    public MerchantOffers getOffers() { return trader.getOffers(); }

    private void updateSellItem() {
        activeOffer = null;
        ItemStack result = ItemStack.EMPTY;
        ItemStack a = tradeContainer.getItem(0), b = tradeContainer.getItem(1);
        MerchantOffers offers = trader.getOffers();
        if (!a.isEmpty() || !b.isEmpty()) {
            // Only the hinted offer is tried; the game's, for hint 0 or out of range, searches all
            // offers and also tells the trader the new result.
            MerchantOffer offer = selectionHint >= 0 && selectionHint < offers.size() ? offers.get(selectionHint) : null;
            if (offer != null && !offer.isOutOfStock() && (offer.satisfiedBy(a, b) || offer.satisfiedBy(b, a))) {
                activeOffer = offer;
                result = offer.assemble();
            }
        }
        tradeContainer.setResult(result);
    }

    @Override public boolean stillValid(Player player) { return trader.getTradingPlayer() == player; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        // Shift-clicking from the inventory fills the two payment slots here; the game's only
        // moves stacks between main inventory and hotbar.
        if (!(index < 3 ? moveItemStackTo(stack, 3, 39, true) : moveItemStackTo(stack, 0, 2, false))) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        for (int i = 0; i < 2; i++) {
            ItemStack stack = tradeContainer.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /** MerchantContainer: payment changes recompute the result. */
    private final class TradeContainer extends SimpleContainer {
        TradeContainer() { super(3); }
        void setResult(ItemStack stack) { super.setItem(2, stack); }
        @Override public void setItem(int slot, ItemStack stack) { super.setItem(slot, stack); if (slot < 2) updateSellItem(); }
        @Override public ItemStack removeItem(int slot, int amount) {
            ItemStack removed = super.removeItem(slot, amount);
            if (slot < 2) updateSellItem();
            return removed;
        }
    }
}
