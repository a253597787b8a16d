// Stand-in for DataFixerUpper's DynamicOps: reads and writes one data format (NBT, JSON) for codecs.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    default T emptyMap() { return createMap(Stream.empty()); }
    default T emptyList() { return createList(Stream.empty()); }
    <U> U convertTo(DynamicOps<U> outOps, T input);
    DataResult<Number> getNumberValue(T input);
    default Number getNumberValue(T input, Number defaultValue) { return getNumberValue(input).result().orElse(defaultValue); }
    T createNumeric(Number i);
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }
    DataResult<String> getStringValue(T input);
    T createString(String value);
    DataResult<T> mergeToList(T list, T value);
    default DataResult<T> mergeToList(T list, java.util.List<T> values) {
        DataResult<T> r = DataResult.success(list);
        for (T v : values) r = r.flatMap(l -> mergeToList(l, v));
        return r;
    }
    DataResult<T> mergeToMap(T map, T key, T value);
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> r = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) r = r.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        return r;
    }
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    default DataResult<MapLike<T>> getMap(T input) {
        // Collecting into a LinkedHashMap lets a later duplicate key silently replace the earlier
        // one in this stub, unlike DataFixerUpper, whose getMap returns an error result for
        // duplicate keys.
        return getMapValues(input).map(s -> { Map<T, T> m = new java.util.LinkedHashMap<>(); s.forEach(p -> m.put(p.getFirst(), p.getSecond())); return MapLike.forMap(m, this); });
    }
    T createMap(Stream<Pair<T, T>> map);
    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }
    DataResult<Stream<T>> getStream(T input);
    T createList(Stream<T> input);
    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            java.util.List<T> l = s.toList();
            if (l.stream().allMatch(e -> getNumberValue(e).isSuccess())) return DataResult.success(l.stream().mapToInt(e -> getNumberValue(e).getOrThrow().intValue()));
            return DataResult.error(() -> "Some elements are not ints: " + input);
        });
    }
    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }
    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            java.util.List<T> l = s.toList();
            if (l.stream().allMatch(e -> getNumberValue(e).isSuccess())) return DataResult.success(l.stream().mapToLong(e -> getNumberValue(e).getOrThrow().longValue()));
            return DataResult.error(() -> "Some elements are not longs: " + input);
        });
    }
    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createLong)); }
    T remove(T input, String key);
    default boolean compressMaps() { return false; }
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> { T v = m.get(key); return v == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(v); });
    }
    default T set(T input, String key, T value) { return mergeToMap(input, createString(key), value).result().orElse(input); }
    default RecordBuilder<T> mapBuilder() { return new RecordBuilder.MapBuilder<>(this); }
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty()).map(e -> Pair.of(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
    }
}
