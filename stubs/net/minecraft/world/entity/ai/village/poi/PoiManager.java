// Stand-in for Minecraft's PoiManager: a plain map of positions to POI types with free tickets; no chunk storage.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Keeps points of interest in flat maps with no chunk sections or saving; release at a position
 * without one returns false, where Minecraft throws.
 */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> types = new HashMap<>();
    private final Map<BlockPos, Integer> freeTickets = new HashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) { types.put(pos.immutable(), type); freeTickets.put(pos.immutable(), type.value().maxTickets()); }
    public void remove(BlockPos pos) { types.remove(pos); freeTickets.remove(pos); }
    public boolean take(BlockPos pos) { int free = getFreeTickets(pos); if (free <= 0) return false; freeTickets.put(pos.immutable(), free - 1); return true; }
    public boolean release(BlockPos pos) { Holder<PoiType> type = types.get(pos); if (type == null) return false; freeTickets.put(pos.immutable(), Math.min(type.value().maxTickets(), getFreeTickets(pos) + 1)); return true; }
    public Optional<Holder<PoiType>> getType(BlockPos pos) { return Optional.ofNullable(types.get(pos)); }
    public int getFreeTickets(BlockPos pos) { return freeTickets.getOrDefault(pos, 0); }
    public long getCountInRange(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) {
        return types.entrySet().stream().filter(e -> e.getKey().distSqr(center) <= (double) radius * radius && filter.test(e.getValue())
                && occupancy.test(freeTickets.getOrDefault(e.getKey(), 0), e.getValue().value().maxTickets())).count();
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY;
        boolean test(int free, int max) { return this == ANY || (this == HAS_SPACE ? free > 0 : free < max); }
    }
}
