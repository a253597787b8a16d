// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour (36-39) and the offhand (40), with the real add/merge rules.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SELECTION_SIZE = 9, SLOT_OFFHAND = 40, NOT_FOUND_INDEX = -1;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }
    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin) && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }
    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }
    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }
    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack target = getItem(slot);
        if (target.isEmpty()) { target = stack.copyWithCount(0); setItem(slot, target); }
        int moved = Math.min(count, getMaxStackSize(target) - target.getCount());
        if (moved == 0) return count;
        // Minecraft also gives the grown stack a pop time of 5 for the pickup animation, but this
        // stub does not.
        target.grow(moved);
        return count - moved;
    }
    public boolean add(ItemStack stack) { return add(-1, stack); }
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) { items.set(slot, stack.copy()); stack.setCount(0); return true; }
            if (player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }
    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) { player.drop(stack, false); return; }
            int moved = stack.getMaxStackSize() - getItem(slot).getCount();
            // The sendPacket flag is ignored. Minecraft sends the changed slot to a server
            // player's client when the flag is true, while this stub only bumps the change
            // counter.
            if (add(slot, stack.split(moved))) setChanged();
        }
    }
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.EMPTY); return; }
    }
    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    private NonNullList<ItemStack> listFor(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : listFor(slot).get(indexFor(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < getContainerSize()) listFor(slot).set(indexFor(slot), stack); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        return s.isEmpty() || count <= 0 ? ItemStack.EMPTY : s.split(count);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    @Override public void setChanged() { timesChanged++; }
    @Override public boolean stillValid(Player player) { return player.isAlive() && player.canInteractWithEntity(this.player, 4.0); }
    @Override public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }
    public Component getName() { return Component.translatable("container.inventory"); }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? i - 36 + 100 : 150));
            list.add(s.save(player.registryAccess(), tag));
        }
        return list;
    }
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int raw = tag.getByte("Slot") & 255;
            ItemStack s = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (raw < 36) items.set(raw, s); else if (raw >= 100 && raw < 104) armor.set(raw - 100, s); else if (raw == 150) offhand.set(0, s);
        }
    }
}
