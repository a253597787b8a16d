/*
 * Password screen for a gachapon machine that either sets a first password in setup mode or checks
 * an entered one. The client instance reads the position and setup flag from the buffer and has no
 * machine. The server instance holds the machine and does all checks in submitPassword. A single
 * data slot carries a status code back to the client, where getStatus reads it.
 */
package local.japanesearcades;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class GachaponAccessMenu extends AbstractContainerMenu {
	@Nullable
	private final GachaponBlockEntity machine;
	private final BlockPos blockPos;
	private final boolean setup;
	private final UUID viewer;
	/**
	 * One synced int that holds the last status code; addDataSlots registers it in both
	 * constructors.
	 */
	private final SimpleContainerData data = new SimpleContainerData(1);

	public GachaponAccessMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		super(JapaneseArcades.GACHAPON_ACCESS_MENU.get(), containerId);
		this.machine = null;
		this.blockPos = buffer.readBlockPos();
		this.setup = buffer.readBoolean();
		this.viewer = inventory.player.getUUID();
		addDataSlots(data);
	}

	GachaponAccessMenu(int containerId, Inventory inventory, GachaponBlockEntity machine, boolean setup) {
		super(JapaneseArcades.GACHAPON_ACCESS_MENU.get(), containerId);
		this.machine = machine;
		this.blockPos = machine.getBlockPos();
		this.setup = setup;
		this.viewer = inventory.player.getUUID();
		addDataSlots(data);
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}

	public boolean isSetup() {
		return setup;
	}

	public boolean isSetupMode() {
		return setup;
	}

	public int getStatus() {
		return data.get(0);
	}

	public void submitPassword(ServerPlayer player, String password) {
		// Acts only on the server, and only while this exact menu is open for the player and still
		// valid.
		if (machine == null || player.containerMenu != this || !stillValid(player)) {
			return;
		}
		if (setup) {
			// Status 6 is reported when the player is neither owner nor creative, or a password
			// already exists; status 3 is reported when the password fails validation.
			if (!machine.isOwnerOrCreative(player) || machine.hasPassword()) {
				data.set(0, 6);
			} else if (!GachaponBlockEntity.validPassword(password)) {
				data.set(0, 3);
			} else {
				// A successful set opens the operator screen without touching the status value.
				if (machine.setPassword(player, password)) {
					machine.openOperator(player, false);
				}
			}
		} else {
			int authenticationStatus = machine.authenticate(player, password);
			data.set(0, authenticationStatus);
			// status 0 means the password was accepted
			if (authenticationStatus == 0) {
				machine.openOperator(player, true);
			}
		}
		// Pushes the new status to the client at once instead of waiting for the next tick.
		broadcastChanges();
	}

	@Override
	public boolean stillValid(Player player) {
		// On the client machine is null, so only the viewer check applies.
		return viewer.equals(player.getUUID()) && (machine == null || machine.canReach(player));
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// The menu has no slots, so shift-clicking has nothing to move.
		return ItemStack.EMPTY;
	}
}
