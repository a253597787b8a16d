// Stand-in for Minecraft's GameTestHelper: runs a test on a ServerLevel from an origin; runTicks drives the level and the scheduled steps.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Built straight from a level and an origin, and ticked by its own tickOnce and runTicks loop;
 * Minecraft's GameTestHelper instead wraps a GameTestInfo that the test runner ticks.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> tasks = new ArrayList<>();
    final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    private record Task(long time, Runnable action) { }

    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin.immutable(); }

    public ServerLevel getLevel() { return level; }
    public boolean hasSucceeded() { return succeeded; }

    /** One test tick: the level ticks, then due runAtTickTime tasks and sequence steps run. */
    public void tickOnce() {
        level.tick(() -> true);
        tick++;
        for (Task t : List.copyOf(tasks)) if (t.time <= tick) { tasks.remove(t); t.action.run(); }
        for (GameTestSequence s : List.copyOf(sequences)) s.tick();
    }

    /** Ticks until succeed() was called; throws if that takes longer than maxTicks. */
    public void runTicks(int maxTicks) {
        while (!succeeded) {
            if (tick >= maxTicks) throw new GameTestAssertException("Timed out after " + maxTicks + " ticks");
            tickOnce();
        }
    }

    public void succeed() { succeeded = true; }
    public void fail(String message) { throw new GameTestAssertException(message); }
    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void assertFalse(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }

    public BlockPos absolutePos(BlockPos pos) { return origin.offset(pos); }
    public BlockPos relativePos(BlockPos pos) { return pos.subtract(origin); }
    public Vec3 absoluteVec(Vec3 pos) { return pos.add(origin.getX(), origin.getY(), origin.getZ()); }
    public Vec3 relativeVec(Vec3 pos) { return pos.subtract(origin.getX(), origin.getY(), origin.getZ()); }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(absolutePos(pos)); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) { return (T) level.getBlockEntity(absolutePos(pos)); }

    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }
    public void setBlock(BlockPos pos, BlockState state) { level.setBlock(absolutePos(pos), state, 3); }
    public void setBlock(int x, int y, int z, Block block) { setBlock(new BlockPos(x, y, z), block); }
    public void setDayTime(int time) { level.setDayTime(time); }

    public void runAtTickTime(long time, Runnable action) { tasks.add(new Task(time, action)); }
    public void runAfterDelay(long delay, Runnable action) { runAtTickTime(tick + delay, action); }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
            @Override public boolean isCreative() { return gameType.isCreative(); }
        };
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) { return spawn(type, Vec3.atBottomCenterOf(pos)); }
    public <E extends Entity> E spawn(EntityType<E> type, int x, int y, int z) { return spawn(type, new BlockPos(x, y, z)); }
    public <E extends Entity> E spawn(EntityType<E> type, float x, float y, float z) { return spawn(type, new Vec3(x, y, z)); }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level);
        if (entity == null) throw new NullPointerException("Failed to create entity " + type);
        Vec3 abs = absoluteVec(pos);
        entity.moveTo(abs.x, abs.y, abs.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, BlockPos pos, double radius) {
        BlockPos abs = absolutePos(pos);
        AABB box = new AABB(abs.getX() - radius, abs.getY() - radius, abs.getZ() - radius, abs.getX() + 1 + radius, abs.getY() + 1 + radius, abs.getZ() + 1 + radius);
        List<T> out = new ArrayList<>();
        for (Entity e : level.getEntities((Entity) null, box, e -> e.getType() == type && e.isAlive())) out.add((T) e);
        return out;
    }

    /**
     * Scans every entity in the level; Minecraft's version only looks inside the test's bounds, so
     * entities outside the structure count here.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) if (e.getType() == type && e.isAlive()) out.add((T) e);
        return out;
    }

    /**
     * Through the getEntities above, this passes for a matching entity anywhere in the level,
     * where Minecraft checks only the test's bounds.
     */
    public void assertEntityPresent(EntityType<?> type) {
        if (getEntities(type).isEmpty()) throw new GameTestAssertException("Expected " + type + " to exist");
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) throw new GameTestAssertException("Expected " + block + " at " + absolutePos(pos) + ", got " + state);
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        BlockState state = getBlockState(pos);
        if (!state.hasProperty(property)) throw new GameTestAssertException("Block has no property " + property.getName() + " at " + absolutePos(pos));
        if (!state.getValue(property).equals(value)) throw new GameTestAssertException("Expected property " + property.getName() + " to be " + value + ", is " + state.getValue(property));
    }

    public void assertItemEntityCountIs(Item item, BlockPos pos, double radius, int count) {
        int found = 0;
        for (ItemEntity e : getEntities(EntityType.ITEM, pos, radius)) if (e.getItem().is(item)) found += e.getItem().getCount();
        if (found != count) throw new GameTestAssertException("Expected " + count + " " + item + " items to exist (found " + found + ")");
    }

    public void useBlock(BlockPos pos) { useBlock(pos, makeMockPlayer(GameType.CREATIVE)); }

    public void useBlock(BlockPos pos, Player player) {
        BlockPos abs = absolutePos(pos);
        useBlock(pos, player, new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, true));
    }

    /** Item use on the block, then the empty-hand use, then the item's own useOn, as the game does. */
    public void useBlock(BlockPos pos, Player player, BlockHitResult hit) {
        BlockState state = level.getBlockState(absolutePos(pos));
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
        // Any result other than PASS_TO_DEFAULT_BLOCK_INTERACTION stops here, so
        // SKIP_DEFAULT_BLOCK_INTERACTION never reaches the item's useOn; Minecraft only skips the
        // empty-hand use in that case and still calls useOn.
        if (result.consumesAction() || result != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return;
        InteractionResult used = state.useWithoutItem(level, player, hit);
        if (!used.consumesAction()) stack.useOn(new UseOnContext(player, hand, hit));
    }
}
