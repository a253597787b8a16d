/*
 * Stores figure blocks on a shelf with four slots per row, each slot holding at most one item,
 * with the row count taken from the shelf block. Menus work through an inner Container, and its
 * writes pass through accepts and changed(). changed() marks the entity for saving and sends a
 * block update, and clients reload the slots through the update tag and packet overrides. canUse
 * decides both whether a menu opens and whether it stays valid. dropContents empties the shelf on
 * the server and hands each stack to ClawMachineRecovery.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FigureShelfBlockEntity extends BlockEntity implements MenuProvider {
	private final NonNullList<ItemStack> items;
	/**
	 * Container view over the shared items list that FigureShelfMenu slots read and write; slot
	 * indexes are not range-checked here, so callers must pass 0 to size()-1.
	 */
	private final Container inventory = new Container() {
		@Override
		public int getContainerSize() {
			return size();
		}

		@Override
		public boolean isEmpty() {
			return items.stream().allMatch(ItemStack::isEmpty);
		}

		@Override
		public ItemStack getItem(int slot) {
			return items.get(slot);
		}

		@Override
		public ItemStack removeItem(int slot, int amount) {
			ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
			if (!removed.isEmpty()) {
				setChanged();
			}
			return removed;
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			// Takes the whole stack without calling setChanged, so this call by itself neither
			// marks the entity for saving nor sends an update.
			return ContainerHelper.takeItem(items, slot);
		}

		@Override
		public void setItem(int slot, ItemStack item) {
			// Rejected items are ignored without any signal. Accepted items are stored as a copy
			// with count 1, so setting a stack of 5 figures places one figure and leaves the
			// passed stack unchanged.
			if (item.isEmpty() || accepts(item)) {
				items.set(slot, item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1));
				setChanged();
			}
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack item) {
			return accepts(item);
		}

		@Override
		public void setChanged() {
			changed();
		}

		@Override
		public boolean stillValid(Player player) {
			return canUse(player);
		}

		@Override
		public void clearContent() {
			// NonNullList with a default value refills every slot with EMPTY rather than
			// shrinking, so size() stays the same.
			items.clear();
			setChanged();
		}
	};

	public FigureShelfBlockEntity(BlockPos pos, BlockState state) {
		super(JapaneseArcades.FIGURE_SHELF_ENTITY.get(), pos, state);
		// The block state must belong to a FigureShelfBlock or the cast throws; a block with 2
		// rows gives 8 slots.
		this.items = NonNullList.withSize(((FigureShelfBlock) state.getBlock()).rows() * 4, ItemStack.EMPTY);
	}

	public int size() {
		return items.size();
	}

	public int rows() {
		// Reverses the constructor's sizing: 8 slots give 2 rows.
		return size() / 4;
	}

	public ItemStack item(int slot) {
		// Out-of-range slots return EMPTY instead of throwing, unlike the inner container's
		// getItem.
		return slot >= 0 && slot < size() ? items.get(slot) : ItemStack.EMPTY;
	}

	Container inventory() {
		return this.inventory;
	}

	/**
	 * Only block items whose block is a MobFigureBlock or one of the two named figure blocks pass;
	 * an empty stack never does.
	 */
	public static boolean accepts(ItemStack item) {
		return !item.isEmpty()
				&& item.getItem() instanceof BlockItem blockItem
				&& (blockItem.getBlock() instanceof MobFigureBlock
				|| blockItem.getBlock() == JapaneseArcades.HATSUNE_MIKU_FIGURE.get()
				|| blockItem.getBlock() == JapaneseArcades.KASANE_TETO_FIGURE.get());
	}

	/**
	 * Every check must pass: this entity is still the one at its position, the block has not
	 * changed, and the player is alive, not a spectator, allowed to build, within reach with no
	 * extra distance, and permitted by the level to interact there.
	 */
	boolean canUse(Player player) {
		return this.level != null && !this.isRemoved() && !player.isRemoved() && player.level() == this.level
				&& player.isAlive() && !player.isSpectator() && player.mayBuild()
				&& this.level.getBlockEntity(this.worldPosition) == this
				&& this.level.getBlockState(this.worldPosition).getBlock() == this.getBlockState().getBlock()
				&& player.canInteractWithBlock(this.worldPosition, 0.0D)
				&& this.level.mayInteract(player, this.worldPosition);
	}

	public void open(ServerPlayer player) {
		if (canUse(player)) {
			// The client menu constructor reads the position and then the row count, so the writes
			// must stay in this order.
			player.openMenu(this, buffer -> buffer.writeBlockPos(worldPosition).writeVarInt(rows()));
		}
	}

	@Override
	public Component getDisplayName() {
		return getBlockState().getBlock().getName();
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new FigureShelfMenu(containerId, playerInventory, this);
	}

	/**
	 * Reached through the inventory's setChanged, so each accepted change is both saved and sent
	 * to clients.
	 */
	private void changed() {
		this.setChanged();
		if (this.level != null) {
			// This notifies neighbours and sends the change to clients, which is how other
			// players see figures placed or removed.
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
		}
	}

	void dropContents() {
		// Dropping happens only on the server; on a client the call does nothing.
		if (!(this.level instanceof ServerLevel level)) {
			return;
		}
		// Copies are collected first because clearing the list next resets every slot to EMPTY.
		List<ItemStack> dropped = new ArrayList<>();
		for (ItemStack item : this.items) {
			if (!item.isEmpty()) {
				dropped.add(item.copy());
			}
		}
		this.items.clear();
		this.setChanged();
		Vec3 pos = Vec3.atCenterOf(this.worldPosition);
		for (ItemStack item : dropped) {
			// A stack that cannot be spawned is queued with ClawMachineRecovery.
			if (!ClawMachineRecovery.spawn(level, item, pos, null)) {
				ClawMachineRecovery.enqueue(level, List.of(item), pos, null);
			}
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		ContainerHelper.saveAllItems(tag, this.items, provider);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.loadAdditional(tag, provider);
		// ContainerHelper only fills slots present in the tag, so clearing first empties slots the
		// tag leaves out instead of keeping old items.
		this.items.clear();
		ContainerHelper.loadAllItems(tag, this.items, provider);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
		// The full save data, items included, goes to clients, so they can draw the shelf
		// contents.
		return saveWithoutMetadata(provider);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
		loadWithComponents(tag, provider);
	}

	@Override
	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider provider) {
		handleUpdateTag(packet.getTag(), provider);
	}
}
