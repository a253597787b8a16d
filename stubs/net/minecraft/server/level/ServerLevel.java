// Stand-in for Minecraft's ServerLevel: a server-side Level built with new ServerLevel(); ticks via tick(BooleanSupplier).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private PoiManager poiManager;

    /** A level with its own small server. */
    public ServerLevel() { this(new MinecraftServer()); }

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
        server.addLevel(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureManager structureManager() { return structureManager; }
    public StructureTemplateManager getStructureManager() { return structureTemplateManager; }
    public PoiManager getPoiManager() { if (poiManager == null) poiManager = new PoiManager(); return poiManager; }
    /**
     * This stub always returns 0, whereas the game's ServerLevel returns the world's seed.
     */
    @Override public long getSeed() { return 0L; }

    /** As the game's onBlockStateChange: the POI section drops the old state's point of interest and records the new one's (PoiTypes.forState). */
    @Override public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        net.minecraft.world.level.block.state.BlockState old = getBlockState(pos);
        if (!super.setBlock(pos, state, flags, recursionLeft)) return false;
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>> before = poiTypeFor(old), after = poiTypeFor(getBlockState(pos));
        if (!before.equals(after)) {
            before.ifPresent(type -> getPoiManager().remove(pos.immutable()));
            after.ifPresent(type -> getPoiManager().add(pos.immutable(), type));
        }
        return true;
    }

    private static java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>> poiTypeFor(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.core.registries.BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders().filter(h -> h.value().is(state))
                .<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>>map(h -> h).findFirst();
    }

    @Override public void tick(BooleanSupplier haveTime) { super.tick(haveTime); }

    /**
     * This stub builds a new list on each call, so changes to it do not reach the level; the
     * game's ServerLevel returns its live player list.
     */
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : players) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    @Nullable public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entities.remove(player.getUUID());
        players.remove(player);
    }

    /**
     * This stub sends nothing and always returns 0. The game's version sends the particle packet
     * to each player in range and returns how many players got it.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) { return 0; }

    /**
     * This stub sends nothing and always returns false. The game's version sends the packet when
     * the player is close enough, with a longer range when longDistance is set, and returns
     * whether it sent it.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) { return false; }
}
