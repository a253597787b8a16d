/*
 * Defines the five client-to-server kiosk packets and routes each one to the matching action on
 * the player's open ArcadeKioskMenu. register binds every payload type to its codec and a handler.
 * Each handler skips packets whose sender is not a ServerPlayer. The static handle methods then
 * forward the decoded fields, but only when the player's current menu is a kiosk menu whose
 * containerId equals the one in the packet. The menu does the ordering, pass issuing, exchanging,
 * transferring and prize work; this class only decodes and dispatches.
 */
package local.japanesearcades;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ArcadeKioskNetwork {
private ArcadeKioskNetwork() {}

/**
 * Builds an id in the japanesearcades namespace; four of the five payload types use it, while
 * OrderPayload spells out the same namespace directly.
 */
private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("japanesearcades", path); }

public static void register(RegisterPayloadHandlersEvent event) {
// One registrar version string covers all five payloads registered below, and NeoForge compares it
// between client and server for this network.
var registrar = event.registrar("arcade-kiosk-3");
// playToServer accepts these packets only in the client-to-server direction; the instanceof check
// skips the handler when the context player is not a ServerPlayer.
registrar.playToServer(OrderPayload.TYPE, OrderPayload.CODEC, (payload, context) -> {
if (context.player() instanceof ServerPlayer player) handleOrder(player, payload);
});
registrar.playToServer(IssuePassPayload.TYPE, IssuePassPayload.CODEC, (payload, context) -> {
if (context.player() instanceof ServerPlayer player) handleIssuePass(player, payload);
});
registrar.playToServer(ExchangePayload.TYPE, ExchangePayload.CODEC, (payload, context) -> {
if (context.player() instanceof ServerPlayer player) handleExchange(player, payload);
});
registrar.playToServer(TransferPayload.TYPE, TransferPayload.CODEC, (payload, context) -> {
if (context.player() instanceof ServerPlayer player) handleTransfer(player, payload);
});
registrar.playToServer(PrizePayload.TYPE, PrizePayload.CODEC, (payload, context) -> {
if (context.player() instanceof ServerPlayer player) handlePrize(player, payload);
});
}

/**
 * Runs menu.order only if the open menu is a kiosk menu, its containerId matches the packet, and
 * stillValid reports the player may still use it. A packet aimed at a menu that has since closed
 * or been replaced fails the id check and is dropped silently.
 */
static void handleOrder(ServerPlayer player, OrderPayload payload) {
if (player.containerMenu instanceof ArcadeKioskMenu menu && menu.containerId == payload.containerId && menu.stillValid(player)) menu.order(player, payload.entryId);
}

static void handleIssuePass(ServerPlayer player, IssuePassPayload payload) {
if (player.containerMenu instanceof ArcadeKioskMenu menu && menu.containerId == payload.containerId) menu.issuePass(player);
}

/**
 * The pass slot, pass id, revision and material id are forwarded to the menu unchanged; no checks
 * on them happen here.
 */
static void handleExchange(ServerPlayer player, ExchangePayload payload) {
if (player.containerMenu instanceof ArcadeKioskMenu menu && menu.containerId == payload.containerId) menu.exchange(player, payload.passSlot, payload.passId, payload.revision, payload.materialId);
}

/**
 * Source and target are each described by a slot, an id and a revision, and they reach
 * menu.transfer in that order.
 */
static void handleTransfer(ServerPlayer player, TransferPayload payload) {
if (player.containerMenu instanceof ArcadeKioskMenu menu && menu.containerId == payload.containerId) menu.transfer(player, payload.sourceSlot, payload.sourceId, payload.sourceRevision, payload.targetSlot, payload.targetId, payload.targetRevision);
}

static void handlePrize(ServerPlayer player, PrizePayload payload) {
if (player.containerMenu instanceof ArcadeKioskMenu menu && menu.containerId == payload.containerId) menu.orderPrize(player, payload.prizeId, payload.passSlot, payload.passId, payload.revision);
}

