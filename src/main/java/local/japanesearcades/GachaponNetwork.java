/*
 * Registers three client-to-server gachapon packets under one protocol version and routes each one
 * to the server-side menu or block entity. The password and settings packets carry the menu's
 * container id and act only when the sender still has that exact menu open and valid. The crank
 * packet carries a block position and is checked for distance and a loaded chunk before it reaches
 * the machine. Each record pairs a type id with a codec whose read order mirrors its write order.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GachaponNetwork {
    private GachaponNetwork() {
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("japanesearcades", name);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("gachapon-1");
        registrar.playToServer(PasswordPayload.TYPE, PasswordPayload.CODEC,
            (data, context) -> {
                // Handlers ignore packets whose context player is not a ServerPlayer.
                if (context.player() instanceof ServerPlayer player) {
                    handlePassword(player, data);
                }
            });
        registrar.playToServer(SettingsPayload.TYPE, SettingsPayload.CODEC,
            (data, context) -> {
                if (context.player() instanceof ServerPlayer player) {
                    handleSettings(player, data);
                }
            });
        registrar.playToServer(CrankPayload.TYPE, CrankPayload.CODEC,
            (data, context) -> {
                if (context.player() instanceof ServerPlayer player) {
                    handleCrank(player, data);
                }
            });
    }

    static void handlePassword(ServerPlayer player, PasswordPayload data) {
        // The container id match drops packets meant for a menu the player has since closed or
        // replaced.
        if (player.containerMenu instanceof GachaponAccessMenu menu
            && menu.containerId == data.containerId && menu.stillValid(player)) {
            menu.submitPassword(player, data.password);
        }
    }

    static void handleSettings(ServerPlayer player, SettingsPayload data) {
        if (player.containerMenu instanceof GachaponMenu menu
            && menu.containerId == data.containerId && menu.stillValid(player)) {
            // applySettings repeats the open-menu and validity checks itself, so a direct call is
            // guarded as well.
            menu.applySettings(player, data.amount, data.newPassword);
        }
    }

    static void handleCrank(ServerPlayer player, CrankPayload data) {
        // A squared distance above 64 means more than 8 blocks from the block's centre; the chunk
        // check keeps getBlockEntity from running at an unloaded position sent by the client.
        if (player.distanceToSqr(data.pos.getCenter()) > 64.0
            || !player.level().hasChunkAt(data.pos)) {
            return;
        }
        if (player.level().getBlockEntity(data.pos) instanceof GachaponBlockEntity machine) {
            machine.heartbeat(player, data.held);
        }
    }

    public record PasswordPayload(int containerId, String password) implements CustomPacketPayload {
        public static final Type<PasswordPayload> TYPE = new Type<>(
            id("gachapon_password"));
        public static final StreamCodec<FriendlyByteBuf, PasswordPayload> CODEC =
            StreamCodec.of(
                (buf, data) -> {
                    // A VarInt keeps container ids up to 127 to a single byte.
                    buf.writeVarInt(data.containerId);
                    // The 32-character limit is applied on both write and read, so a longer
                    // password fails encoding or decoding rather than being cut short.
                    buf.writeUtf(data.password, 32);
                },
                buf -> new PasswordPayload(buf.readVarInt(), buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SettingsPayload(int containerId, int amount, String newPassword)
        implements CustomPacketPayload {
        public static final Type<SettingsPayload> TYPE = new Type<>(
            id("gachapon_settings"));
        public static final StreamCodec<FriendlyByteBuf, SettingsPayload> CODEC =
            StreamCodec.of(
                (buf, data) -> {
                    buf.writeVarInt(data.containerId);
                    // The amount is not range-checked here; applySettings rejects values outside 1
                    // to 64.
                    buf.writeVarInt(data.amount);
                    buf.writeUtf(data.newPassword, 32);
                },
                buf -> new SettingsPayload(buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CrankPayload(BlockPos pos, boolean held) implements CustomPacketPayload {
        public static final Type<CrankPayload> TYPE = new Type<>(
            id("gachapon_crank"));
        public static final StreamCodec<FriendlyByteBuf, CrankPayload> CODEC = StreamCodec.of(
            (buf, data) -> {
                // Field order must match the reader below: position first, then the flag that is
                // passed straight to heartbeat.
                buf.writeBlockPos(data.pos);
                buf.writeBoolean(data.held);
            },
            buf -> new CrankPayload(buf.readBlockPos(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
