// Stand-in for DataFixerUpper's DataResult: a success value or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    /**
     * Results in this stub carry no Lifecycle, unlike DataFixerUpper, where every success and
     * error result also holds one that the combinators pass along.
     */
    static <R> DataResult<R> success(R result) { return new Success<>(result); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.of(partial)); }

    Optional<R> result();
    Optional<Error<R>> error();
    Optional<R> partialValue();
    <T> DataResult<T> map(Function<? super R, ? extends T> f);
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f);
    DataResult<R> mapError(UnaryOperator<String> f);
    DataResult<R> setPartial(Supplier<R> partial);
    DataResult<R> promotePartial(Consumer<String> onError);
    default DataResult<R> setPartial(R partial) { return setPartial(() -> partial); }
    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }
    default DataResult<R> ifSuccess(Consumer<? super R> c) { result().ifPresent(c); return this; }
    default DataResult<R> ifError(Consumer<? super Error<R>> c) { error().ifPresent(c); return this; }
    default Optional<R> resultOrPartial(Consumer<String> onError) { error().ifPresent(e -> onError.accept(e.message())); return partialValue(); }
    default Optional<R> resultOrPartial() { return partialValue(); }
    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) throw exception.apply(e.message());
        return result().get();
    }
    default R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }
    default <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e && e.partialValue().isEmpty()) throw exception.apply(e.message());
        return partialValue().get();
    }
    default R orElse(R other) { return result().orElse(other); }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public Optional<R> partialValue() { return Optional.of(value); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return new Success<>(f.apply(value)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) { return f.apply(value); }
        public DataResult<R> mapError(UnaryOperator<String> f) { return this; }
        public DataResult<R> setPartial(Supplier<R> partial) { return this; }
        public DataResult<R> promotePartial(Consumer<String> onError) { return this; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return new Error<>(messageSupplier, partialValue.map(f)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = f.apply(partialValue.get());
            if (next instanceof Error<T> e) return new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            return new Error<>(messageSupplier, next.result());
        }
        public DataResult<R> mapError(UnaryOperator<String> f) { return new Error<>(() -> f.apply(message()), partialValue); }
        public DataResult<R> setPartial(Supplier<R> partial) { return new Error<>(messageSupplier, Optional.of(partial.get())); }
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.isPresent() ? new Success<>(partialValue.get()) : this;
        }
        @Override public String toString() { return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]"; }
    }
}
