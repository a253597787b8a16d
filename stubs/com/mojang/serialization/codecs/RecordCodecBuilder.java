// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a map codec from getter-bound fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.MapEncoder;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapEncoder<O> encoder;
    private final MapDecoder<F> decoder;

    private RecordCodecBuilder(Function<O, F> getter, MapEncoder<O> encoder, MapDecoder<F> decoder) {
        this.getter = getter; this.encoder = encoder; this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, new MapEncoder<O>() {
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return codec.encode(getter.apply(input), ops, prefix); }
        }, codec);
    }
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, String name, Codec<F> codec) { return of(getter, codec.fieldOf(name)); }
    public static <O, F> RecordCodecBuilder<O, F> point(F value) {
        return new RecordCodecBuilder<>(o -> value, new MapEncoder<O>() {
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
        }, new MapDecoder<F>() { public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value); } });
    }
    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return MapCodec.of(built.encoder, built.decoder);
    }

    public static <O, R> RecordCodecBuilder<O, R> combine(List<? extends RecordCodecBuilder<O, ?>> parts, Function<Object[], R> f) {
        // A combined builder's getter always gives null here; in DataFixerUpper a grouped
        // builder's getter is built from its parts' getters.
        return new RecordCodecBuilder<>(o -> null, new MapEncoder<O>() {
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                RecordBuilder<T> b = prefix;
                for (RecordCodecBuilder<O, ?> part : parts) b = part.encoder.encode(input, ops, b);
                return b;
            }
        }, new MapDecoder<R>() {
            public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[parts.size()];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    RecordCodecBuilder<O, ?> part = parts.get(i);
                    DataResult<?> r = part.decoder.decode(ops, input);
                    if (r instanceof DataResult.Error<?> e) errors.add(e.message()); else values[i] = r.getOrThrow();
                }
                // Any failed field gives a bare error here, with no partial record;
                // DataFixerUpper's decoding can still carry a partial result when every field has
                // one.
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                // An exception from the constructor function becomes an error result here;
                // DataFixerUpper does not catch it.
                try { return DataResult.success(f.apply(values)); }
                catch (RuntimeException ex) { return DataResult.error(() -> "Failed to build record: " + ex.getMessage()); }
            }
        });
    }

    public <R> RecordCodecBuilder<O, R> map(Function<? super F, ? extends R> f) {
        MapDecoder<F> d = decoder;
        return new RecordCodecBuilder<>(o -> f.apply(getter.apply(o)), encoder, new MapDecoder<R>() {
            public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) { return d.decode(ops, input).map(f); }
        });
    }

    public static final class Mu<O> {}

    public static final class Instance<O> {
        public <A> RecordCodecBuilder<O, A> point(A a) { return RecordCodecBuilder.point(a); }
        public <A> RecordCodecBuilder<O, A> stable(A a) { return point(a); }
        /**
         * This stub groups at most eight fields, while DataFixerUpper's Instance has group
         * overloads for up to sixteen.
         */
        public <T1> Products.P1<O, T1> group(RecordCodecBuilder<O, T1> t1) { return new Products.P1<>(t1); }
        public <T1, T2> Products.P2<O, T1, T2> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) { return new Products.P2<>(t1, t2); }
        public <T1, T2, T3> Products.P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) { return new Products.P3<>(t1, t2, t3); }
        public <T1, T2, T3, T4> Products.P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) { return new Products.P4<>(t1, t2, t3, t4); }
        public <T1, T2, T3, T4, T5> Products.P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) { return new Products.P5<>(t1, t2, t3, t4, t5); }
        public <T1, T2, T3, T4, T5, T6> Products.P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) { return new Products.P6<>(t1, t2, t3, t4, t5, t6); }
        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) { return new Products.P7<>(t1, t2, t3, t4, t5, t6, t7); }
        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) { return new Products.P8<>(t1, t2, t3, t4, t5, t6, t7, t8); }
    }
}
