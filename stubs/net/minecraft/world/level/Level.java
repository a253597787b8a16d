// Stand-in for Minecraft's Level: block states, block entities, entities and scheduled ticks kept in maps; no chunks or light engine.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    /** The one registry access every stand-in level and server hands out. */
    public static final RegistryAccess.Frozen REGISTRY_ACCESS = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    private static final Direction[] NEIGHBOUR_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    private static final Direction[] SHAPE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    /** Sounds the level was asked to play, oldest first, so a test can read them. */
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected final List<Player> players = new ArrayList<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final ResourceKey<Level> dimension;
    private RecipeManager recipeManager;
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    private long tickOrder;

    public record PlayedSound(@Nullable Player player, Vec3 pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        public SoundEvent event() { return sound.value(); }
    }

    private record ScheduledTick(BlockPos pos, Block block, long time, long order) { }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    protected Level(boolean isClientSide) { this(isClientSide, OVERWORLD); }

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) { this.isClientSide = isClientSide; this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public GameRules getGameRules() { return gameRules; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    /**
     * Fixed for every dimension; Minecraft takes height and minimum from the dimension type, so
     * the nether is 256 tall from 0.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }
    @Override @Nullable public MinecraftServer getServer() { return null; }
    @Override public RegistryAccess registryAccess() { return REGISTRY_ACCESS; }
    public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess()); return damageSources; }
    /** The server's recipes, loaded from the data packs (data/<ns>/recipe/*.json on the class path) when first asked for. */
    public RecipeManager getRecipeManager() {
        if (recipeManager == null) {
            recipeManager = new RecipeManager();
            recipeManager.apply(net.minecraft.resources.RegistryDataLoader.scan("recipe"));
        }
        return recipeManager;
    }
    /**
     * Checks only the world border; Minecraft's server level also refuses spawn-protected
     * positions.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }
    /**
     * Always null unless overridden; NeoForge looks up providers registered for the capability.
     */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) { return null; }
    /**
     * Does nothing, so flag 2 in setBlock has no visible effect; Minecraft's server sends the
     * change to players.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }
    @Override public void close() { }

    // ---- blocks ----

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(new ChunkPos(x, z), c -> new LevelChunk(this, c)); }

    public void blockEntityChanged(BlockPos pos) { getChunkAt(pos).setUnsaved(true); }

    /** Flags: 1 neighbour update, 2 send to clients, 16 no shape update, 32 no drops on shape break, 64 moved. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        Block block = state.getBlock();
        boolean moving = (flags & 64) != 0;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        if (old.getBlock() != block && blockEntities.containsKey(pos)) removeBlockEntity(pos);
        if (!getBlockState(pos).is(block)) return false;
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        if (block instanceof EntityBlock entityBlock && getBlockState(pos) == state) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = entityBlock.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        getChunkAt(pos).setUnsaved(true);
        if (getBlockState(pos) == state) {
            if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
            // Minecraft also updates comparators here for blocks with an analog output signal;
            // this stub does not.
            if ((flags & 1) != 0) blockUpdated(pos, old.getBlock());
            // Only direct neighbour shapes are updated; Minecraft also runs indirect shape updates
            // before and after these.
            if ((flags & 16) == 0 && recursionLeft > 0) updateNeighbourShapes(pos, state, flags & -34, recursionLeft - 1);
        }
        return true;
    }

    /** Lets each neighbour re-check its shape against the changed block; a neighbour that turns to air is destroyed. */
    protected void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : SHAPE_ORDER) {
            BlockPos np = pos.relative(d);
            BlockState ns = getBlockState(np);
            BlockState updated = ns.updateShape(d.getOpposite(), state, this, np, pos);
            if (updated == ns) continue;
            if (updated.isAir()) { if (!isClientSide) destroyBlock(np, (flags & 32) == 0, null, recursionLeft); }
            else setBlock(np, updated, flags & -33, recursionLeft);
        }
    }

    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Notifies neighbours by direct recursion; Minecraft's server collects these updates in a
        // queue rather than recursing.
        for (Direction d : NEIGHBOUR_ORDER) neighborChanged(pos.relative(d), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (isMoving ? 64 : 0));
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        // Unlike Minecraft, no break level event (particles and sound) or block-destroy game event
        // is sent.
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        return setBlock(pos, fluid.createLegacyBlock(), 3, recursionLeft);
    }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        if (!(getBlockState(pos).getBlock() instanceof EntityBlock)) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Block light from emitters within 15 steps through air or non-occluding blocks; sky light is always 15. */
    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return 15;
        int best = 0;
        Map<BlockPos, Integer> seen = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        pos = pos.immutable();
        seen.put(pos, 0);
        queue.add(pos);
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int dist = seen.get(p);
            BlockState s = getBlockState(p);
            best = Math.max(best, s.getLightEmission() - dist);
            if (dist >= 14 || !(s.isAir() || !s.canOcclude())) continue;
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (!seen.containsKey(n)) { seen.put(n, dist + 1); queue.add(n); }
            }
        }
        return best;
    }

    // ---- ticks ----

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Every call adds a tick, so scheduling the same block at the same position twice ticks it
        // twice; Minecraft drops a schedule while one for that position and block is pending.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay, tickOrder++));
    }

    /** One game tick: Pre event, time, due scheduled ticks, entities, block-entity tickers, Post event. */
    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, this));
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick t : scheduledTicks) if (t.time <= gameTime) due.add(t);
        scheduledTicks.removeAll(due);
        // Due ticks sort by time and order only; Minecraft also sorts by the tick's priority,
        // which this stub does not keep.
        due.sort(Comparator.comparingLong(ScheduledTick::time).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block) && this instanceof net.minecraft.server.level.ServerLevel server) state.tick(server, t.pos, random);
        }
        for (Entity e : List.copyOf(entities.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            tickPassengers(e);
        }
        entities.values().removeIf(Entity::isRemoved);
        players.removeIf(Entity::isRemoved);
        // No random ticks, fluid ticks, block events or weather run in this tick, unlike a
        // Minecraft server level.
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, this));
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : vehicle.getPassengers()) {
            if (p.isRemoved() || p.getVehicle() != vehicle) continue;
            p.rideTick();
            tickPassengers(p);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockPos pos = be.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, pos, state, be);
        }
    }

    // ---- entities ----

    @Override public boolean addFreshEntity(Entity entity) {
        // A removed entity leaves the level at once (as the entity manager's callback does), so its UUID is free again.
        Entity existing = entities.get(entity.getUUID());
        if (entity.isRemoved() || (existing != null && !existing.isRemoved())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getUUID(), entity);
        if (entity instanceof Player p && !players.contains(p)) players.add(p);
        return true;
    }

    @Override public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        return out;
    }

    /** Every live entity in the level. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    @Nullable public Entity getEntity(int id) {
        for (Entity e : entities.values()) if (e.getId() == id) return e;
        return null;
    }

    @Override public List<? extends Player> players() { return players; }

    // ---- sounds and effects (sounds are kept in playedSounds) ----

    @Override public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtEntity event = new PlayLevelSoundEvent.AtEntity(entity, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getSound() == null) return;
        playedSounds.add(new PlayedSound(player, entity.position(), event.getSound(), event.getSource(), event.getNewVolume(), event.getNewPitch()));
    }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch);
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getSound() == null) return;
        playedSounds.add(new PlayedSound(player, event.getPosition(), event.getSound(), event.getSource(), event.getNewVolume(), event.getNewPitch()));
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // Recorded like any sound; Minecraft's server level ignores local sounds and only the
        // client level plays them.
        playedSounds.add(new PlayedSound(null, new Vec3(x, y, z), BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch));
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /** Start event (cancellable), then blocks in the radius are listed, Detonate is posted, and the listed blocks drop and break. */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Every mode but NONE destroys blocks; Minecraft turns MOB to KEEP when mobGriefing is
        // off, uses decay rules for drops, and maps TRIGGER to triggering blocks only.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        explosion.explode();
        // Entities in the box are only handed to Detonate; none are hurt or knocked back, and
        // changes listeners make to that list are not used.
        List<Entity> hit = getEntities(source, new AABB(x - radius * 2, y - radius * 2, z - radius * 2, x + radius * 2, y + radius * 2, z + radius * 2));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, hit));
        explosion.finalizeExplosion(true);
        return explosion;
    }
}