/**
 * The writer sends containerId as a VarInt, then entryId, and the reader must consume fields in
 * exactly that order, so an added field has to sit in the same place on both sides.
 */
public record OrderPayload(int containerId, ResourceLocation entryId) implements CustomPacketPayload {
public static final Type<OrderPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("japanesearcades", "arcade_order"));
public static final StreamCodec<FriendlyByteBuf, OrderPayload> CODEC = StreamCodec.of((b, p) -> { b.writeVarInt(p.containerId); b.writeResourceLocation(p.entryId); }, b -> new OrderPayload(b.readVarInt(), b.readResourceLocation()));
@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

public record IssuePassPayload(int containerId) implements CustomPacketPayload {
public static final Type<IssuePassPayload> TYPE = new Type<>(id("arcade_issue_pass"));
public static final StreamCodec<FriendlyByteBuf, IssuePassPayload> CODEC = StreamCodec.of((b, p) -> b.writeVarInt(p.containerId), b -> new IssuePassPayload(b.readVarInt()));
@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

public record ExchangePayload(int containerId, int passSlot, UUID passId, long revision, ResourceLocation materialId) implements CustomPacketPayload {
public static final Type<ExchangePayload> TYPE = new Type<>(id("arcade_exchange"));
/**
 * Wire layout is VarInt containerId, VarInt passSlot, a 16-byte UUID, an 8-byte fixed-width
 * revision, then materialId; revision is written as a plain long here, not a VarLong.
 */
public static final StreamCodec<FriendlyByteBuf, ExchangePayload> CODEC = StreamCodec.of((b, p) -> { b.writeVarInt(p.containerId); b.writeVarInt(p.passSlot); b.writeUUID(p.passId); b.writeLong(p.revision); b.writeResourceLocation(p.materialId); }, b -> new ExchangePayload(b.readVarInt(), b.readVarInt(), b.readUUID(), b.readLong(), b.readResourceLocation()));
@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/**
 * After the leading containerId, the slot, UUID and long group appears twice, source first and
 * then target; reading any field out of order would shift every later value.
 */
public record TransferPayload(int containerId, int sourceSlot, UUID sourceId, long sourceRevision, int targetSlot, UUID targetId, long targetRevision) implements CustomPacketPayload { public static final Type<TransferPayload> TYPE = new Type<>(id("arcade_transfer")); public static final StreamCodec<FriendlyByteBuf, TransferPayload> CODEC = StreamCodec.of((b, p) -> { b.writeVarInt(p.containerId); b.writeVarInt(p.sourceSlot); b.writeUUID(p.sourceId); b.writeLong(p.sourceRevision); b.writeVarInt(p.targetSlot); b.writeUUID(p.targetId); b.writeLong(p.targetRevision); }, b -> new TransferPayload(b.readVarInt(), b.readVarInt(), b.readUUID(), b.readLong(), b.readVarInt(), b.readUUID(), b.readLong())); @Override public Type<? extends CustomPacketPayload> type() { return TYPE; } }

/**
 * Unlike ExchangePayload, the ResourceLocation follows containerId directly here, before the pass
 * slot, UUID and revision.
 */
public record PrizePayload(int containerId, ResourceLocation prizeId, int passSlot, UUID passId, long revision) implements CustomPacketPayload { public static final Type<PrizePayload> TYPE = new Type<>(id("arcade_prize")); public static final StreamCodec<FriendlyByteBuf, PrizePayload> CODEC = StreamCodec.of((b, p) -> { b.writeVarInt(p.containerId); b.writeResourceLocation(p.prizeId); b.writeVarInt(p.passSlot); b.writeUUID(p.passId); b.writeLong(p.revision); }, b -> new PrizePayload(b.readVarInt(), b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readLong())); @Override public Type<? extends CustomPacketPayload> type() { return TYPE; } }
}
