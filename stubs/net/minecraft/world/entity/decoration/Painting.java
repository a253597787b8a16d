// Stand-in for Minecraft's Painting: a hanging entity with a painting variant holder, saved by its registry id.
package net.minecraft.world.entity.decoration;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Painting extends HangingEntity {
    /**
     * Minecraft keeps the variant in synched entity data with a default, so it is never null
     * there. This stub holds a plain field that starts null, and calculateBoundingBox treats null
     * as a 1x1 painting.
     */
    @Nullable private Holder<PaintingVariant> variant;

    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level); }
    public Painting(Level level, BlockPos pos, Direction direction, Holder<PaintingVariant> variant) {
        super(EntityType.PAINTING, level, pos);
        setVariant(variant);
        setDirection(direction);
    }

    public Holder<PaintingVariant> getVariant() { return variant; }
    public void setVariant(Holder<PaintingVariant> variant) { this.variant = variant; }

    @Override protected AABB calculateBoundingBox(BlockPos pos, Direction direction) {
        Vec3 center = Vec3.atCenterOf(pos).relative(direction, -0.46875);
        int width = variant == null ? 1 : variant.value().width(), height = variant == null ? 1 : variant.value().height();
        Vec3 c = center.relative(direction.getCounterClockWise(), width % 2 == 0 ? 0.5 : 0.0).relative(Direction.UP, height % 2 == 0 ? 0.5 : 0.0);
        Direction.Axis axis = direction.getAxis();
        return AABB.ofSize(c, axis == Direction.Axis.X ? 0.0625 : width, height, axis == Direction.Axis.Z ? 0.0625 : width);
    }

    @Override public void dropItem(@Nullable Entity breaker) {
        if (!level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) return;
        playSound(SoundEvents.PAINTING_BREAK, 1.0F, 1.0F);
        if (breaker instanceof Player player && player.hasInfiniteMaterials()) return;
        spawnAtLocation(Items.PAINTING);
    }
    @Override public void playPlacementSound() { playSound(SoundEvents.PAINTING_PLACE, 1.0F, 1.0F); }
    @Override public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); }
    @Override public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); }
    @Override public ItemStack getPickResult() { return new ItemStack(Items.PAINTING); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (variant != null) variant.unwrapKey().ifPresent(key -> tag.putString("variant", key.location().toString()));
        tag.putByte("facing", (byte) direction.get2DDataValue());
        super.addAdditionalSaveData(tag);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("variant"));
        // A missing or unknown id leaves the variant unchanged here, whereas Minecraft falls back
        // to its default variant.
        if (id != null) level().registryAccess().registryOrThrow(Registries.PAINTING_VARIANT).getHolder(id).ifPresent(this::setVariant);
        direction = Direction.from2DDataValue(tag.getByte("facing"));
        super.readAdditionalSaveData(tag);
        setDirection(direction);
    }
}
