// Stand-in for DataFixerUpper's RecordBuilder: collects map fields (and errors) while encoding.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();
    RecordBuilder<T> add(T key, T value);
    RecordBuilder<T> add(T key, DataResult<T> value);
    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);
    RecordBuilder<T> withErrorsFrom(DataResult<?> result);
    RecordBuilder<T> mapError(UnaryOperator<String> onError);
    DataResult<T> build(T prefix);
    default DataResult<T> build(DataResult<T> prefix) { return prefix.flatMap(this::build); }
    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }
    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }
    default <E> RecordBuilder<T> add(String key, E input, Encoder<E> encoder) { return add(key, encoder.encodeStart(ops(), input)); }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> map = new LinkedHashMap<>();
        private DataResult<?> errors = DataResult.success(Boolean.TRUE);
        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }
        public DynamicOps<T> ops() { return ops; }
        public RecordBuilder<T> add(T key, T value) { map.put(key, value); return this; }
        public RecordBuilder<T> add(T key, DataResult<T> value) { return add(DataResult.success(key), value); }
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            withErrorsFrom(key); withErrorsFrom(value);
            key.partialValue().ifPresent(k -> value.partialValue().ifPresent(v -> map.put(k, v)));
            return this;
        }
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (result instanceof DataResult.Error<?> e) {
                DataResult<?> prev = errors;
                errors = prev instanceof DataResult.Error<?> p ? DataResult.error(() -> p.message() + "; " + e.message()) : DataResult.error(e::message);
            }
            return this;
        }
        public RecordBuilder<T> mapError(UnaryOperator<String> onError) { errors = errors.mapError(onError); return this; }
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix, map);
            if (errors instanceof DataResult.Error<?> e) return DataResult.error(e::message, merged.partialValue().orElse(prefix));
            return merged;
        }
    }
}
