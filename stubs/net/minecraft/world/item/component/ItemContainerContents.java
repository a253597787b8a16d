// Stand-in for Minecraft's ItemContainerContents: an immutable list of stacks stored on an item.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private static final Codec<SlotEntry> SLOT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 255).fieldOf("slot").forGetter(SlotEntry::index),
            ItemStack.CODEC.fieldOf("item").forGetter(SlotEntry::item)
    ).apply(instance, SlotEntry::new));
    public static final Codec<ItemContainerContents> CODEC = SLOT_CODEC.listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemContainerContents decode(RegistryFriendlyByteBuf buf) {
            List<ItemStack> items = new ArrayList<>();
            for (int i = buf.readVarInt(); i > 0; i--) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
            return new ItemContainerContents(items);
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemContainerContents contents) {
            buf.writeVarInt(contents.items.size());
            for (ItemStack stack : contents.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };
    private final List<ItemStack> items;
    private final int hashCode;

    /**
     * Takes a list of any length; Minecraft's constructor throws when given more than 256 stacks,
     * and its stream codec caps the list read from the network at 256.
     */
    private ItemContainerContents(List<ItemStack> items) { this.items = List.copyOf(items); this.hashCode = ItemStack.hashStackList(this.items); }

    private static ItemContainerContents fromSlots(List<SlotEntry> slots) {
        int size = slots.stream().mapToInt(SlotEntry::index).max().orElse(-1) + 1;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        for (SlotEntry slot : slots) items.set(slot.index(), slot.item());
        return size == 0 ? EMPTY : new ItemContainerContents(items);
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size() - 1;
        while (last >= 0 && items.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) copies.add(items.get(i).copy());
        return new ItemContainerContents(copies);
    }

    private List<SlotEntry> asSlots() {
        List<SlotEntry> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) slots.add(new SlotEntry(i, items.get(i)));
        return slots;
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy); }
    @Override public boolean equals(Object other) { return this == other || other instanceof ItemContainerContents contents && ItemStack.listMatches(items, contents.items); }
    @Override public int hashCode() { return hashCode; }

    record SlotEntry(int index, ItemStack item) {}
}
