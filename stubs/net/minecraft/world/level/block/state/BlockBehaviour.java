// Stand-in for Minecraft's BlockBehaviour: block properties and the overridable hooks a BlockState forwards to.
package net.minecraft.world.level.block.state;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final Properties properties;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
    }

    protected abstract MapCodec<? extends Block> codec();

    public Properties properties() { return properties; }
    protected abstract Block asBlock();

    protected void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {}
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) { return InteractionResult.PASS; }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected boolean isSignalSource(BlockState state) { return false; }
    /**
     * Minecraft's base hook always returns the empty fluid and leaves water, lava and waterlogged
     * blocks to override it. This stub decides from the block and the WATERLOGGED property, so any
     * waterlogged state reports a water source without overriding anything.
     */
    protected FluidState getFluidState(BlockState state) {
        if (state.getBlock() == Blocks.WATER || state.getOptionalValue(BlockStateProperties.WATERLOGGED).orElse(false)) return Fluids.WATER.getSource(false);
        if (state.getBlock() == Blocks.LAVA) return Fluids.LAVA.getSource(false);
        return Fluids.EMPTY.defaultFluidState();
    }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    /**
     * Unlike Minecraft, this stub ignores the context. Minecraft also refuses the replacement when
     * the item in hand is this block's own item.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return state.canBeReplaced(); }
    @Nullable protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return getCollisionShape(state, level, pos, CollisionContext.empty()); }
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(state, level, pos, context); }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    /**
     * This ignores the player and tool, unlike Minecraft, which divides the player's dig speed by
     * the hardness and by 30 or 100 depending on the correct tool. Here destroyTime 0.5 gives 2.0,
     * 0 gives 1 / 0.01 = 100, and any negative value gives 0.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) { return properties.destroyTime < 0 ? 0 : 1.0F / Math.max(properties.destroyTime, 0.01F); }
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack stack, boolean dropExperience) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    public MapColor defaultMapColor() { return properties.mapColor.apply(asBlock().defaultBlockState()); }

    public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }

    public static class Properties {
        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        PushReaction pushReaction = PushReaction.NORMAL;
        boolean replaceable;
        boolean dynamicShape;
        boolean noLootTable;

        private Properties() {}
        public static Properties of() { return new Properties(); }
        public Properties mapColor(MapColor color) { this.mapColor = s -> color; return this; }
        public Properties mapColor(Function<BlockState, MapColor> color) { this.mapColor = color; return this; }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties friction(float friction) { this.friction = friction; return this; }
        public Properties speedFactor(float speedFactor) { this.speedFactor = speedFactor; return this; }
        public Properties jumpFactor(float jumpFactor) { this.jumpFactor = jumpFactor; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) { this.lightEmission = lightEmission; return this; }
        public Properties strength(float destroyTime, float explosionResistance) { return destroyTime(destroyTime).explosionResistance(explosionResistance); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }
        public Properties pushReaction(PushReaction pushReaction) { this.pushReaction = pushReaction; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties destroyTime(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties explosionResistance(float resistance) { this.explosionResistance = Math.max(0.0F, resistance); return this; }
        public Properties replaceable() { this.replaceable = true; return this; }

        public boolean hasCollision() { return hasCollision; }
        public SoundType soundType() { return soundType; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public PushReaction pushReaction() { return pushReaction; }
        public boolean canOcclude() { return canOcclude; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Reference2ObjectArrayMap<Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState asState();
        /**
         * Every accessor reads the block's Properties again on each call, while Minecraft copies
         * them into fields when the state is built. A Properties object changed afterwards
         * therefore shows through here.
         */
        private Properties props() { return owner.properties; }

        public Block getBlock() { return owner; }
        public Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }
        public boolean is(Holder<Block> block) { return block.value() == owner; }
        public boolean isAir() { return props().isAir; }
        public boolean liquid() { return props().liquid; }
        public boolean ignitedByLava() { return props().ignitedByLava; }
        public boolean canOcclude() { return props().canOcclude; }
        public boolean isRandomlyTicking() { return props().isRandomlyTicking; }
        public boolean requiresCorrectToolForDrops() { return props().requiresCorrectToolForDrops; }
        public boolean canBeReplaced() { return props().replaceable; }
        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }
        /**
         * Minecraft computes this once from the collision shape's bounds and also requires that
         * box to be big enough or full height. This stub counts any collidable state with a
         * non-empty outline shape. When the shape hook throws, for example on the null level, it
         * falls back to hasCollision alone.
         */
        public boolean isSolid() {
            if (props().forceSolidOn) return true;
            if (props().forceSolidOff || isAir() || liquid()) return false;
            try { return owner.hasCollision && !getShape(null, BlockPos.ZERO).isEmpty(); } catch (RuntimeException e) { return owner.hasCollision; }
        }
        public boolean blocksMotion() { return isSolid(); }
        public PushReaction getPistonPushReaction() {
            PushReaction r = owner.getPistonPushReaction(asState());
            return r != null ? r : props().pushReaction;
        }
        public SoundType getSoundType() { return owner.getSoundType(asState()); }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return props().mapColor.apply(asState()); }
        public int getLightEmission() { return props().lightEmission.applyAsInt(asState()); }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return owner.getLightEmission(asState(), level, pos); }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(asState(), level, pos, direction); }
        public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(asState()); }
        public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(asState(), level, pos); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }
        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(asState(), level, pos); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(asState(), level, pos, context); }
        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(asState(), level, pos); }
        /**
         * A face counts as sturdy only when a single box both reaches that side (within 1e-6) and
         * spans the other two axes. Minecraft compares the union of the face shapes instead. Two
         * boxes with x from 0 to 0.5 and from 0.5 to 1, each full in z and reaching the top, cover
         * UP together, yet this returns false.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            for (AABB b : getBlockSupportShape(level, pos).toAabbs()) {
                double e = 1.0E-6;
                boolean touches = switch (face) {
                    case DOWN -> b.minY <= e; case UP -> b.maxY >= 1 - e; case NORTH -> b.minZ <= e;
                    case SOUTH -> b.maxZ >= 1 - e; case WEST -> b.minX <= e; case EAST -> b.maxX >= 1 - e;
                };
                boolean x = b.minX <= e && b.maxX >= 1 - e, y = b.minY <= e && b.maxY >= 1 - e, z = b.minZ <= e && b.maxZ >= 1 - e;
                boolean covers = switch (face.getAxis()) { case X -> y && z; case Y -> x && z; case Z -> x && y; };
                if (touches && covers) return true;
            }
            return false;
        }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }
        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) { updateNeighbourShapes(level, pos, flags, 512); }
        public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // Neighbours are visited in Direction.values() order, down, up, north, south, west,
            // east. Minecraft uses west, east, north, south, down, up, so updates that depend on
            // order can differ.
            for (Direction d : Direction.values()) {
                BlockPos other = pos.relative(d);
                BlockState old = level.getBlockState(other);
                BlockState updated = old.updateShape(d.getOpposite(), asState(), level, other, pos);
                Block.updateOrDestroy(old, updated, level, other, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft);
            }
        }
        public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) { owner.updateIndirectNeighbourShapes(asState(), level, pos, flags, 512); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(asState(), level, pos, oldState, movedByPiston); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(asState(), level, pos, newState, movedByPiston); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
            return owner.useItemOn(stack, asState(), level, hitResult.getBlockPos(), player, hand, hitResult);
        }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
            return owner.useWithoutItem(asState(), level, hitResult.getBlockPos(), player, hitResult);
        }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(asState(), level, pos, id, param); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack stack, boolean dropExperience) { owner.spawnAfterBreak(asState(), level, pos, stack, dropExperience); }
        public List<ItemStack> getDrops(ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) { return Block.getDrops(asState(), level, pos, blockEntity); }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        @Nullable public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }
        @Nullable public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof EntityBlock eb ? eb.getTicker(level, asState(), type) : null;
        }
    }
}
