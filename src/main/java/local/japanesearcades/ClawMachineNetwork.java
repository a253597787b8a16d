/*
 * Registers the three client-to-server packets of the claw machine and routes each one to the
 * player's open menu. Each handler runs only for server players, and only when the open menu has
 * the right type and container id and stillValid passes. Play actions, password tries and settings
 * changes then go to ClawMachineMenu.action, ClawMachineAccessMenu.submitPassword and
 * ClawMachineMenu.applySettings. The codecs write fields in the same order they read them.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ClawMachineNetwork {
	private ClawMachineNetwork() {
	}

	private static net.minecraft.resources.ResourceLocation id(String path) {
		return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("japanesearcades", path);
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Both sides must register the same protocol version string for these payloads to be
		// accepted.
		var registrar = event.registrar("claw-2");
		registrar.playToServer(ActionPayload.TYPE, ActionPayload.CODEC, (data, context) -> {
			if (context.player() instanceof ServerPlayer player)
				handleAction(player, data);
		});
		registrar.playToServer(PasswordPayload.TYPE, PasswordPayload.CODEC, (data, context) -> {
			if (context.player() instanceof ServerPlayer player)
				handlePassword(player, data);
		});
		registrar.playToServer(SettingsPayload.TYPE, SettingsPayload.CODEC, (data, context) -> {
			if (context.player() instanceof ServerPlayer player)
				handleSettings(player, data);
		});
	}

	static void handleAction(ServerPlayer player, ActionPayload data) {
		// Rejects operator menus and position mismatches before delegating; menu.action repeats
		// its own checks, including the session match.
		if (player.containerMenu instanceof ClawMachineMenu menu
			&& menu.containerId == data.containerId && !menu.isOperator()
			&& menu.getBlockPos().equals(data.pos) && menu.stillValid(player))
			menu.action(player, data.pos, data.session, data.sequence, data.action);
	}

	static void handlePassword(ServerPlayer player, PasswordPayload data) {
		if (player.containerMenu instanceof ClawMachineAccessMenu menu
			&& menu.containerId == data.containerId && menu.stillValid(player))
			menu.submitPassword(player, data.password);
	}

	static void handleSettings(ServerPlayer player, SettingsPayload data) {
		// Only operator menus accept settings, so a play menu with a matching container id is
		// ignored.
		if (player.containerMenu instanceof ClawMachineMenu menu
			&& menu.containerId == data.containerId && menu.isOperator() && menu.stillValid(player))
			menu.applySettings(player, data.baseChance, data.guaranteePlay, data.password);
	}

	/**
	 * Sent by ordinal and passed on as an ordinal to the block entity, so reordering constants
	 * changes the meaning of packets and of handleAction.
	 */
	public enum Action {
		LEFT, RIGHT, BACK, FRONT, DROP, EXIT, HEARTBEAT
	}

	public record ActionPayload(int containerId, BlockPos pos, java.util.UUID session, int sequence,
			Action action) implements CustomPacketPayload {
		public static final Type<ActionPayload> TYPE = new Type<>(id("claw_action"));
		public static final StreamCodec<FriendlyByteBuf, ActionPayload> CODEC = StreamCodec.of((buf, value) -> {
			buf.writeVarInt(value.containerId);
			buf.writeBlockPos(value.pos);
			buf.writeUUID(value.session);
			buf.writeVarInt(value.sequence);
			buf.writeEnum(value.action);
		}, buf -> new ActionPayload(buf.readVarInt(), buf.readBlockPos(), buf.readUUID(),
			buf.readVarInt(), buf.readEnum(Action.class)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record PasswordPayload(int containerId, String password) implements CustomPacketPayload {
		public static final Type<PasswordPayload> TYPE = new Type<>(id("claw_password"));
		public static final StreamCodec<FriendlyByteBuf, PasswordPayload> CODEC = StreamCodec.of((buf, value) -> {
			buf.writeVarInt(value.containerId);
			// Strings longer than 32 characters fail to encode or decode instead of being cut
			// short.
			buf.writeUtf(value.password, 32);
		}, buf -> new PasswordPayload(buf.readVarInt(), buf.readUtf(32)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record SettingsPayload(int containerId, int baseChance, int guaranteePlay,
								  String password) implements CustomPacketPayload {
		public static final Type<SettingsPayload> TYPE = new Type<>(id("claw_settings"));
		public static final StreamCodec<FriendlyByteBuf, SettingsPayload> CODEC = StreamCodec.of((buf, value) -> {
			buf.writeVarInt(value.containerId);
			// Chance and guarantee values go out unchecked; applySettings enforces 0–100 and
			// 0–1000 on the server.
			buf.writeVarInt(value.baseChance);
			buf.writeVarInt(value.guaranteePlay);
			buf.writeUtf(value.password, 32);
		}, buf -> new SettingsPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
			buf.readUtf(32)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
