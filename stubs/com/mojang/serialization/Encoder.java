// Stand-in for DataFixerUpper's Encoder: turns a value into a data format.
package com.mojang.serialization;

import java.util.function.Function;

public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
    default MapEncoder<A> fieldOf(String name) {
        Encoder<A> self = this;
        return new MapEncoder<>() {
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix.add(name, self.encodeStart(ops, input)); }
        };
    }
    default <B> Encoder<B> comap(Function<? super B, ? extends A> f) {
        Encoder<A> self = this;
        return new Encoder<>() { public <T> DataResult<T> encode(B input, DynamicOps<T> ops, T prefix) { return self.encode(f.apply(input), ops, prefix); } };
    }
    default <B> Encoder<B> flatComap(Function<? super B, ? extends DataResult<? extends A>> f) {
        Encoder<A> self = this;
        return new Encoder<>() { public <T> DataResult<T> encode(B input, DynamicOps<T> ops, T prefix) { return f.apply(input).flatMap(a -> self.encode(a, ops, prefix)); } };
    }
}
