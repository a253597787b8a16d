// Stand-in for Minecraft's DamageSources: makes the vanilla damage sources; the types live in a small built-in registry.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final MappedRegistry<DamageType> TYPES = new MappedRegistry<>(Registries.DAMAGE_TYPE);
    private static final Holder<DamageType> GENERIC = type(DamageTypes.GENERIC, "generic", 0.0F), GENERIC_KILL = type(DamageTypes.GENERIC_KILL, "genericKill", 0.0F),
            OUT_OF_WORLD = type(DamageTypes.FELL_OUT_OF_WORLD, "outOfWorld", 0.0F), FALL = type(DamageTypes.FALL, "fall", 0.0F),
            PLAYER_ATTACK = type(DamageTypes.PLAYER_ATTACK, "player", 0.1F), MOB_ATTACK = type(DamageTypes.MOB_ATTACK, "mob", 0.1F),
            EXPLOSION = type(DamageTypes.EXPLOSION, "explosion", 0.1F), MAGIC = type(DamageTypes.MAGIC, "magic", 0.0F);

    public DamageSources() {}
    /**
     * Ignores the registry access and uses a fixed static registry, so source throws for keys
     * outside these eight types.
     */
    public DamageSources(RegistryAccess registries) {}

    private static Holder<DamageType> type(ResourceKey<DamageType> key, String msgId, float exhaustion) { return TYPES.register(key, new DamageType(msgId, exhaustion)); }
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(TYPES.getHolderOrThrow(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(TYPES.getHolderOrThrow(key), entity); }
    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource genericKill() { return new DamageSource(GENERIC_KILL); }
    public DamageSource fall() { return new DamageSource(FALL); }
    public DamageSource magic() { return new DamageSource(MAGIC); }
    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER_ATTACK, player); }
    /**
     * Always the explosion type here; Minecraft picks player explosion when both entities are
     * non-null.
     */
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(EXPLOSION, direct, causing); }
}
