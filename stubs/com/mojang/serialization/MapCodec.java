// Stand-in for DataFixerUpper's MapCodec: a codec for a value stored as fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public abstract class MapCodec<A> implements MapDecoder<A>, MapEncoder<A> {
    /**
     * Every codec here reports no keys, unlike DataFixerUpper, where each MapCodec lists the field
     * keys it reads and writes.
     */
    public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }

    public Codec<A> codec() { return new MapCodecCodec<>(this); }
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
    public MapCodec<A> fieldOf(String name) { return codec().fieldOf(name); }
    /**
     * Returns this unchanged, unlike DataFixerUpper, which returns a copy with a stable lifecycle.
     */
    public MapCodec<A> stable() { return this; }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return of(new MapEncoder<S>() {
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return self.encode(from.apply(input), ops, prefix); }
        }, new MapDecoder<S>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).map(to); }
        });
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return of(new MapEncoder<S>() {
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                return a.result().isPresent() ? self.encode(a.result().get(), ops, prefix) : prefix.withErrorsFrom(a);
            }
        }, new MapDecoder<S>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s)); }
        });
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) { return flatXmap(checker, checker); }

    public MapCodec<A> orElse(A value) {
        MapCodec<A> self = this;
        return of(this, new MapDecoder<A>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { DataResult<A> r = self.decode(ops, input); return r.isSuccess() ? r : DataResult.success(value); }
        });
    }

    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return decoder.decode(ops, input); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return encoder.encode(input, ops, prefix); }
        };
    }
    /**
     * The name supplier is ignored here, unlike DataFixerUpper, which uses it as the codec's
     * toString.
     */
    public static <A> MapCodec<A> of(MapEncoder<A> encoder, MapDecoder<A> decoder, Supplier<String> name) { return of(encoder, decoder); }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
        };
    }

    public record MapCodecCodec<A>(MapCodec<A> codec) implements Codec<A> {
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            // Always reads a map, even when ops.compressMaps() is true, unlike DataFixerUpper,
            // which then decodes the compressed list form.
            return ops.getMap(input).flatMap(map -> codec.decode(ops, map)).map(r -> Pair.of(r, input));
        }
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, codec.compressedBuilder(ops)).build(prefix);
        }
    }
}
