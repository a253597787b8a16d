// Stand-in for Minecraft's SyncedDataHolder: an object told when its synced values change.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
