// Stand-in for DataFixerUpper's Either: a left or right value.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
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
    public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> l, Function<? super R, ? extends D> r) {
        return map(a -> Either.<C, D>left(l.apply(a)), b -> Either.<C, D>right(r.apply(b)));
    }
    public <C> Either<C, R> mapLeft(Function<? super L, ? extends C> f) { return mapBoth(f, Function.identity()); }
    public <C> Either<L, C> mapRight(Function<? super R, ? extends C> f) { return mapBoth(Function.identity(), f); }
    public Either<L, R> ifLeft(Consumer<? super L> c) { left().ifPresent(c); return this; }
    public Either<L, R> ifRight(Consumer<? super R> c) { right().ifPresent(c); return this; }
    public L orThrow() { return left().orElseThrow(() -> new IllegalStateException("Either is right: " + right().orElse(null))); }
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
