// Stand-in for Minecraft's SynchedEntityData: a per-entity store of synced values keyed by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final Object entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    SynchedEntityData(Object entity, DataItem<?>[] items) { this.entity = entity; this.items = items; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) id = ID_POOL.get(clazz) + 1;
        else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) if (ID_POOL.containsKey(c)) { parent = ID_POOL.get(c); break; }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity.getClass());
        return (DataItem<T>) item;
    }
    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value; item.dirty = true; dirty = true;
            if (entity instanceof SyncedDataHolder holder) holder.onSyncedDataUpdated(key);
        }
    }
    public boolean isDirty() { return dirty; }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;
        public DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initialValue = value; this.value = value; }
        public T getValue() { return value; }
        public DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final Object entity;
        private final DataItem<?>[] items = new DataItem<?>[255];
        public Builder(Object entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items[accessor.id()] != null) throw new IllegalStateException("Duplicate id value for " + accessor.id() + "!");
            items[accessor.id()] = new DataItem<>(accessor, value);
            return this;
        }
        /**
         * Keeps the fixed 255-slot array with gaps; Minecraft sizes the array to the ids defined
         * for the entity class and throws if any id was left undefined.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
