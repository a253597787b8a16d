// Stand-in for Minecraft's AbstractContainerMenu: slots, carried stack, plain click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    @Nullable private ContainerSynchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private final it.unimi.dsi.fastutil.ints.IntArrayList remoteData = new it.unimi.dsi.fastutil.ints.IntArrayList();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }
    public void setData(int id, int data) {
        for (ContainerData d : dataSlots) { if (id < d.getCount()) { d.set(id, data); return; } id -= d.getCount(); }
    }
    public Slot getSlot(int slotId) { return slots.get(slotId); }
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> list = NonNullList.create();
        for (Slot slot : slots) list.add(slot.getItem());
        return list;
    }
    /** Sends slot, carried and data changes since the last send to the synchronizer, if one is set (the server side of an open menu). */
    public void broadcastChanges() {
        // Slot and data listeners, which the game's menu also fires here, do not exist in this
        // stub, so only the synchronizer hears of changes.
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            while (remoteSlots.size() <= i) remoteSlots.add(ItemStack.EMPTY);
            if (!ItemStack.matches(remoteSlots.get(i), stack)) { remoteSlots.set(i, stack.copy()); synchronizer.sendSlotChange(this, i, stack.copy()); }
        }
        if (!ItemStack.matches(remoteCarried, carried)) { remoteCarried = carried.copy(); synchronizer.sendCarriedChange(this, carried.copy()); }
        int[] values = dataValues();
        for (int i = 0; i < values.length; i++) {
            if (i >= remoteData.size()) remoteData.add(values[i]);
            else if (remoteData.getInt(i) != values[i]) remoteData.set(i, values[i]);
            else continue;
            synchronizer.sendDataChange(this, i, values[i]);
        }
    }
    public void sendAllDataToRemote() {
        remoteSlots.clear();
        for (Slot slot : slots) remoteSlots.add(slot.getItem().copy());
        remoteCarried = carried.copy();
        remoteData.clear();
        for (int value : dataValues()) remoteData.add(value);
        if (synchronizer != null) synchronizer.sendInitialData(this, NonNullList.of(ItemStack.EMPTY, remoteSlots.stream().map(ItemStack::copy).toArray(ItemStack[]::new)), remoteCarried.copy(), remoteData.toIntArray());
    }
    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; sendAllDataToRemote(); }
    private int[] dataValues() {
        it.unimi.dsi.fastutil.ints.IntArrayList values = new it.unimi.dsi.fastutil.ints.IntArrayList();
        for (ContainerData d : dataSlots) for (int i = 0; i < d.getCount(); i++) values.add(d.get(i));
        return values.toIntArray();
    }
    /** Client side: the full contents sent when the menu opens. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }
    /** Client side: one slot change. */
    public void setItem(int slotId, int stateId, ItemStack stack) { getSlot(slotId).set(stack); this.stateId = stateId; }
    public int getStateId() { return stateId; }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /**
     * Only QUICK_MOVE, PICKUP and THROW clicks act here; SWAP, CLONE, QUICK_CRAFT dragging and
     * PICKUP_ALL do nothing, whereas the game handles each of them, and item click overrides such
     * as bundles are skipped too.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) player.drop(button == 0 ? carried.copyAndClear() : carried.split(1), true);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
                return;
            }
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) carried = orEmpty(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int amount = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> { carried = taken; slot.onTake(player, taken); });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) carried = orEmpty(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                    else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack old = here; slot.setByPlayer(carried, old); carried = old; }
                } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int room = carried.getMaxStackSize() - carried.getCount();
                    slot.tryRemove(here.getCount(), room, player).ifPresent(taken -> { carried.grow(taken.getCount()); slot.onTake(player, taken); });
                }
            }
            slot.setChanged();
        } else if (clickType == ClickType.THROW) {
            if (!carried.isEmpty() || slotId < 0) return;
            Slot slot = slots.get(slotId);
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            if (!thrown.isEmpty()) player.drop(thrown, true);
        }
    }

    private static ItemStack orEmpty(ItemStack stack) { return stack.isEmpty() ? ItemStack.EMPTY : stack; }

    public void removed(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer && !carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            // As the game does: a dead or disconnected player drops the cursor stack, a live one gets it back.
            if (player.isAlive() && !serverPlayer.hasDisconnected()) player.getInventory().placeItemBackInInventory(stack);
            else player.drop(stack, false);
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int total = here.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(here);
                    if (total <= max) { stack.setCount(0); here.setCount(total); slot.setChanged(); moved = true; }
                    else if (here.getCount() < max) { stack.shrink(max - here.getCount()); here.setCount(max); slot.setChanged(); moved = true; }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
