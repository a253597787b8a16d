/*
 * Arcade posters are paintings with a fixed one-block width and a set height, whatever the
 * variant's size. The bounding box is moved to sit flush on the wall, while the support check
 * still uses the inherited painting box. The dropped item and the pick-block item are found by
 * matching the variant key against the registered poster list.
 */
package local.japanesearcades;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ArcadePosterEntity extends Painting {
	public static final double WIDTH = 1.0D;
	public static final double HEIGHT = 1.3749580396106076D;

	public ArcadePosterEntity(EntityType<? extends ArcadePosterEntity> type, Level level) {
		super(type, level);
	}

	public ArcadePosterEntity(Level level, BlockPos pos, Direction direction, Holder<PaintingVariant> variant) {
		this(JapaneseArcades.ARCADE_POSTER_ENTITY.get(), level);
		initialize(pos, direction, variant);
	}

	/**
	 * The position is stored before setDirection because setting the direction rebuilds the
	 * bounding box from the stored position.
	 */
	protected final void initialize(BlockPos pos, Direction direction, Holder<PaintingVariant> variant) {
		this.pos = pos.immutable();
		this.setVariant(variant);
		this.setDirection(direction);
	}

	public static ResourceKey<PaintingVariant> variantKey(String id) {
		return ResourceKey.create(Registries.PAINTING_VARIANT, ResourceLocation.fromNamespaceAndPath("japanesearcades", id));
	}

	/**
	 * Shifting by 0.46875 (half a block minus half of the 0.0625 thickness) makes the thin box
	 * touch the block face behind the poster.
	 */
	@Override
	protected AABB calculateBoundingBox(BlockPos pos, Direction direction) {
		// Flat against the wall, with the bottom edge level with the anchor block's floor.
		Vec3 center = Vec3.atCenterOf(pos).relative(direction, -0.46875D).add(0.0D, HEIGHT * 0.5D - 0.5D, 0.0D);
		return AABB.ofSize(center, direction.getAxis() == Direction.Axis.X ? 0.0625D : WIDTH, HEIGHT,
				direction.getAxis() == Direction.Axis.Z ? 0.0625D : WIDTH);
	}

	@Override
	protected AABB calculateSupportBox() {
		// The inherited painting box is moved half a block into the wall and shrunk slightly, so
		// support is checked against the blocks behind it and not against its neighbours.
		return super.calculateBoundingBox(pos, direction).move(direction.step().mul(-0.5F)).deflate(1.0E-7D);
	}

	/**
	 * The first registered poster whose key matches the variant wins. An unmatched variant yields
	 * the fallback poster item.
	 */
	protected Item posterItem() {
		return JapaneseArcades.ARCADE_POSTERS.stream()
				.filter(entry -> getVariant().is(variantKey(entry.path())))
				.map(entry -> entry.item().get())
				.findFirst()
				.orElse(JapaneseArcades.WACCA_POSTER.get());
	}

	@Override
	public void dropItem(@Nullable Entity breaker) {
		// With entity drops turned off there is neither sound nor item. A breaker with infinite
		// materials hears the break but gets no item.
		if (!level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) return;
		playSound(SoundEvents.PAINTING_BREAK, 1.0F, 1.0F);
		if (breaker instanceof Player player && player.hasInfiniteMaterials()) return;
		spawnAtLocation(posterItem());
	}

	@Override
	public ItemStack getPickResult() {
		return new ItemStack(posterItem());
	}
}
