/*
 * A menu that takes a claw machine password, either to set it the first time (setup) or to check
 * it. The server copy holds the block entity. The client copy is built from the buffer with a null
 * machine and carries only the position and the setup flag. submitPassword works only on the
 * server copy: it writes a status code into the single data slot, and broadcastChanges sends that
 * value to the client, where getStatus reads it. When setup or login succeeds, it opens the
 * operator menu.
 */
package local.japanesearcades;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class ClawMachineAccessMenu extends AbstractContainerMenu {
	/**
	 * Null on the client copy. submitPassword does nothing on the client, and stillValid skips the
	 * reach check there.
	 */
	@Nullable
	private final ClawMachineBlockEntity machine;
	private final BlockPos blockPos;
	private final boolean setup;
	/**
	 * The UUID of the player the menu was opened for. stillValid rejects any other player.
	 */
	private final UUID viewer;
	/**
	 * One synced int holding the last status code. It starts at 0, which is also the value
	 * authenticate returns on success.
	 */
	private final SimpleContainerData data = new SimpleContainerData(1);

	/**
	 * The client-side constructor. It reads the position and then the boolean, in the same order
	 * open writes them.
	 */
	public ClawMachineAccessMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		super(JapaneseArcades.CLAW_MACHINE_ACCESS_MENU.get(), id);
		machine = null;
		blockPos = buffer.readBlockPos();
		setup = buffer.readBoolean();
		viewer = inventory.player.getUUID();
		addDataSlots(data);
	}

	ClawMachineAccessMenu(int id, Inventory inventory, ClawMachineBlockEntity machine, boolean setup) {
		super(JapaneseArcades.CLAW_MACHINE_ACCESS_MENU.get(), id);
		this.machine = machine;
		blockPos = machine.getBlockPos();
		this.setup = setup;
		viewer = inventory.player.getUUID();
		addDataSlots(data);
	}

	public static void open(ServerPlayer player, ClawMachineBlockEntity machine, boolean setup) {
		if (!machine.canReach(player)) {
			return;
		}
		// Setup mode is used only when the player is the owner or in creative and no password
		// exists yet. For example, setup=true with an existing password gives false here, and the
		// access title is shown.
		boolean initial = setup && machine.isOwnerOrCreative(player) && !machine.hasPassword();
		player.openMenu(new SimpleMenuProvider(
			(id, inv, viewer) -> new ClawMachineAccessMenu(id, inv, machine, initial),
			Component.translatable(initial ? "claw.gui.setup_title" : "claw.gui.access_title")
		), buffer -> {
			buffer.writeBlockPos(machine.getBlockPos());
			buffer.writeBoolean(initial);
		});
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}

	public boolean isSetup() {
		return setup;
	}

	public int getStatus() {
		return data.get(0);
	}

	public void submitPassword(ServerPlayer player, String password) {
		// Ignores the call on the client copy, when the player has moved to another menu, or when
		// the player is out of reach or is not the original viewer.
		if (machine == null || player.containerMenu != this || !stillValid(player)) {
			return;
		}
		if (setup) {
			// The owner and no-password conditions are checked again here at submit time, not only
			// when the menu opened. If they fail, the status is 6.
			if (!machine.isOwnerOrCreative(player) || machine.hasPassword()) {
				data.set(0, 6);
				return;
			}
			if (!ClawMachineBlockEntity.validPassword(password)) {
				data.set(0, 3);
				return;
			}
			// If setPassword returns false, the status is also 6. If the password was set but the
			// operator menu does not open, the status is 9.
			if (!machine.setPassword(player, password)) {
				data.set(0, 6);
				return;
			}
			if (!ClawMachineMenu.openOperator(player, machine, false)) {
				data.set(0, 9);
			}
		} else {
			// The code from authenticate is stored as it is. Only 0 goes on to open the operator
			// menu, this time with true instead of the false used after setup.
			int status = machine.authenticate(player, password);
			data.set(0, status);
			if (status == 0 && !ClawMachineMenu.openOperator(player, machine, true)) {
				data.set(0, 9);
			}
		}
		// Sends the updated data slot to the client.
		broadcastChanges();
	}

	@Override
	public boolean stillValid(Player player) {
		// On the client, machine is null, so only the viewer UUID is checked.
		return viewer.equals(player.getUUID()) && (machine == null || machine.canReach(player));
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}
}
