// Stand-in for Minecraft's LevelReader (with CollisionGetter/EntityGetter parts): chunk, light, collision and entity queries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    WorldBorder getWorldBorder();

    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    List<? extends Player> players();

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    /**
     * Every chunk counts as present and loaded in this stub, unlike Minecraft, which asks the
     * chunk source.
     */
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunk(int x, int z) { return true; }
    default boolean hasChunkAt(int x, int z) { return true; }
    default boolean isLoaded(BlockPos pos) { return true; }

    /**
     * Light is fixed here at 15 for sky and 0 for block light, whereas Minecraft reads the level's
     * light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    default boolean containsAnyLiquid(AABB box) {
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++)
                    if (!getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()) return true;
        return false;
    }

    default List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    @SuppressWarnings("unchecked")
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box, e -> true)) if (type.isInstance(e) && predicate.test((T) e)) out.add((T) e);
        return out;
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    @Nullable default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /**
     * creativeToo is ignored and spectators are not skipped in this stub, unlike Minecraft, which
     * leaves out spectators and, when creativeToo is false, creative players too.
     */
    @Nullable default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeToo) {
        Player best = null;
        double bestD = -1;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (bestD < 0 || d < bestD)) { best = p; bestD = d; }
        }
        return best;
    }

    /** Block collision boxes, then other collidable entities, then the world border. */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (int x = Mth.floor(box.minX) - 1; x <= Mth.floor(box.maxX) + 1; x++)
            for (int y = Mth.floor(box.minY) - 1; y <= Mth.floor(box.maxY) + 1; y++)
                for (int z = Mth.floor(box.minZ) - 1; z <= Mth.floor(box.maxZ) + 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    for (AABB b : state.getCollisionShape(this, pos, ctx).toAabbs())
                        if (b.move(x, y, z).intersects(box)) return false;
                }
        for (Entity other : getEntities(entity, box.inflate(1.0E-7)))
            if (other.canBeCollidedWith() && (entity == null || !entity.isPassengerOfSameVehicle(other))) return false;
        return entity == null || getWorldBorder().isWithinBounds(box);
    }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean isUnobstructed(@Nullable Entity entity, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity e : getEntities(entity, shape.bounds())) {
            if (e.isRemoved() || !e.blocksBuilding || entity != null && entity.isPassengerOfSameVehicle(e)) continue;
            for (AABB b : shape.toAabbs()) if (b.intersects(e.getBoundingBox())) return false;
        }
        return true;
    }

    default boolean isUnobstructed(Entity entity) { return isUnobstructed(entity, net.minecraft.world.phys.shapes.Shapes.create(entity.getBoundingBox())); }

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }
}
