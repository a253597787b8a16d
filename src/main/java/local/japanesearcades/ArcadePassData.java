/*
 * An immutable pass record whose constructor requires version at least 1, a non-null id and
 * design, balances from 0 to MAX_BALANCE, and a non-negative revision below Long.MAX_VALUE. The
 * map codec fills absent fields with defaults and rejects out-of-range numbers with a DataResult
 * error. The stream codec passes decoded values straight to the constructor, which throws on bad
 * values. withBalances is the update path: it bumps the revision and gives an unassigned pass a
 * random id.
 */
package local.japanesearcades;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** Versioned, bounded balance data of an arcade pass. */
public record ArcadePassData(int version, UUID id, ResourceLocation design, long credits, long prizePoints, long revision) {
public static final long MAX_BALANCE = 1_000_000_000L;
public static final UUID UNASSIGNED = new UUID(0L, 0L);
public static final ResourceLocation DEFAULT_DESIGN = ResourceLocation.fromNamespaceAndPath("japanesearcades", "default");

/**
 * Each missing field takes its default, so an empty map decodes to the same values as empty().
 */
public static final Codec<ArcadePassData> CODEC = RecordCodecBuilder.create(i -> i.group(
Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("version", 1).forGetter(ArcadePassData::version),
UUIDUtil.CODEC.optionalFieldOf("id", UNASSIGNED).forGetter(ArcadePassData::id),
ResourceLocation.CODEC.optionalFieldOf("design", DEFAULT_DESIGN).forGetter(ArcadePassData::design),
boundedLong(MAX_BALANCE).optionalFieldOf("credits", 0L).forGetter(ArcadePassData::credits),
boundedLong(MAX_BALANCE).optionalFieldOf("prize_points", 0L).forGetter(ArcadePassData::prizePoints),
boundedLong(Long.MAX_VALUE - 1L).optionalFieldOf("revision", 0L).forGetter(ArcadePassData::revision)
).apply(i, ArcadePassData::new));

public static final StreamCodec<RegistryFriendlyByteBuf, ArcadePassData> STREAM_CODEC = StreamCodec.of((b, v) -> {
b.writeVarInt(v.version); b.writeUUID(v.id); b.writeResourceLocation(v.design); b.writeVarLong(v.credits); b.writeVarLong(v.prizePoints); b.writeVarLong(v.revision);
}, b -> new ArcadePassData(b.readVarInt(), b.readUUID(), b.readResourceLocation(), b.readVarLong(), b.readVarLong(), b.readVarLong()));

public ArcadePassData {
if (version < 1 || id == null || design == null || credits < 0 || credits > MAX_BALANCE || prizePoints < 0 || prizePoints > MAX_BALANCE || revision < 0 || revision == Long.MAX_VALUE) throw new IllegalArgumentException("Invalid arcade pass data");
}

private static Codec<Long> boundedLong(long max) {
return Codec.LONG.validate(value -> value >= 0 && value <= max ? DataResult.success(value) : DataResult.error(() -> "Arcade balance/revision outside allowed range"));
}

public static ArcadePassData empty() { return new ArcadePassData(1, UNASSIGNED, DEFAULT_DESIGN, 0, 0, 0); }
public static ArcadePassData create() { return new ArcadePassData(1, UUID.randomUUID(), DEFAULT_DESIGN, 0, 0, 0); }
public ArcadePassData withBalances(long credits, long points) {
// Only version 1 may be updated, and the revision must leave room for one more increment; a pass
// at Long.MAX_VALUE - 2 becomes Long.MAX_VALUE - 1 and then cannot change again.
if (version != 1 || revision >= Long.MAX_VALUE - 1L) throw new IllegalStateException("Unsupported or exhausted arcade pass");
// Balances are not checked here, but the constructor rejects values below 0 or above MAX_BALANCE.
// A revision of 5 becomes 6, and an UNASSIGNED id is replaced by a random one.
return new ArcadePassData(version, id.equals(UNASSIGNED) ? UUID.randomUUID() : id, design, credits, points, revision + 1L);
}
}
