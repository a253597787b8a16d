// Stand-in for Minecraft's Player: inventory, abilities, menus, cooldowns, reach checks and a list of the messages it was sent.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** Stand-in extra: every message sent through displayClientMessage/sendSystemMessage, oldest first. */
    public final List<Component> messages = new ArrayList<>();
    public int experienceLevel;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0F);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public GameProfile getGameProfile() { return gameProfile; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * The stack and position are ignored. Minecraft also allows use when the stack's can-place-on
     * rule matches the targeted block, as in adventure mode.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction facing, ItemStack stack) { return abilities.mayBuild; }
    public boolean isLocalPlayer() { return false; }
    public void onUpdateAbilities() { }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + (isCreative() ? 0.5 : 0); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + (isCreative() ? 2.0 : 0); }
    public boolean canInteractWithBlock(BlockPos pos, double buffer) { double d = blockInteractionRange() + buffer; return new AABB(pos).distanceToSqr(getEyePosition()) < d * d; }
    public boolean canInteractWithEntity(Entity entity, double buffer) { double d = entityInteractionRange() + buffer; return entity.getBoundingBox().distanceToSqr(getEyePosition()) < d * d; }
    /**
     * Always true in this stub, whereas Minecraft returns false for allied teams that disallow
     * friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }
    public void sendSystemMessage(Component message) { messages.add(message); }
    public void awardStat(ResourceLocation stat) { }
    /**
     * Empty here, whereas Minecraft's server sends the pickup animation to nearby clients.
     */
    public void take(Entity entity, int amount) { }

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return openMenu(provider); }
    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrower) { return drop(stack, false, includeThrower); }
    /**
     * throwRandomly is ignored and no random spread is added, whereas Minecraft throws in a random
     * direction when it is true and jitters the look-based velocity otherwise.
     */
    @Nullable public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    @Override public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Minecraft also scales difficulty-scaled damage by difficulty and rejects zero damage,
        // but this stub passes the amount straight on.
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }

    public void attack(Entity target) {
        // Minecraft adds cooldown scaling, critical hits, sweeping and knockback, but this stub
        // deals only the attack damage attribute.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Override public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        if (!level().isClientSide && !containerMenu.stillValid(this)) closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
    @Override protected void travel() { }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0F; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.put("Inventory", inventory.save(new ListTag())); tag.putInt("SelectedItemSlot", inventory.selected); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); inventory.load(tag.getList("Inventory", 10)); inventory.selected = tag.getInt("SelectedItemSlot"); }
}
