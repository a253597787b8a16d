// Stand-in for DataFixerUpper's MapEncoder: writes a value as fields of a map.
package com.mojang.serialization;

public interface MapEncoder<A> {
    <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);
    default <T> RecordBuilder<T> compressedBuilder(DynamicOps<T> ops) { return ops.mapBuilder(); }
}
