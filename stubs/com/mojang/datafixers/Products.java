// Stand-in for DataFixerUpper's Products: the groups of record fields that RecordCodecBuilder applies.
package com.mojang.datafixers;

import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Groups stop at eight fields here, where DataFixerUpper goes up to sixteen.
 */
public final class Products {
    private Products() {}
    public static final class P1<O, T1> {
        final RecordCodecBuilder<O, T1> t1;
        public P1(RecordCodecBuilder<O, T1> t1) { this.t1 = t1; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, java.util.function.Function<T1, R> f) {
            // Every apply in this stub ignores the instance argument and combines the fields
            // through RecordCodecBuilder.combine; DataFixerUpper applies them through that
            // instance.
            return RecordCodecBuilder.combine(java.util.List.of(t1), v -> f.apply((T1) v[0]));
        }
    }
    public static final class P2<O, T1, T2> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2;
        public P2(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) { this.t1 = t1; this.t2 = t2; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, java.util.function.BiFunction<T1, T2, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2), v -> f.apply((T1) v[0], (T2) v[1]));
        }
    }
    public static final class P3<O, T1, T2, T3> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2; final RecordCodecBuilder<O, T3> t3;
        public P3(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) { this.t1 = t1; this.t2 = t2; this.t3 = t3; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function3<T1, T2, T3, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2, t3), v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }
    public static final class P4<O, T1, T2, T3, T4> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2; final RecordCodecBuilder<O, T3> t3; final RecordCodecBuilder<O, T4> t4;
        public P4(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) { this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function4<T1, T2, T3, T4, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2, t3, t4), v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }
    public static final class P5<O, T1, T2, T3, T4, T5> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2; final RecordCodecBuilder<O, T3> t3; final RecordCodecBuilder<O, T4> t4; final RecordCodecBuilder<O, T5> t5;
        public P5(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) { this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; this.t5 = t5; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function5<T1, T2, T3, T4, T5, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2, t3, t4, t5), v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }
    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2; final RecordCodecBuilder<O, T3> t3; final RecordCodecBuilder<O, T4> t4; final RecordCodecBuilder<O, T5> t5; final RecordCodecBuilder<O, T6> t6;
        public P6(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) { this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; this.t5 = t5; this.t6 = t6; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function6<T1, T2, T3, T4, T5, T6, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2, t3, t4, t5, t6), v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2; final RecordCodecBuilder<O, T3> t3; final RecordCodecBuilder<O, T4> t4; final RecordCodecBuilder<O, T5> t5; final RecordCodecBuilder<O, T6> t6; final RecordCodecBuilder<O, T7> t7;
        public P7(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) { this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; this.t5 = t5; this.t6 = t6; this.t7 = t7; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function7<T1, T2, T3, T4, T5, T6, T7, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2, t3, t4, t5, t6, t7), v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }
    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        final RecordCodecBuilder<O, T1> t1; final RecordCodecBuilder<O, T2> t2; final RecordCodecBuilder<O, T3> t3; final RecordCodecBuilder<O, T4> t4; final RecordCodecBuilder<O, T5> t5; final RecordCodecBuilder<O, T6> t6; final RecordCodecBuilder<O, T7> t7; final RecordCodecBuilder<O, T8> t8;
        public P8(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) { this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; this.t5 = t5; this.t6 = t6; this.t7 = t7; this.t8 = t8; }
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, com.mojang.datafixers.util.Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> f) {
            return RecordCodecBuilder.combine(java.util.List.of(t1, t2, t3, t4, t5, t6, t7, t8), v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }
}
