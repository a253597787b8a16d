/*
 * Carries the mech pilot's controls from client to server as one payload type. Registration binds
 * the payload's codec to a handler that forwards input only from server-side players.
 * `handleInput` applies a frame only while the sender rides a mech and is its pilot. The codec
 * writes and reads the record's eight fields in one matching order.
 */
package local.japanesearcades;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MechSuitNetwork {
    private MechSuitNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Only a server-bound direction is registered, and the handler ignores any context whose
        // player is not a `ServerPlayer`.
        event.registrar("mech-1").playToServer(InputPayload.TYPE, InputPayload.CODEC, (data, context) -> {
            if (context.player() instanceof ServerPlayer player)
                handleInput(player, data);
        });
    }

    /**
     * Applies one client input frame only while the sender is still the mech's pilot;
     * stale input cannot outlive dismount.
     */
    static void handleInput(ServerPlayer player, InputPayload data) {
        // Both checks are needed, because riding a mech alone does not make the sender its pilot.
        if (player.getVehicle() instanceof MechSuitEntity mech && mech.getPilot() == player)
            mech.acceptInput(player, data);
    }

    /** One client control frame: movement axes, vertical and attack flags, and look angles. */
    public record InputPayload(float forward, float strafe, boolean ascend, boolean descend,
                               boolean leftAttack, boolean rightAttack,
                               float yaw, float pitch) implements CustomPacketPayload {
        /**
         * The id must match on client and server for frames to be routed to the handler.
         */
        public static final Type<InputPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("japanesearcades", "mech_input"));

        /** Fields are written and read in the same fixed order. */
        public static final StreamCodec<FriendlyByteBuf, InputPayload> CODEC = StreamCodec.of(
                (buf, data) -> {
                    // Order is forward, strafe, four flags, yaw, pitch; changing it on one side
                    // alone shifts every later field.
                    buf.writeFloat(data.forward);
                    buf.writeFloat(data.strafe);
                    buf.writeBoolean(data.ascend);
                    buf.writeBoolean(data.descend);
                    buf.writeBoolean(data.leftAttack);
                    buf.writeBoolean(data.rightAttack);
                    buf.writeFloat(data.yaw);
                    buf.writeFloat(data.pitch);
                },
                buf -> new InputPayload(buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(),
                        buf.readBoolean(), buf.readBoolean(), buf.readFloat(), buf.readFloat()));

        /**
         * Returns the shared `TYPE` so frames reach the handler registered for it.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
