// Stand-in for Minecraft's CustomData: an immutable CompoundTag component.
package net.minecraft.world.item.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private static final Codec<CompoundTag> TAG_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(CompoundTag tag, DynamicOps<T> ops, T prefix) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag.copy())); }
        @Override public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag ? DataResult.success(Pair.of(tag, input)) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    /**
     * Reads only a compound; Minecraft's codec also accepts an SNBT string.
     */
    public static final Codec<CustomData> CODEC = TAG_CODEC.xmap(CustomData::of, data -> data.tag);
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.map(CustomData::new, data -> data.tag);
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData data = stack.getOrDefault(type, EMPTY).update(updater);
        if (data.tag.isEmpty()) stack.remove(type); else stack.set(type, data);
    }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type); else stack.set(type, of(tag));
    }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = tag.copy();
        updater.accept(copy);
        return new CustomData(copy);
    }

    public boolean loadInto(BlockEntity blockEntity, HolderLookup.Provider levelRegistry) {
        CompoundTag current = blockEntity.saveCustomOnly(levelRegistry);
        CompoundTag before = current.copy();
        // Here each top-level key except id overwrites the block entity's value; Minecraft merges
        // with CompoundTag.merge, which combines nested compounds, and reloads the saved tag if
        // loading throws.
        for (String key : tag.getAllKeys()) if (!key.equals("id")) current.put(key, tag.get(key).copy());
        if (current.equals(before)) return false;
        blockEntity.loadCustomOnly(current, levelRegistry);
        blockEntity.setChanged();
        return true;
    }

    public int size() { return tag.size(); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public CompoundTag copyTag() { return tag.copy(); }
    public boolean contains(String key) { return tag.contains(key); }
    @Deprecated public CompoundTag getUnsafe() { return tag; }
    @Override public boolean equals(Object other) { return other == this || other instanceof CustomData data && tag.equals(data.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
