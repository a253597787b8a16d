/*
 * Container menu for a gachapon machine, built two ways: on the server around a live block entity
 * and its operator inventory, and on the client from a block position and a permission flag read
 * from the opening buffer, with an empty placeholder container. Both ways share the same slot
 * layout and a three-value data block that the menu synchronises, so the client reads the dispense
 * amount, the password permission and the request status through the getters. Every click,
 * shift-click and settings request first passes stillValid, which ties the menu to the opening
 * player and, on the server, to reach and to owner or password access.
 */
package local.japanesearcades;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GachaponMenu extends AbstractContainerMenu {
    /**
     * Null only in the client-side copy, and the methods that need the block entity check for null
     * first.
     */
    @Nullable
    private final GachaponBlockEntity machine;
    private final BlockPos blockPos;
    // 0: dispense amount, 1: may change password, 2: status of the last settings request
    private final ContainerData data;
    private final boolean authenticated;
    /**
     * Revision captured when the menu opened; stillValid compares it with the machine's current
     * revision, so a password change ends menus that were opened through the old password.
     */
    private final int passwordRevision;
    /**
     * UUID of the player who opened the menu; stillValid rejects any other player.
     */
    private final UUID viewer;

    /**
     * Client-side constructor: the buffer must hold the block position followed by the permission
     * flag, in that order.
     */
    public GachaponMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(id, playerInventory, buffer.readBlockPos(), buffer.readBoolean());
    }

    private GachaponMenu(int id, Inventory playerInventory, BlockPos pos, boolean canChangePassword) {
        super(JapaneseArcades.GACHAPON_MENU.get(), id);
        machine = null;
        blockPos = pos;
        viewer = playerInventory.player.getUUID();
        authenticated = false;
        passwordRevision = 0;
        // Plain storage that server sync overwrites; the amount starts at 1 and the status at 0
        // until the first update arrives.
        data = new SimpleContainerData(3);
        data.set(0, 1);
        data.set(1, canChangePassword ? 1 : 0);
        addSlots(new SimpleContainer(GachaponBlockEntity.INVENTORY_SIZE), playerInventory);
        addDataSlots(data);
    }

    GachaponMenu(int id, Inventory playerInventory, GachaponBlockEntity machine, boolean authenticated) {
        super(JapaneseArcades.GACHAPON_MENU.get(), id);
        this.machine = machine;
        blockPos = machine.getBlockPos();
        this.authenticated = authenticated;
        passwordRevision = machine.passwordRevision();
        viewer = playerInventory.player.getUUID();
        // Server values are read live from the machine on every get, so sync sends the current
        // amount and this player's permission; only the status is stored here, written by
        // applySettings.
        data = new ContainerData() {
            private int status;

            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> machine.getDispenseAmount();
                    case 1 -> machine.isOwnerOrCreative(playerInventory.player) ? 1 : 0;
                    case 2 -> status;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // Writes to the amount and permission slots are ignored because those values come
                // from the machine.
                if (index == 2) {
                    status = value;
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        addSlots(machine.operatorInventory(), playerInventory);
        addDataSlots(data);
    }

    /**
     * Adds the container slots first, so menu indices 0 to 18 equal container indices, then the
     * player's 27 main slots and 9 hotbar slots; quickMoveStack relies on this order. For example,
     * the middle grid's second-row, third-column slot is container index 1 + 3 + 2 = 6 at x 82 +
     * 36 = 118, y 35 + 18 = 53.
     */
    private void addSlots(Container contents, Inventory playerInventory) {
        addSlot(new Slot(contents, 0, 20, 35));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new Slot(contents, 1 + row * 3 + column, 82 + column * 18, 35 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Container indices 10 to 18 refuse placed items, so players can only take from
                // them.
                addSlot(new Slot(contents, 10 + row * 3 + column, 158 + column * 18, 35 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }
                });
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 fill the three main rows; hotbar indices 0 to 8
                // get their own row below.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 35 + column * 18, 151 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 35 + column * 18, 209));
        }
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public int getDispenseAmount() {
        return data.get(0);
    }

    public boolean canChangePassword() {
        return data.get(1) != 0;
    }

    public int getStatus() {
        return data.get(2);
    }

    @Override
    public boolean stillValid(Player player) {
        if (!viewer.equals(player.getUUID())) {
            return false;
        }
        // Precedence groups this as machine == null || (canReach && (owner || (authenticated &&
        // same revision))), so the client copy is valid for its own player, and on the server a
        // password-authenticated viewer loses access once the revision changes.
        return machine == null || machine.canReach(player)
            && (machine.isOwnerOrCreative(player)
            || authenticated && machine.passwordRevision() == passwordRevision);
    }

    @Override
    public void clicked(int slot, int button, ClickType click, Player player) {
        // Clicks are dropped as soon as the menu stops being valid, without waiting for it to
        // close.
        if (stillValid(player)) {
            super.clicked(slot, button, click, player);
        }
    }

    /**
     * Reports the outcome in data slot 2 for the client: 7 for an amount outside 1 to 64, 6 for a
     * password change by someone who is neither owner nor in creative, 3 for a password refused by
     * validPassword, 4 when the password changed, 5 for an amount-only request. Each rejection
     * returns before the amount is stored, so amount 10 with a bad password leaves the amount
     * unchanged.
     */
    public void applySettings(ServerPlayer player, int amount, String newPassword) {
        if (machine == null || player.containerMenu != this || !stillValid(player)) {
            return;
        }
        if (amount < 1 || amount > 64) {
            data.set(2, 7);
            return;
        }
        if (!newPassword.isEmpty()) {
            if (!machine.isOwnerOrCreative(player)) {
                data.set(2, 6);
                return;
            }
            if (!GachaponBlockEntity.validPassword(newPassword)) {
                data.set(2, 3);
                return;
            }
            machine.setPassword(player, newPassword);
            data.set(2, 4);
        } else {
            data.set(2, 5);
        }
        machine.setDispenseAmount(amount);
        // Pushes the changed data slots to the client right away.
        broadcastChanges();
    }

    public void changePassword(ServerPlayer player, String password) {
        // Re-submits the current amount so only the password changes.
        applySettings(player, getDispenseAmount(), password);
    }

    public void updateDispenseAmount(ServerPlayer player, int amount) {
        // An empty password means no password change, so success ends with status 5.
        applySettings(player, amount, "");
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and invalid menus give EMPTY instead of throwing.
        if (!stillValid(player) || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        int machineSlots = GachaponBlockEntity.INVENTORY_SIZE;
        // Machine slots move into the player inventory, filling from its last slot backwards;
        // player slots move only into the range from REWARD_START up to, but not including,
        // PAYMENT_START.
        if (index < machineSlots ? !moveItemStackTo(original, machineSlots, slots.size(), true)
            : !moveItemStackTo(original, GachaponBlockEntity.REWARD_START, GachaponBlockEntity.PAYMENT_START, false)) {
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks the original in place; an emptied slot is cleared through
        // setByPlayer, and a partly moved one is only marked changed.
        if (original.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, original);
        return copy;
    }
}
