// Stand-in for NeoForge's ModConfigSpec: values keep defaults, ranges, list validators and the set value (no TOML file).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = Collections.unmodifiableMap(values); }

    public Map<String, ConfigValue<?>> getValues() { return values; }
    @Override public boolean isEmpty() { return values.isEmpty(); }
    public boolean isLoaded() { return loaded; }

    /** The host's load: every value that fails its spec is corrected, then the spec counts as loaded. */
    @Override public void onLoad() {
        values.values().forEach(ConfigValue::correct);
        loaded = true;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];
        @Nullable private String translation;
        private boolean worldRestart;

        public Builder comment(String comment) { this.comment = new String[] {comment}; return this; }
        public Builder comment(String... comment) { this.comment = comment; return this; }
        public Builder translation(String translationKey) { this.translation = translationKey; return this; }
        public Builder worldRestart() { this.worldRestart = true; return this; }
        public Builder push(String path) { currentPath.addAll(Arrays.asList(path.split("\\."))); comment = new String[0]; return this; }
        public Builder push(List<String> path) { currentPath.addAll(path); comment = new String[0]; return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(String path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            String key = String.join(".", full);
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate config value: " + key);
            value.path = List.copyOf(full);
            value.spec = new ValueSpec(comment, translation, worldRestart, value.validator, value.range);
            comment = new String[0]; translation = null; worldRestart = false;
            values.put(key, value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(() -> defaultValue, validator, null));
        }
        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultSupplier, validator, null));
        }
        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(() -> defaultValue));
        }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(() -> defaultValue, new Range<>(Integer.class, min, max)));
        }
        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(() -> defaultValue, new Range<>(Long.class, min, max)));
        }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(() -> defaultValue, new Range<>(Double.class, min, max)));
        }
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, false);
        }
        /**
         * newElementSupplier is ignored in this stub, whereas NeoForge keeps it so its config
         * screen can create new list entries.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, false);
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, true);
        }
        /**
         * newElementSupplier is ignored in this stub, whereas NeoForge keeps it so its config
         * screen can create new list entries.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, true);
        }
        private <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator, boolean allowEmpty) {
            List<? extends T> copy = List.copyOf(defaultValue);
            ConfigValue<List<? extends T>> value = new ConfigValue<>(() -> copy,
                    o -> o instanceof List<?> list && (allowEmpty || !list.isEmpty()) && list.stream().allMatch(elementValidator), null);
            value.elementValidator = elementValidator;
            value.allowEmpty = allowEmpty;
            return add(path, value);
        }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }
    }

    public record Range<V extends Comparable<? super V>>(Class<? extends V> clazz, V min, V max) implements Predicate<Object> {
        @SuppressWarnings("unchecked")
        @Override public boolean test(Object t) {
            return clazz.isInstance(t) && ((V) t).compareTo(min) >= 0 && ((V) t).compareTo(max) <= 0;
        }
    }

    public record ValueSpec(String[] commentLines, @Nullable String translationKey, boolean needsWorldRestart,
                            Predicate<Object> validator, @Nullable Range<?> range) {
        @Nullable public String getComment() { return commentLines.length == 0 ? null : String.join("\n", commentLines); }
        @Nullable public String getTranslationKey() { return translationKey; }
        @Nullable @SuppressWarnings("unchecked") public <V extends Comparable<? super V>> Range<V> getRange() { return (Range<V>) range; }
        public boolean test(Object value) { return validator.test(value); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        final Predicate<Object> validator;
        @Nullable final Range<?> range;
        List<String> path = List.of();
        ValueSpec spec;
        @Nullable Predicate<Object> elementValidator;
        boolean allowEmpty;
        @Nullable private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator, @Nullable Range<?> range) {
            this.defaultSupplier = defaultSupplier;
            this.validator = range == null ? validator : range;
            this.range = range;
        }

        public List<String> getPath() { return path; }
        public ValueSpec getSpec() { return spec; }
        public T getDefault() { return defaultSupplier.get(); }
        @Override public T get() { return value == null ? getDefault() : value; }
        public void set(T value) { this.value = Objects.requireNonNull(value); }
        /**
         * Has an empty body in this stub, whereas NeoForge writes the loaded config back to its
         * file.
         */
        public void save() {}

        /** Load-time correction: out-of-range or invalid values fall back to the default; lists drop invalid elements. */
        @SuppressWarnings("unchecked")
        void correct() {
            if (value == null || validator.test(value)) return;
            if (elementValidator != null && value instanceof List<?> list) {
                List<Object> kept = new ArrayList<>(list);
                kept.removeIf(elementValidator.negate());
                value = (allowEmpty || !kept.isEmpty()) ? (T) List.copyOf(kept) : null;
            } else {
                // Any other failing value, including a number outside its Range, reverts to the
                // default in this stub, whereas NeoForge's range correction clamps an out-of-range
                // number to the nearest of min and max.
                value = null;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> defaultSupplier) { super(defaultSupplier, o -> o instanceof Boolean, null); }
        public boolean getAsBoolean() { return get(); }
        public boolean isTrue() { return get(); }
        public boolean isFalse() { return !get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Supplier<Integer> defaultSupplier, Range<Integer> range) { super(defaultSupplier, range, range); }
        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Supplier<Long> defaultSupplier, Range<Long> range) { super(defaultSupplier, range, range); }
        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Supplier<Double> defaultSupplier, Range<Double> range) { super(defaultSupplier, range, range); }
        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Supplier<T> defaultSupplier, Class<T> clazz) { super(defaultSupplier, clazz::isInstance, null); }
    }
}
