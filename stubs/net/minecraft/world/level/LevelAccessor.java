// Stand-in for Minecraft's LevelAccessor (with LevelWriter/LevelSimulatedReader parts): writing blocks, entities, ticks, sounds.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

public interface LevelAccessor extends LevelReader {
    long getGameTime();
    long getDayTime();
    @Nullable MinecraftServer getServer();
    RandomSource getRandom();

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    boolean removeBlock(BlockPos pos, boolean isMoving);
    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft);
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }
    boolean addFreshEntity(Entity entity);

    void scheduleTick(BlockPos pos, Block block, int delay);
    /**
     * Fluid ticks are dropped by this empty default, whereas Minecraft's level schedules them.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) { }
    void blockUpdated(BlockPos pos, Block block);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(player, pos, sound, source, 1.0F, 1.0F); }
    default void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) { }
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    /**
     * These game-event overloads do nothing in this stub, while Minecraft's level passes game
     * events on to its listeners.
     */
    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 pos) { }
    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) { }
    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) { }
    default void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) { }
}
