// Stand-in for Minecraft's StringRepresentable: values with a serialized name, and the enum codec built on it.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) { return fromEnumWithMapping(values, Function.identity()); }
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> keyMapper) {
        E[] all = values.get();
        Map<String, E> byName = Arrays.stream(all).collect(Collectors.toMap(e -> keyMapper.apply(e.getSerializedName()), e -> e, (a, b) -> a));
        return new EnumCodec<>(all, name -> name == null ? null : byName.get(keyMapper.apply(name)));
    }

    class StringRepresentableCodec<S extends StringRepresentable> implements Codec<S> {
        private final S[] values;
        private final Function<String, S> byName;
        public StringRepresentableCodec(S[] values, Function<String, S> byName) { this.values = values; this.byName = byName; }
        public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> name = ops.getStringValue(input);
            if (name.isSuccess()) {
                S s = byName.apply(name.getOrThrow());
                return s != null ? DataResult.success(Pair.of(s, ops.empty())) : DataResult.error(() -> "Unknown element name: " + name.getOrThrow());
            }
            // Reads a number as an ordinal for any ops; Minecraft's codec uses ordinals only when
            // the ops compress maps.
            return ops.getNumberValue(input).flatMap(n -> {
                int i = n.intValue();
                return i >= 0 && i < values.length ? DataResult.success(Pair.of(values[i], ops.empty())) : DataResult.error(() -> "Unknown element id: " + i);
            });
        }
        /**
         * Writes the name every time, even where Minecraft's writes the ordinal for compressing
         * ops.
         */
        public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input.getSerializedName())); }
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> extends StringRepresentableCodec<E> {
        private final Function<String, E> resolver;
        public EnumCodec(E[] values, Function<String, E> resolver) { super(values, resolver); this.resolver = resolver; }
        public E byName(String name) { return resolver.apply(name); }
        public E byName(String name, E defaultValue) { E e = resolver.apply(name); return e != null ? e : defaultValue; }
        public E byName(String name, Supplier<? extends E> defaultValue) { E e = resolver.apply(name); return e != null ? e : defaultValue.get(); }
    }
}
