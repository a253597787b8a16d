/*
 * Menu joining the shelf's 1 or 2 rows of four slots with the player's 27 main inventory slots and
 * 9 hotbar slots. The server builds it from the block entity's container. The client builds it
 * from the buffered position and row count with a SimpleContainer of the same size, so slot
 * indexes match on both sides. Clicks and shift-moves are ignored unless stillValid passes, which
 * checks the opening player and, on the server, shelf.canUse.
 */
package local.japanesearcades;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FigureShelfMenu extends AbstractContainerMenu {
	@Nullable
	private final FigureShelfBlockEntity shelf;
	private final BlockPos blockPos;
	private final int rows;
	private final UUID viewer;

	public FigureShelfMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
		this(containerId, playerInventory, buffer.readBlockPos(), buffer.readVarInt());
	}

	private FigureShelfMenu(int containerId, Inventory playerInventory, BlockPos blockPos, int rows) {
		super(JapaneseArcades.FIGURE_SHELF_MENU.get(), containerId);
		// Any row count from the buffer other than 1 or 2 throws instead of building a menu.
		if (rows < 1 || rows > 2) {
			throw new IllegalArgumentException("Invalid shelf row count");
		}
		this.shelf = null;
		this.blockPos = blockPos;
		this.rows = rows;
		this.viewer = playerInventory.player.getUUID();
		addSlots(new SimpleContainer(rows * 4), playerInventory);
	}

	FigureShelfMenu(int containerId, Inventory playerInventory, FigureShelfBlockEntity shelf) {
		super(JapaneseArcades.FIGURE_SHELF_MENU.get(), containerId);
		this.shelf = shelf;
		this.blockPos = shelf.getBlockPos();
		this.rows = shelf.rows();
		this.viewer = playerInventory.player.getUUID();
		addSlots(shelf.inventory(), playerInventory);
	}

	private void addSlots(Container shelfInventory, Inventory playerInventory) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < 4; col++) {
				// Rows are drawn bottom-up: with 2 rows, row 0 sits at y 48 and row 1 at y 30.
				// Columns start at x 53 and are 18 apart.
				addSlot(new Slot(shelfInventory, row * 4 + col, 53 + col * 18, 30 + (rows - row - 1) * 18) {
					@Override
					public boolean mayPlace(ItemStack item) {
						return FigureShelfBlockEntity.accepts(item);
					}

					@Override
					public int getMaxStackSize() {
						return 1;
					}

					@Override
					public int getMaxStackSize(ItemStack item) {
						return 1;
					}
				});
			}
		}
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Main inventory indexes 9 to 35 sit above the hotbar's 0 to 8.
				addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
		}
	}

	public int rows() {
		return rows;
	}

	public int shelfSize() {
		return rows * 4;
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}

	@Override
	public boolean stillValid(Player player) {
		return viewer.equals(player.getUUID()) && (shelf == null || shelf.canUse(player));
	}

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		if (stillValid(player)) {
			super.clicked(slotId, button, clickType, player);
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// An invalid player or an out-of-range index gives EMPTY, which ends the shift-click loop.
		if (!stillValid(player) || index < 0 || index >= this.slots.size()) {
			return ItemStack.EMPTY;
		}
		Slot slot = this.slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack previous = stack.copy();
		// Moves shelf items into the player slots, filling from the last slot backward.
		if (index < shelfSize()) {
			if (!moveItemStackTo(stack, shelfSize(), this.slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else {
			if (!FigureShelfBlockEntity.accepts(stack)) {
				return ItemStack.EMPTY;
			}
			boolean moved = false;
			// Offers the stack to one shelf slot at a time until it runs out, so 3 figures with
			// empty slots 0 to 7 fill slots 0, 1 and 2. moved records whether any slot took one.
			for (int slotIndex = 0; slotIndex < shelfSize() && !stack.isEmpty(); slotIndex++) {
				moved |= moveItemStackTo(stack, slotIndex, slotIndex + 1, false);
			}
			if (!moved) {
				return ItemStack.EMPTY;
			}
		}
		// An emptied source slot is cleared through setByPlayer; a partly moved stack only marks
		// the slot changed.
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		slot.onTake(player, stack);
		return previous;
	}
}
