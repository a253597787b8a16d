// Stand-in for Minecraft's GameRules: boolean rules kept in a map, all default true.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = new Key<>("doEntityDrops");
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = new Key<>("doTileDrops");
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle");
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing");
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory");

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(!k.getId().equals("keepInventory")));
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        public Key(String id) { this.id = id; }
        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public boolean get() { return value; }
        /**
         * Stores the value only; Minecraft also runs the rule's change callback for the server.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
    }
}
