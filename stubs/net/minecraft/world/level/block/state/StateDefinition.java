// Stand-in for Minecraft's StateDefinition: builds every state of an owner from its properties.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final ImmutableList<S> states;

    protected StateDefinition(Function<O, S> defaultState, O owner, Factory<O, S> factory, Map<String, Property<?>> propertiesByName) {
        this.owner = owner;
        this.propertiesByName = propertiesByName;
        List<Reference2ObjectArrayMap<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new Reference2ObjectArrayMap<>());
        for (Property<?> property : propertiesByName.values()) {
            List<Reference2ObjectArrayMap<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Reference2ObjectArrayMap<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Reference2ObjectArrayMap<Property<?>, Comparable<?>> m = new Reference2ObjectArrayMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new LinkedHashMap<>();
        for (Reference2ObjectArrayMap<Property<?>, Comparable<?>> combo : combos) byValues.put(new HashMap<>(combo), factory.create(owner, combo));
        for (S s : byValues.values()) s.populateNeighbours(byValues);
        this.states = ImmutableList.copyOf(byValues.values());
    }

    public ImmutableList<S> getPossibleStates() { return states; }
    public S any() { return states.get(0); }
    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return propertiesByName.values(); }
    @Nullable public Property<?> getProperty(String name) { return propertiesByName.get(name); }
    @Override public String toString() { return "StateDefinition{" + owner + ", " + propertiesByName.keySet() + "}"; }

    public interface Factory<O, S> {
        S create(O owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only a repeated name is rejected here; the game's builder also throws for a name
                // outside lowercase letters, digits and underscore, and for a property with fewer
                // than two values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }

        /**
         * The defaultState function is passed on but never used in this stub, while the game uses
         * it as the default when decoding a state.
         */
        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            Map<String, Property<?>> sorted = new LinkedHashMap<>();
            properties.keySet().stream().sorted(Comparator.naturalOrder()).forEach(k -> sorted.put(k, properties.get(k)));
            return new StateDefinition<>(defaultState, owner, factory, sorted);
        }
    }
}
