// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    protected NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            // Byte arrays fall through to the generic list conversion here, while the public
            // NbtOps passes them to createByteList.
            default -> convertList(outOps, input);
        };
    }
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }
    public Tag createNumeric(Number i) { return DoubleTag.valueOf(i.doubleValue()); }
    public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    public Tag createShort(short value) { return ShortTag.valueOf(value); }
    public Tag createInt(int value) { return IntTag.valueOf(value); }
    public Tag createLong(long value) { return LongTag.valueOf(value); }
    public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }
    public Tag createString(String value) { return StringTag.valueOf(value); }

    public DataResult<Tag> mergeToList(Tag list, Tag value) { return mergeToList(list, List.of(value)); }
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        List<Tag> all = new ArrayList<>();
        if (list instanceof ListTag l) all.addAll(l);
        else if (list instanceof IntArrayTag a) Arrays.stream(a.getAsIntArray()).forEach(i -> all.add(IntTag.valueOf(i)));
        else if (list instanceof LongArrayTag a) Arrays.stream(a.getAsLongArray()).forEach(i -> all.add(LongTag.valueOf(i)));
        else if (list instanceof ByteArrayTag a) { for (byte b : a.getAsByteArray()) all.add(ByteTag.valueOf(b)); }
        else if (list != EndTag.INSTANCE) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        all.addAll(values);
        return DataResult.success(createList(all.stream()));
    }
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.shallowCopy() : new CompoundTag();
        out.put(k.getAsString(), value);
        return DataResult.success(out);
    }
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            if (l.getElementType() == Tag.TAG_COMPOUND) return DataResult.success(l.stream().map(t -> {
                CompoundTag c = (CompoundTag) t;
                return c.size() == 1 && c.contains("") ? c.get("") : t;
            }));
            return DataResult.success(l.stream());
        }
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) { List<Tag> out = new ArrayList<>(); for (byte b : a.getAsByteArray()) out.add(ByteTag.valueOf(b)); return DataResult.success(out.stream()); }
        return DataResult.error(() -> "Not a list");
    }
    public Tag createList(Stream<Tag> input) {
        List<Tag> all = input.toList();
        if (all.isEmpty()) return new ListTag();
        byte first = all.get(0).getId();
        boolean same = all.stream().allMatch(t -> t.getId() == first);
        if (same && first == Tag.TAG_INT) return new IntArrayTag(all.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        if (same && first == Tag.TAG_LONG) return new LongArrayTag(all.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        if (same && first == Tag.TAG_BYTE) { byte[] b = new byte[all.size()]; for (int i = 0; i < b.length; i++) b[i] = ((NumericTag) all.get(i)).getAsByte(); return new ByteArrayTag(b); }
        ListTag out = new ListTag();
        for (Tag t : all) {
            if (same) out.add(t);
            else if (t instanceof CompoundTag c && !(c.size() == 1 && c.contains(""))) out.add(t);
            else { CompoundTag w = new CompoundTag(); w.put("", t); out.add(w); }
        }
        return out;
    }
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsIntArray())) : DynamicOps.super.getIntStream(input);
    }
    public Tag createIntList(IntStream input) { return new IntArrayTag(input.toArray()); }
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(Arrays.stream(a.getAsLongArray())) : DynamicOps.super.getLongStream(input);
    }
    public Tag createLongList(LongStream input) { return new LongArrayTag(input.toArray()); }
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) { CompoundTag out = c.shallowCopy(); out.remove(key); return out; }
        return input;
    }
    @Override public String toString() { return "NBT"; }
}
