/*
 * Container menu that serves two kinds of viewer: an operator who stocks rewards and tunes win
 * settings, and a player who only sees the price during a play session. The server side reads live
 * values from the block entity through a ContainerData, and the client side gets them by the usual
 * data-slot sync. The client constructor reads the opening buffer in the same order that openPlay
 * and openOperator write it, and both sides build the same slot order. Every action, click and
 * settings change first checks stillValid, which ties the menu to one player, to a session id or
 * operator lock, and to the password revision it opened with.
 */
package local.japanesearcades;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ClawMachineMenu extends AbstractContainerMenu {
	/**
	 * Sent in place of a session id for operator menus and stored when the machine has none.
	 */
	private static final java.util.UUID NO_SESSION = new java.util.UUID(0L, 0L);
	private static final int DATA_COUNT = 7;
	@Nullable
	private final ClawMachineBlockEntity machine;
	private final BlockPos blockPos;
	private final java.util.UUID viewer;
	private final java.util.UUID sessionId;
	private final boolean operator;
	private final boolean authenticated;
	private final int passwordRevision;
	private final ContainerData data;
	private final ClawMachineLayout layout;

	public ClawMachineMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(JapaneseArcades.CLAW_MACHINE_MENU.get(), id, inventory, buffer);
	}

	public static ClawMachineMenu playFromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		return new ClawMachineMenu(JapaneseArcades.CLAW_MACHINE_PLAY_MENU.get(), id, inventory, buffer);
	}

	/**
	 * Client-side constructor with no block entity: fields come from the buffer, and the three
	 * booleans and the enum must be read in the order the open methods write them.
	 */
	private ClawMachineMenu(MenuType<ClawMachineMenu> type, int id, Inventory inventory,
							RegistryFriendlyByteBuf buffer) {
		super(type, id);
		this.machine = null;
		blockPos = buffer.readBlockPos();
		operator = buffer.readBoolean();
		boolean changePassword = buffer.readBoolean();
		sessionId = buffer.readUUID();
		layout = buffer.readEnum(ClawMachineLayout.class);
		viewer = inventory.player.getUUID();
		authenticated = false;
		passwordRevision = 0;
		// Index 0 starts from the buffer's flag, then later server syncs overwrite all seven
		// values.
		data = new SimpleContainerData(DATA_COUNT);
		data.set(0, changePassword ? 1 : 0);
		// An empty container of the full machine size keeps slot indices the same as on the
		// server.
		addSlots(new SimpleContainer(layout.inventorySize()), inventory);
		addDataSlots(data);
	}

	/**
	 * Server-side constructor bound to a live machine; non-operators get the play menu type.
	 */
	ClawMachineMenu(int id, Inventory inventory, ClawMachineBlockEntity machine, boolean operator,
					boolean authenticated) {
		super(operator ? JapaneseArcades.CLAW_MACHINE_MENU.get() : JapaneseArcades.CLAW_MACHINE_PLAY_MENU.get(), id);
		this.machine = machine;
		layout = machine.layout();
		blockPos = machine.getBlockPos();
		this.operator = operator;
		this.authenticated = authenticated;
		passwordRevision = machine.passwordRevision();
		viewer = inventory.player.getUUID();
		// The session is captured once here, so a session the machine starts later will not match
		// this menu.
		sessionId = operator || machine.getSessionId() == null ? NO_SESSION : machine.getSessionId();
		data = new ContainerData() {
			private int status;

			@Override
			public int get(int index) {
				return switch (index) {
					// Index 0 is re-checked each sync, so the change-password flag follows current
					// ownership.
					case 0 -> operator && machine.isOwnerOrCreative(inventory.player) ? 1 : 0;
					case 1 -> status;
					// Tuning values read as 0 for players, so play clients never receive them.
					case 2 -> operator ? machine.getBaseWinChance() : 0;
					case 3 -> operator ? machine.getGuaranteePlay() : 0;
					// Capped at 32767 because synced data values fit in a short.
					case 4 -> operator ? Math.min(32767, machine.getPlaysSinceWin()) : 0;
					case 5 -> operator ? Math.round(machine.getCurrentWinChance()) : 0;
					case 6 -> machine.getPhase().ordinal();
					default -> 0;
				};
			}

			@Override
			public void set(int index, int value) {
				// Only the status at index 1 is writable; the other indices always reflect the
				// machine.
				if (index == 1)
					status = value;
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
		if (operator) {
			addSlots(machine.operatorInventory(), inventory);
		} else {
			// A player gets a copy of the price in a throwaway container, so the machine's own
			// stack never reaches the play menu's slot.
			SimpleContainer price = new SimpleContainer(layout.inventorySize());
			price.setItem(0, machine.getPrice().copy());
			addSlots(price, inventory);
		}
		addDataSlots(data);
	}

	/**
	 * The session must exist before the menu opens; if opening fails, it is cancelled so the
	 * machine is not held.
	 */
	public static boolean openPlay(ServerPlayer player, ClawMachineBlockEntity machine) {
		if (!machine.startSession(player))
			return false;
		var session = machine.getSessionId();
		if (session == null)
			return false;
		var opened = player.openMenu(new SimpleMenuProvider(
			(id, inventory, entity) -> new ClawMachineMenu(id, inventory, machine, false, false),
			Component.translatable("claw.gui.play_title")), buffer -> {
				buffer.writeBlockPos(machine.getBlockPos());
				// Writes the operator and change-password flags as false, so the client builds the
				// play layout.
				buffer.writeBoolean(false);
				buffer.writeBoolean(false);
				buffer.writeUUID(session);
				buffer.writeEnum(machine.layout());
			});
		if (opened.isEmpty()) {
			machine.cancelSession(player);
			return false;
		}
		return true;
	}

	/**
	 * Non-owners need prior password authentication, and the operator lock is taken last so a
	 * failed check leaves nothing to release.
	 */
	public static boolean openOperator(ServerPlayer player, ClawMachineBlockEntity machine, boolean authenticated) {
		if (!machine.canReach(player) || (!authenticated && !machine.isOwnerOrCreative(player))
			|| !machine.acquireOperator(player))
			return false;
		var opened = player.openMenu(new SimpleMenuProvider(
			(id, inventory, entity) -> new ClawMachineMenu(id, inventory, machine, true, authenticated),
			Component.translatable("claw.gui.operator_title")), buffer -> {
				buffer.writeBlockPos(machine.getBlockPos());
				buffer.writeBoolean(true);
				buffer.writeBoolean(machine.isOwnerOrCreative(player));
				buffer.writeUUID(NO_SESSION);
				buffer.writeEnum(machine.layout());
			});
		if (opened.isEmpty()) {
			machine.releaseOperator(player);
			return false;
		}
		return true;
	}

	/**
	 * Slot order is price, reward grid, payment grid, player inventory, then hotbar. Players stop
	 * after the price slot, whose isActive hides it from them.
	 */
	private void addSlots(net.minecraft.world.Container contents, Inventory inventory) {
		addSlot(new Slot(contents, 0, 20, 32) {
			@Override
			public boolean isActive() {
				return operator;
			}

			@Override
			public boolean mayPlace(ItemStack stack) {
				return operator;
			}

			@Override
			public boolean mayPickup(Player player) {
				return operator && ClawMachineMenu.this.stillValid(player);
			}
		});
		if (!operator)
			return;
		for (int row = 0; row < layout.rows(); row++)
			for (int column = 0; column < layout.columns(); column++)
				addSlot(new Slot(contents, layout.rewardSlot(row * layout.columns() + column),
					rewardGridX() + column * 18, rewardGridY() + row * 18));
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 3; column++)
				addSlot(new Slot(contents, 10 + row * 3 + column, paymentGridX() + column * 18, 32 + row * 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return false;
					}
				});
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 9; column++)
				addSlot(new Slot(inventory, 9 + row * 9 + column, 54 + column * 18, 162 + row * 18));
		for (int column = 0; column < 9; column++)
			addSlot(new Slot(inventory, column, 54 + column * 18, 220));
	}

	public boolean isOperator() {
		return operator;
	}

	public ClawMachineLayout layout() {
		return layout;
	}

	public int rewardGridX() {
		return 76;
	}
	public int rewardGridY() {
		return 32;
	}
	public int paymentGridX() {
		return 201;
	}
	public net.minecraft.core.BlockPos getBlockPos() {
		return blockPos;
	}

	public java.util.UUID getSessionId() {
		return sessionId;
	}

	public ItemStack getPrice() {
		return getSlot(0).getItem();
	}

	public boolean canChangePassword() {
		return data.get(0) != 0;
	}

	public int getStatus() {
		return data.get(1);
	}

	public int getBaseWinChance() {
		return data.get(2);
	}

	public int getGuaranteePlay() {
		return data.get(3);
	}

	public int getPlaysSinceWin() {
		return data.get(4);
	}

	public int getCurrentWinChance() {
		return data.get(5);
	}

	/**
	 * Clamps the synced ordinal so an out-of-range value cannot index past the Phase array.
	 */
	public ClawMachineBlockEntity.Phase getPhase() {
		var phases = ClawMachineBlockEntity.Phase.values();
		return phases[Math.max(0, Math.min(phases.length - 1, data.get(6)))];
	}

	@Override
	public boolean stillValid(Player player) {
		if (!viewer.equals(player.getUUID()))
			return false;
		if (machine == null)
			return true;
		if (!machine.canReach(player))
			return false;
		// An authenticated non-owner stays valid only while the machine's password revision equals
		// the one captured at open, so a password change closes such menus.
		if (operator)
			return machine.canOperate(player)
				&& (machine.isOwnerOrCreative(player)
					|| authenticated && machine.passwordRevision() == passwordRevision);
		if (!machine.hasSession(player))
			return false;
		// Besides holding a session, the player's session must still be the one this menu opened
		// with.
		return sessionId.equals(machine.getSessionId());
	}

	public void action(ServerPlayer player, net.minecraft.core.BlockPos pos, java.util.UUID session, int sequence,
					   ClawMachineNetwork.Action action) {
		// A negative sequence is dropped before reaching the machine, as are stale menus, other
		// positions and foreign sessions.
		if (operator || machine == null || player.containerMenu != this || !blockPos.equals(pos)
			|| !sessionId.equals(session) || !stillValid(player) || sequence < 0)
			return;
		machine.handleAction(player, session, sequence, action.ordinal());
	}

	public void applySettings(ServerPlayer player, int base, int guarantee, String password) {
		if (!operator || machine == null || player.containerMenu != this || !stillValid(player))
			return;
		// Range errors return before anything changes; each failure branch records a status code
		// in index 1 for the client.
		if (base < 0 || base > 100 || guarantee < 0 || guarantee > 1000) {
			data.set(1, 7);
			return;
		}
		if (!password.isEmpty()) {
			if (!machine.isOwnerOrCreative(player)) {
				data.set(1, 6);
				return;
			}
			if (!ClawMachineBlockEntity.validPassword(password)) {
				data.set(1, 3);
				return;
			}
		}
		// Win settings are applied before the password, so a failed setPassword leaves the new
		// chances in place.
		if (!machine.setWinSettings(player, base, guarantee)) {
			data.set(1, 6);
			return;
		}
		if (!password.isEmpty()) {
			if (!machine.setPassword(player, password)) {
				data.set(1, 6);
				return;
			}
			data.set(1, 4);
		} else {
			data.set(1, 5);
		}
		// Pushes the new status and tuning values to the client at once.
		broadcastChanges();
	}

	@Override
	public void clicked(int slot, int button, ClickType click, Player player) {
		if (operator && player.containerMenu == this && stillValid(player))
			super.clicked(slot, button, click, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!operator || player.containerMenu != this || !stillValid(player) || index < 0
			|| index >= slots.size())
			return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack original = slot.getItem();
		ItemStack copy = original.copy();
		// Menu indices below inventorySize are exactly the machine slots (1 + 3 × columns + 9).
		// Their items go to the player inventory, filled from the end, and player items go only
		// into the reward grid.
		if (index < layout.inventorySize()) {
			if (!moveItemStackTo(original, layout.inventorySize(), slots.size(), true))
				return ItemStack.EMPTY;
		} else if (!moveItemStackTo(original, 1, 1 + layout.rewardCount(), false)) {
			return ItemStack.EMPTY;
		}
		if (original.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		slot.onTake(player, original);
		return copy;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// A player menu cancels the session only if the machine still holds this menu's session,
		// so closing an old menu does not end a newer one.
		if (machine != null) {
			if (operator)
				machine.releaseOperator(player);
			else if (sessionId.equals(machine.getSessionId()))
				machine.cancelSession(player);
		}
	}
}
