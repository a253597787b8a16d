// Stand-in for DataFixerUpper's Decoder: reads a value from a data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.Function;

public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }
    default <B> Decoder<B> map(Function<? super A, ? extends B> f) {
        Decoder<A> self = this;
        return new Decoder<>() { public <T> DataResult<Pair<B, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(p -> p.mapFirst(f)); } };
    }
    default <B> Decoder<B> flatMap(Function<? super A, ? extends DataResult<? extends B>> f) {
        Decoder<A> self = this;
        return new Decoder<>() {
            public <T> DataResult<Pair<B, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> f.apply(p.getFirst()).map(b -> Pair.<B, T>of(b, p.getSecond())));
            }
        };
    }
}
