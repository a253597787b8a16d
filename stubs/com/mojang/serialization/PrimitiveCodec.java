// Stand-in for DataFixerUpper's PrimitiveCodec: a codec for one plain value kind.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);
    <T> T write(DynamicOps<T> ops, A value);
    @Override default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(r -> Pair.of(r, ops.empty())); }
    @Override default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        T value = write(ops, input);
        // A non-empty prefix becomes a list here; DataFixerUpper's PrimitiveCodec calls
        // mergeToPrimitive instead, which rejects such a prefix.
        return prefix == null || prefix.equals(ops.empty()) ? DataResult.success(value) : ops.mergeToList(prefix, value);
    }
}
