// Stand-in for Minecraft's StateHolder: one immutable combination of property values, linked to its neighbours.
package net.minecraft.world.level.block.state;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Reference2ObjectArrayMap<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours;

    protected StateHolder(O owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /**
     * Falls back to a scan by equals, so an equal but separate Property instance still matches;
     * the game's lookup in this reference map matches only the same instance.
     */
    private Comparable<?> raw(Property<?> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) if (e.getKey().equals(property)) return e.getValue();
        }
        return v;
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        T current = getValue(property);
        Iterator<T> it = property.getPossibleValues().iterator();
        while (it.hasNext()) {
            if (it.next().equals(current)) return setValue(property, it.hasNext() ? it.next() : property.getPossibleValues().iterator().next());
        }
        return setValue(property, property.getPossibleValues().iterator().next());
    }

    public Collection<Property<?>> getProperties() { return Collections.unmodifiableCollection(values.keySet()); }
    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return raw(property) != null; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = raw(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = raw(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        S s = trySet(property, value);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return s;
    }

    private S trySet(Property<?> property, Comparable<?> value) {
        Map<Comparable<?>, S> row = neighbours.get(property);
        if (row == null) {
            for (Map.Entry<Property<?>, Map<Comparable<?>, S>> e : neighbours.entrySet()) if (e.getKey().equals(property)) row = e.getValue();
        }
        if (row == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        return row.get(value);
    }

    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> states) {
        Map<Property<?>, Map<Comparable<?>, S>> table = new HashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property<?> property = e.getKey();
            Map<Comparable<?>, S> row = new HashMap<>();
            for (Comparable<?> v : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
                key.put(property, v);
                row.put(v, states.get(key));
            }
            table.put(property, row);
        }
        this.neighbours = table;
    }

    public Map<Property<?>, Comparable<?>> getValues() { return Collections.unmodifiableMap(values); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[').append(values.entrySet().stream()
                    .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                    .collect(Collectors.joining(","))).append(']');
        }
        return sb.toString();
    }
}
