// Stand-in for DataFixerUpper's Either: a left or right value.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {}
    public abstract Optional<L> left();
    public abstract Optional<R> right();
    public static <L, R> Either<L, R> left(L value) { return new Left<>(value); }
    public static <L, R> Either<L, R> right(R value) { return new Right<>(value); }
    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return left().isPresent() ? l.apply(left().get()) : r.apply(right().get());
    }
    public Either<R, L> swap() { return map(Either::right, Either::left); }
    public static <U> U unwrap(Either<? extends U, ? extends U> e) { return e.map(Function.identity(), Function.identity()); }

    private static final class Left<L, R> extends Either<L, R> {
        final L value;
        Left(L value) { this.value = value; }
        public Optional<L> left() { return Optional.of(value); }
        public Optional<R> right() { return Optional.empty(); }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> l && Objects.equals(value, l.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }
    private static final class Right<L, R> extends Either<L, R> {
        final R value;
        Right(R value) { this.value = value; }
        public Optional<L> left() { return Optional.empty(); }
        public Optional<R> right() { return Optional.of(value); }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> r && Objects.equals(value, r.value); }
        @Override public int hashCode() { return 31 + Objects.hashCode(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
