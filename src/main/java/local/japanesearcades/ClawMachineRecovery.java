/*
 * Keeps, per server level, a saved queue of item stacks that could not yet be dropped into the
 * world, each with a position and an optional recipient. enqueue adds copies of stacks, and
 * afterLevelTick calls retry every 100 game ticks. retry tries spawn for each entry whose chunk is
 * loaded and removes only the ones that spawned, so failed drops wait for a later pass and survive
 * restarts through save and load.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "japanesearcades")
public final class ClawMachineRecovery extends SavedData {
    static final String NAME = "japanesearcades_claw_returns";
    /**
     * New data starts from the empty constructor; stored data is rebuilt through load.
     */
    private static final Factory<ClawMachineRecovery> FACTORY = new Factory<>(
            ClawMachineRecovery::new, ClawMachineRecovery::load);
    /**
     * Random UUID keys let identical stacks queue side by side, and insertion order fixes both
     * retry order and save order.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();
    /**
     * Stops a nested retry on this instance from working on the queue while an outer pass is still
     * looping.
     */
    private boolean retrying;

    static ClawMachineRecovery get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Empty stacks are skipped and the rest are copied, so later changes to the caller's stacks do
     * not reach the queue; all of them share one position and recipient.
     */
    static void enqueue(ServerLevel level, List<ItemStack> items, Vec3 position, @Nullable UUID recipient) {
        ClawMachineRecovery recovery = get(level);
        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                recovery.pending.put(UUID.randomUUID(), new Pending(item.copy(), position, recipient));
            }
        }
        recovery.setDirty();
    }

    static void retry(ServerLevel level) {
        // Uses get instead of computeIfAbsent, so a level that never queued anything does not gain
        // empty saved data here.
        ClawMachineRecovery recovery = level.getDataStorage().get(FACTORY, NAME);
        if (recovery == null || recovery.retrying || recovery.pending.isEmpty()) return;
        recovery.retrying = true;
        try {
            // Loops over a snapshot of the keys so entries can be removed inside the loop.
            for (UUID id : new ArrayList<>(recovery.pending.keySet())) {
                Pending value = recovery.pending.get(id);
                // Entries whose block position is in an unloaded chunk stay queued until a later
                // pass.
                if (value == null || !level.hasChunkAt(BlockPos.containing(value.position))) continue;
                if (spawn(level, value.item, value.position, value.recipient)) {
                    recovery.pending.remove(id);
                    recovery.setDirty();
                }
            }
        } finally {
            recovery.retrying = false;
        }
    }

    /**
     * Returns true when the stack is handled; an empty stack counts as done with nothing spawned.
     */
    static boolean spawn(ServerLevel level, ItemStack item, Vec3 position, @Nullable UUID recipient) {
        if (item.isEmpty()) return true;
        ItemEntity entity = new ItemEntity(level, position.x, position.y, position.z, item.copy());
        // Flags the entity in its persistent data so other code can recognise these drops.
        entity.getPersistentData().putBoolean("japanesearcades:arcade_order_overflow", true);
        entity.setDefaultPickUpDelay();
        if (recipient != null) entity.setTarget(recipient);
        entity.setDeltaMovement(0, 0.05, 0);
        boolean accepted = level.addFreshEntity(entity);
        // A rejected entity, one already removed, or one whose stack no longer matches the queued
        // stack is discarded and reported as a failure, so the entry stays queued.
        if (accepted && !entity.isRemoved() && ItemStack.matches(item, entity.getItem())) return true;
        entity.discard();
        return false;
    }

    @SubscribeEvent
    public static void afterLevelTick(LevelTickEvent.Post event) {
        // Game time 1200 triggers a pass and 1201 does not; only server levels are processed.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 100 == 0) {
            retry(level);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        pending.forEach((id, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            entry.put("Item", value.item.save(registries));
            entry.putDouble("X", value.position.x);
            entry.putDouble("Y", value.position.y);
            entry.putDouble("Z", value.position.z);
            if (value.recipient != null) entry.putUUID("Recipient", value.recipient);
            entries.add(entry);
        });
        tag.put("Returns", entries);
        return tag;
    }

    /**
     * Entries whose item fails to parse or is empty are dropped; a missing Id gets a fresh random
     * one, and missing coordinates read as zero.
     */
    static ClawMachineRecovery load(CompoundTag tag, HolderLookup.Provider registries) {
        ClawMachineRecovery result = new ClawMachineRecovery();
        ListTag entries = tag.getList("Returns", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            ItemStack item = ItemStack.parse(registries, entry.getCompound("Item")).orElse(ItemStack.EMPTY);
            if (item.isEmpty()) continue;
            UUID id = entry.hasUUID("Id") ? entry.getUUID("Id") : UUID.randomUUID();
            result.pending.put(id, new Pending(item, new Vec3(entry.getDouble("X"), entry.getDouble("Y"),
                    entry.getDouble("Z")), entry.hasUUID("Recipient") ? entry.getUUID("Recipient") : null));
        }
        return result;
    }

    private record Pending(ItemStack item, Vec3 position, @Nullable UUID recipient) {
    }
}
