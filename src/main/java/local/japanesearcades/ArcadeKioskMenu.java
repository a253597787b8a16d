/*
 * Runs a kiosk menu that shows the player's 36 inventory slots and two one-item pass slots, and
 * performs server-side transactions: ordering catalog items, issuing a pass, exchanging a material
 * for credits, moving balances between passes, and buying prizes. Each transaction runs between
 * begin and end. It snapshots inventory, offhand and both pass slots, edits a copy, and commit
 * writes the copy back only if the live state still equals the snapshot. Closing the menu queues
 * the passes and carried stack in the player's persistent data, and recoverReturns gives them back
 * then, after each transaction, every second on tick and at logout.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ArcadeKioskMenu extends AbstractContainerMenu {
    /**
     * Persistent-data flag put on every overflow item entity this class spawns;
     * protectOverflowPickup only acts on entities carrying it.
     */
    static final String OVERFLOW_MARKER = "japanesearcades:arcade_order_overflow";
    /**
     * Status codes are kept in data slot 0 and synced to the client; setStatus also bumps the
     * revision in slot 1, so the same code reported twice is still a visible change.
     */
    public static final int STATUS_IDLE = 0, STATUS_ORDERED = 1, STATUS_MISSING_MATERIALS = 2, STATUS_UNAVAILABLE = 3, STATUS_PASS_ISSUED = 4,
            STATUS_EXCHANGED = 5, STATUS_TRANSFERRED = 6, STATUS_STALE_PASS = 7, STATUS_PASS_EXISTS = 8, STATUS_BALANCE_LIMIT = 9,
            STATUS_MISSING_POINTS = 10;
    /**
     * Menu slot indices of the pass slots: menu slots 0-26 are the main inventory rows, 27-35 the
     * hotbar, then these two.
     */
    public static final int SOURCE_PASS_SLOT = 36, TARGET_PASS_SLOT = 37;
    /**
     * Indices into the transaction snapshot list, one higher than the menu indices because
     * snapshot index 36 holds the offhand; selectedPass relies on this with expected + 1.
     */
    private static final int SOURCE_SNAPSHOT = 37, TARGET_SNAPSHOT = 38;
    /**
     * List key kept inside the "PlayerPersisted" compound of the player's persistent data.
     */
    private static final String PENDING_RETURNS = "japanesearcades:kiosk_pass_returns";
    /** Players whose pending returns are being restored; blocks reentrant recovery and clicks meanwhile. */
    private static final Set<UUID> RETURNING = new HashSet<>();
    /**
     * Players between begin and end. The set is static, so it spans every open kiosk menu, and a
     * failed add in begin rejects a second concurrent transaction for the same player.
     */
    private static final Set<UUID> TRANSACTING = new HashSet<>();
    private final BlockPos blockPos;
    private final Level level;
    private final UUID viewer;
    /**
     * Slot 0 is the status code, slot 1 the status revision.
     */
    private final ContainerData data = new SimpleContainerData(2);
    /**
     * Holds the source (0) and target (1) pass stacks; removed empties it into the pending-return
     * list.
     */
    private final SimpleContainer passes = new SimpleContainer(2);
    private boolean sourceVisible;
    private boolean targetVisible;
    /**
     * Set once by removed; after that both pass slots are inactive and stillValid fails.
     */
    private boolean closed;
    /**
     * Only changed on the client; the server always treats inventory slots as active.
     */
    private boolean inventoryVisible = true;

    public ArcadeKioskMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The client-side constructor reads the kiosk position written by the server when opening
        // the menu.
        this(id, inventory, buffer.readBlockPos());
    }

    ArcadeKioskMenu(int id, Inventory inventory, BlockPos pos) {
        super(JapaneseArcades.ARCADE_KIOSK_MENU.get(), id);
        this.blockPos = pos.immutable();
        this.level = inventory.player.level();
        this.viewer = inventory.player.getUUID();
        // Inventory indices 9-35 fill menu slots 0-26 row by row, then the hotbar (0-8) fills menu
        // slots 27-35; the pass slots follow at 36 and 37 and must stay in that order for the slot
        // constants.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new InventorySlot(inventory, 9 + row * 9 + column, 79 + column * 18, 154 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new InventorySlot(inventory, column, 79 + column * 18, 212));
        addSlot(new PassSlot(0, 17, 48));
        addSlot(new PassSlot(1, 171, 48));
        addDataSlots(data);
    }

    /** Player inventory slot that the client can hide. */
    private final class InventorySlot extends Slot {
        private InventorySlot(Inventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean isActive() {
            // On the server this is always true, so hiding the inventory only affects client
            // interaction and drawing.
            return !level.isClientSide || inventoryVisible;
        }
    }

    /** Repositions the client slots while keeping their menu indices. */
    public void layoutClientSlots(int inventoryX, int inventoryY, boolean inventoryVisible, int sourceX,
                                  int sourceY, int targetX, int targetY) {
        // Replaces slot objects in place instead of adding new ones, so every slot keeps the index
        // the server uses for syncing; the index field is set by hand because addSlot is bypassed.
        if (!level.isClientSide) return;
        this.inventoryVisible = inventoryVisible;
        for (int index = 0; index < 36; index++) {
            Slot old = slots.get(index);
            // For example index 30 gives row 3, column 3: a hotbar slot placed 58 pixels below
            // inventoryY, which is three rows of 18 plus a 4-pixel gap.
            int row = index < 27 ? index / 9 : 3, column = index < 27 ? index % 9 : index - 27;
            Slot replacement = new InventorySlot((Inventory) old.container, old.getContainerSlot(),
                    inventoryX + column * 18, inventoryY + (row == 3 ? 58 : row * 18));
            replacement.index = index;
            slots.set(index, replacement);
        }
        // The new pass slots wrap the same passes container, so their contents survive the
        // relayout.
        Slot source = new PassSlot(0, sourceX, sourceY);
        source.index = SOURCE_PASS_SLOT;
        slots.set(SOURCE_PASS_SLOT, source);
        Slot target = new PassSlot(1, targetX, targetY);
        target.index = TARGET_PASS_SLOT;
        slots.set(TARGET_PASS_SLOT, target);
    }

    public void setClientInventoryVisible(boolean visible) {
        if (level.isClientSide) inventoryVisible = visible;
    }

    private final class PassSlot extends Slot {
        private final int passIndex;
        private PassSlot(int index, int x, int y) {
            super(passes, index, x, y);
            passIndex = index;
        }
        @Override public int getMaxStackSize() { return 1; }
        @Override public boolean mayPlace(ItemStack stack) {
            // Only stacks that carry pass data are accepted, and only while the slot is shown.
            return isActive() && ArcadePassItem.data(stack) != null;
        }
        @Override public boolean mayPickup(Player player) {
            // Only the player who opened the menu may take passes out, and never after closing.
            return isActive() && viewer.equals(player.getUUID()) && !closed;
        }
        @Override public boolean isActive() {
            return !closed && (passIndex == 0 ? sourceVisible : targetVisible);
        }
        @Override public void setByPlayer(ItemStack stack, ItemStack previous) {
            if (!level.isClientSide && !stack.isEmpty()) {
                ArcadePassData pass = ArcadePassItem.data(stack);
                // When a player places a pass on the server, its data is rebuilt through
                // withBalances with its own balances, so anything that method derives is reapplied
                // on every placement.
                if (pass != null) ArcadePassItem.setData(stack, pass.withBalances(pass.credits(), pass.prizePoints()));
            }
            super.setByPlayer(stack, previous);
        }
    }

    public BlockPos getBlockPos() { return blockPos; }
    public int getStatus() { return data.get(0); }
    public int getStatusRevision() { return data.get(1); }
    public ItemStack getSourcePass() { return passes.getItem(0); }
    public ItemStack getTargetPass() { return passes.getItem(1); }
    public void setPassSlotVisibility(boolean source, boolean target) {
        sourceVisible = source;
        targetVisible = target;
    }

    public boolean clickMenuButton(Player player, int button) {
        // Button 0 hides both pass slots, 1 shows only the target, 2 shows both; out-of-range
        // buttons or a menu the player is not viewing are rejected.
        if (player.containerMenu != this || !stillValid(player) || button < 0 || button > 2) return false;
        setPassSlotVisibility(button == 2, button != 0);
        return true;
    }

    @Override public boolean stillValid(Player player) {
        // Checks shared by client and server; the server additionally needs the player in reach of
        // the kiosk block or the block above it, the chunk loaded and the kiosk structure
        // complete.
        if (closed || !viewer.equals(player.getUUID()) || !player.isAlive() || player.isSpectator() || player.level() != level)
            return false;
        if (level.isClientSide) return true;
        return (player.canInteractWithBlock(blockPos, 0.0D) || player.canInteractWithBlock(blockPos.above(), 0.0D))
                && level.hasChunkAt(blockPos) && ArcadeKioskBlock.isComplete(level, blockPos);
    }

    /** Ignores clicks while the menu is invalid, a transaction or return is running, or the pass slot is hidden. */
    @Override public void clicked(int slot, int button, ClickType click, Player player) {
        // The hidden-slot check only covers pass slot indices; clicks outside the slot list (such
        // as negative indices) still reach the default handling.
        if (!stillValid(player) || TRANSACTING.contains(player.getUUID()) || RETURNING.contains(player.getUUID())
                || (slot >= SOURCE_PASS_SLOT && slot < slots.size() && !slots.get(slot).isActive())) return;
        super.clicked(slot, button, click, player);
    }

    /**
     * Shift-click routing: pass slots move to any inventory slot, pass items prefer the target
     * slot and then the source slot, and everything else (including passes while the target is
     * hidden) swaps between main inventory and hotbar.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size() || !slots.get(index).hasItem()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem(), original = stack.copy();
        boolean moved;
        if (index >= SOURCE_PASS_SLOT) {
            // Reuses the pickup rule so only the viewer can shift-click a pass out of an open
            // menu.
            if (!slot.mayPickup(player)) return ItemStack.EMPTY;
            moved = moveItemStackTo(stack, 0, 36, false);
        } else if (ArcadePassItem.data(stack) != null && targetVisible) {
            moved = moveItemStackTo(stack, TARGET_PASS_SLOT, TARGET_PASS_SLOT + 1, false);
            if (!moved && sourceVisible) moved = moveItemStackTo(stack, SOURCE_PASS_SLOT, TARGET_PASS_SLOT, false);
        } else {
            moved = index < 27 ? moveItemStackTo(stack, 27, 36, false)
                    : moveItemStackTo(stack, 0, 27, false);
        }
        if (!moved) return ItemStack.EMPTY;
        // An emptied slot goes through setByPlayer so slot logic sees the removal; otherwise only
        // a change notice is needed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    public void order(ServerPlayer player, ResourceLocation entryId) {
        if (!begin(player)) return;
        try {
            Optional<ArcadeOrderCatalog.Entry> maybe = ArcadeOrderCatalog.find(entryId);
            if (maybe.isEmpty()) { setStatus(STATUS_UNAVAILABLE); return; }
            ArcadeOrderCatalog.Entry entry = maybe.get();
            // Costs are taken from a copy, so an early return for missing materials leaves the
            // real inventory untouched.
            List<ItemStack> before = transactionSnapshot(player.getInventory()), after = copy(before);
            for (ArcadeOrderCatalog.Cost cost : entry.costs()) {
                int remaining = cost.count();
                // Searches the 36 inventory slots and the offhand but not the pass slots. For
                // example a cost of 5 over stacks of 3 and 4 takes 3 then 2, leaving 0 and 2;
                // later costs see these reduced stacks, so two costs of one item both count.
                for (ItemStack stack : after.subList(0, TARGET_PASS_SLOT)) {
                    if (!stack.is(cost.item())) continue;
                    int taken = Math.min(remaining, stack.getCount());
                    stack.shrink(taken);
                    remaining -= taken;
                    if (remaining == 0) break;
                }
                if (remaining != 0) { setStatus(STATUS_MISSING_MATERIALS); return; }
            }
            commit(player, before, after, entry.output(), STATUS_ORDERED);
        } finally {
            end(player);
        }
    }

    public void issuePass(ServerPlayer player) {
        if (!begin(player)) return;
        try {
            // A hidden target slot ends the call without any status change.
            if (!targetVisible) return;
            List<ItemStack> before = transactionSnapshot(player.getInventory());
            // The snapshot scan covers inventory, offhand and both pass slots; the cursor stack of
            // this menu and of the player's inventory menu are checked too, so a player holds at
            // most one pass through this path.
            if (before.stream().anyMatch(stack -> stack.getItem() instanceof ArcadePassItem)
                    || getCarried().getItem() instanceof ArcadePassItem
                    || player.inventoryMenu.getCarried().getItem() instanceof ArcadePassItem) {
                setStatus(STATUS_PASS_EXISTS);
                return;
            }
            List<ItemStack> after = copy(before);
            // The new pass goes straight into the target pass slot; commit copies it into the
            // passes container.
            after.set(TARGET_SNAPSHOT, ArcadePassItem.createPass());
            commit(player, before, after, ItemStack.EMPTY, STATUS_PASS_ISSUED);
        } finally {
            end(player);
        }
    }

    public void exchange(ServerPlayer player, int passSlot, UUID passId, long revision,
                         ResourceLocation materialId) {
        if (!begin(player)) return;
        try {
            List<ItemStack> before = transactionSnapshot(player.getInventory());
            // The client-supplied slot, id and revision must match the target pass as it is now,
            // otherwise the request is treated as stale.
            ArcadePassData pass = targetVisible ? selectedPass(before, passSlot, TARGET_PASS_SLOT, passId, revision) : null;
            if (pass == null) { setStatus(STATUS_STALE_PASS); return; }
            var rate = ArcadeEconomyConfig.exchangeRates().stream()
                    .filter(value -> BuiltInRegistries.ITEM.getKey(value.material()).equals(materialId)).findFirst();
            if (rate.isEmpty() || rate.get().credits() <= 0L) { setStatus(STATUS_UNAVAILABLE); return; }
            // Compares against MAX_BALANCE minus the rate instead of adding, so the sum cannot
            // overflow. For example, with a max of 1000 and a rate of 50, a pass holding 960
            // credits is refused since 960 > 950.
            if (pass.credits() > ArcadePassData.MAX_BALANCE - rate.get().credits()) { setStatus(STATUS_BALANCE_LIMIT); return; }
            List<ItemStack> after = copy(before);
            boolean paid = false;
            // Exactly one material item is paid per exchange, from the first matching inventory or
            // offhand slot.
            for (ItemStack stack : after.subList(0, TARGET_PASS_SLOT)) if (stack.is(rate.get().material())) {
                stack.shrink(1);
                paid = true;
                break;
            }
            if (!paid) { setStatus(STATUS_MISSING_MATERIALS); return; }
            // The copied target stack in the after list is edited; the live pass only changes when
            // commit succeeds.
            ArcadePassItem.setData(after.get(TARGET_SNAPSHOT), pass.withBalances(pass.credits() + rate.get().credits(), pass.prizePoints()));
            commit(player, before, after, ItemStack.EMPTY, STATUS_EXCHANGED);
        } finally {
            end(player);
        }
    }

    public void transfer(ServerPlayer player, int sourceSlot, UUID sourceId, long sourceRevision, int targetSlot,
                         UUID targetId, long targetRevision) {
        if (!begin(player)) return;
        try {
            List<ItemStack> before = transactionSnapshot(player.getInventory());
            ArcadePassData source = sourceVisible ? selectedPass(before, sourceSlot, SOURCE_PASS_SLOT, sourceId, sourceRevision) : null;
            ArcadePassData target = targetVisible ? selectedPass(before, targetSlot, TARGET_PASS_SLOT, targetId, targetRevision) : null;
            // Both passes must be shown and current, in different slots, and must not share an id
            // unless that id is UNASSIGNED.
            if (source == null || target == null || sourceSlot == targetSlot
                    || (source.id().equals(target.id()) && !source.id().equals(ArcadePassData.UNASSIGNED))) {
                setStatus(STATUS_STALE_PASS); return;
            }
            // A source with zero credits and zero prize points has nothing to move.
            if (source.credits() == 0L && source.prizePoints() == 0L) { setStatus(STATUS_UNAVAILABLE); return; }
            // Each balance is checked with the same subtraction form as exchange to keep the
            // target sum within MAX_BALANCE without overflow.
            if (source.credits() > ArcadePassData.MAX_BALANCE - target.credits()
                    || source.prizePoints() > ArcadePassData.MAX_BALANCE - target.prizePoints()) {
                setStatus(STATUS_BALANCE_LIMIT);
                return;
            }
            List<ItemStack> after = copy(before);
            // The source keeps its id but is emptied to zero balances.
            ArcadePassItem.setData(after.get(SOURCE_SNAPSHOT), source.withBalances(0L, 0L));
            ArcadePassItem.setData(after.get(TARGET_SNAPSHOT), target.withBalances(
                    target.credits() + source.credits(), target.prizePoints() + source.prizePoints()));
            commit(player, before, after, ItemStack.EMPTY, STATUS_TRANSFERRED);
        } finally {
            end(player);
        }
    }

    public void orderPrize(ServerPlayer player, ResourceLocation prizeId, int passSlot, UUID passId, long revision) {
        if (!begin(player)) return;
        try {
            List<ItemStack> before = transactionSnapshot(player.getInventory());
            ArcadePassData pass = targetVisible ? selectedPass(before, passSlot, TARGET_PASS_SLOT, passId, revision) : null;
            if (pass == null) { setStatus(STATUS_STALE_PASS); return; }
            Optional<ArcadePrizeCatalog.Entry> prize = ArcadePrizeCatalog.entries().stream()
                    .filter(entry -> entry.id().equals(prizeId)).findFirst();
            // A prize needs both a catalog entry and a positive configured price.
            int price = ArcadeEconomyConfig.prizePrice(prizeId);
            if (prize.isEmpty() || price <= 0) { setStatus(STATUS_UNAVAILABLE); return; }
            if (pass.prizePoints() < price) { setStatus(STATUS_MISSING_POINTS); return; }
            List<ItemStack> after = copy(before);
            ArcadePassItem.setData(after.get(TARGET_SNAPSHOT), pass.withBalances(
                    pass.credits(), pass.prizePoints() - price));
            // The prize output is placed into the inventory by commit, with any overflow dropped
            // at the player.
            commit(player, before, after, prize.get().output(), STATUS_ORDERED);
        } finally {
            end(player);
        }
    }

    private boolean begin(ServerPlayer player) {
        // TRANSACTING.add comes last so the set is only changed when every other check passes; a
        // false result makes callers return before their try, so end is not run.
        return !level.isClientSide && !RETURNING.contains(player.getUUID()) && player.containerMenu == this
                && stillValid(player) && TRANSACTING.add(player.getUUID());
    }

    private static void end(ServerPlayer player) {
        // The player must leave TRANSACTING first, because recoverReturns refuses to run during a
        // transaction.
        TRANSACTING.remove(player.getUUID());
        recoverReturns(player);
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
    }

    private static ArcadePassData selectedPass(List<ItemStack> inventory, int slot, int expected, UUID id,
                                               long revision) {
        // The requested slot must be the expected pass slot, and a negative revision or
        // Long.MAX_VALUE is refused; expected + 1 converts the menu index into the snapshot index.
        if (slot != expected || revision < 0L || revision == Long.MAX_VALUE) return null;
        ArcadePassData pass = ArcadePassItem.data(inventory.get(expected + 1));
        return pass == null || !pass.id().equals(id) || pass.revision() != revision ? null : pass;
    }

    private void commit(ServerPlayer player, List<ItemStack> before, List<ItemStack> after, ItemStack result,
                        int status) {
        // Output is merged into the copy first and only the leftover is spawned; the consistency
        // check then runs after spawning, so any change made to inventory, pass slots, cursor or
        // the dropped entity up to that point cancels the transaction and discards the drop.
        ItemStack carriedBefore = getCarried().copy();
        ItemStack output = result.copy();
        insertOutput(after.subList(0, TARGET_PASS_SLOT), output);
        ItemEntity dropped = null;
        ItemStack expectedDrop = output.copy();
        if (!output.isEmpty()) {
            dropped = new ItemEntity(level, player.getX(), player.getY() + 0.4D, player.getZ(), output);
            dropped.getPersistentData().putBoolean(OVERFLOW_MARKER, true);
            dropped.setTarget(player.getUUID());
            dropped.setDefaultPickUpDelay();
            if (!level.addFreshEntity(dropped)) {
                dropped.discard();
                setStatus(STATUS_UNAVAILABLE);
                return;
            }
        }
        if (player.containerMenu != this || !stillValid(player)
                || !sameInventory(player.getInventory(), before)
                || !ItemStack.matches(getSourcePass(), before.get(SOURCE_SNAPSHOT))
                || !ItemStack.matches(getTargetPass(), before.get(TARGET_SNAPSHOT))
                || !ItemStack.matches(getCarried(), carriedBefore)
                || (dropped != null && (dropped.isRemoved()
                || !ItemStack.matches(dropped.getItem(), expectedDrop)))) {
            if (dropped != null) dropped.discard();
            setStatus(STATUS_UNAVAILABLE);
            return;
        }
        // Applies the whole after list: 36 inventory slots, the offhand, then both pass slots.
        for (int index = 0; index < 36; index++) player.getInventory().setItem(index, after.get(index));
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, after.get(36));
        passes.setItem(0, after.get(SOURCE_SNAPSHOT));
        passes.setItem(1, after.get(TARGET_SNAPSHOT));
        player.getInventory().setChanged();
        setStatus(status);
        level.playSound(null, blockPos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.55F, 1.35F);
        player.inventoryMenu.broadcastChanges();
    }

    private void setStatus(int status) {
        data.set(0, status);
        // The revision is masked to 0..32767, so 32767 wraps to 0.
        data.set(1, (data.get(1) + 1) & Short.MAX_VALUE);
        broadcastChanges();
    }

    private List<ItemStack> transactionSnapshot(Inventory inventory) {
        List<ItemStack> result = snapshot(inventory);
        result.add(getSourcePass().copy());
        result.add(getTargetPass().copy());
        return result;
    }

    private static List<ItemStack> snapshot(Inventory inventory) {
        // 36 inventory slots plus the offhand; transactionSnapshot appends the two passes as
        // indices 37 and 38.
        List<ItemStack> snapshot = new ArrayList<>(37);
        for (int index = 0; index < 36; index++) snapshot.add(inventory.getItem(index).copy());
        snapshot.add(inventory.getItem(Inventory.SLOT_OFFHAND).copy());
        return snapshot;
    }

    private static boolean sameInventory(Inventory inventory, List<ItemStack> snapshot) {
        for (int index = 0; index < 36; index++)
            if (!ItemStack.matches(inventory.getItem(index), snapshot.get(index))) return false;
        return ItemStack.matches(inventory.getItem(Inventory.SLOT_OFFHAND), snapshot.get(36));
    }

    /**
     * First tops up existing matching stacks anywhere in the list, offhand included, then fills
     * empty slots among the first 36 only. For example 70 of a 64-stack item with one slot at 60
     * adds 4 there, then 64 and 2 into empty slots; whatever does not fit stays in output for the
     * caller to drop.
     */
    private static void insertOutput(List<ItemStack> inventory, ItemStack output) {
        for (ItemStack slot : inventory) {
            if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, output)) continue;
            int count = Math.min(output.getCount(), slot.getMaxStackSize() - slot.getCount());
            if (count > 0) { slot.grow(count); output.shrink(count); }
            if (output.isEmpty()) return;
        }
        for (int index = 0; index < 36 && !output.isEmpty(); index++) {
            if (inventory.get(index).isEmpty()) inventory.set(index, output.split(output.getMaxStackSize()));
        }
    }

    /** Queues both pass stacks and the carried stack in the player's persistent data, then tries to return them. */
    @Override public void removed(Player player) {
        // Runs once per menu and only for the viewer; setting closed first makes the pass slots
        // inactive during the rest of the teardown.
        if (closed || !viewer.equals(player.getUUID())) return;
        closed = true;
        // The stacks are written to persistent data before any return attempt, so whatever cannot
        // be handed back now stays queued on the player.
        List<ItemStack> returns = List.of(passes.removeItemNoUpdate(0), passes.removeItemNoUpdate(1), getCarried());
        setCarried(ItemStack.EMPTY);
        if (player instanceof ServerPlayer serverPlayer) {
            ListTag pending = pendingReturns(serverPlayer);
            for (ItemStack stack : returns) if (!stack.isEmpty())
                pending.add(stack.save(serverPlayer.registryAccess()));
            recoverReturns(serverPlayer);
        }
        super.removed(player);
    }

    private static ListTag pendingReturns(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The "PlayerPersisted" compound and the list inside it are created on demand.
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND))
            root.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        if (!persisted.contains(PENDING_RETURNS, Tag.TAG_LIST))
            persisted.put(PENDING_RETURNS, new ListTag());
        return persisted.getList(PENDING_RETURNS, Tag.TAG_COMPOUND);
    }

    static void recoverReturns(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        // Skipped while a transaction is running, and RETURNING.add stops a nested recovery for
        // the same player.
        if (!persisted.contains(PENDING_RETURNS, Tag.TAG_LIST) || TRANSACTING.contains(player.getUUID())
                || !RETURNING.add(player.getUUID())) return;
        try {
            ListTag pending = pendingReturns(player);
            // Tries at most the number of entries present at the start; unreadable entries are
            // dropped, and the first stack that cannot be returned stops the loop and stays at the
            // head for a later attempt.
            for (int attempts = pending.size(); attempts > 0 && !pending.isEmpty(); attempts--) {
                ItemStack item = ItemStack.parse(player.registryAccess(), pending.getCompound(0)).orElse(ItemStack.EMPTY);
                if (item.isEmpty()) { pending.remove(0); continue; }
                if (!returnOne(player, item)) break;
                pending.remove(0);
            }
            // The key is removed once the queue is empty, so the tick handler stops calling in.
            if (pending.isEmpty()) persisted.remove(PENDING_RETURNS);
            player.inventoryMenu.broadcastChanges();
        } finally {
            RETURNING.remove(player.getUUID());
        }
    }

    private static boolean returnOne(ServerPlayer player, ItemStack item) {
        List<ItemStack> before = snapshot(player.getInventory()), after = copy(before);
        ItemStack remaining = item.copy();
        // A dead or removed player gets nothing inserted; the whole stack is then dropped as a
        // marked entity instead.
        if (player.isAlive() && !player.isRemoved()) insertOutput(after, remaining);
        ItemEntity dropped = null;
        ItemStack expected = remaining.copy();
        if (!remaining.isEmpty()) {
            dropped = new ItemEntity(player.level(), player.getX(), player.getY() + 0.4D, player.getZ(), remaining);
            dropped.getPersistentData().putBoolean(OVERFLOW_MARKER, true);
            dropped.setTarget(player.getUUID());
            dropped.setDefaultPickUpDelay();
            if (!player.level().addFreshEntity(dropped)) { dropped.discard(); return false; }
        }
        // Same check as commit: the inventory must be unchanged and the drop still present with
        // the expected stack, otherwise the drop is discarded and the entry stays queued.
        if (!sameInventory(player.getInventory(), before) || (dropped != null
                && (dropped.isRemoved() || !ItemStack.matches(expected, dropped.getItem())))) {
            if (dropped != null) dropped.discard();
            return false;
        }
        for (int index = 0; index < 36; index++) player.getInventory().setItem(index, after.get(index));
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, after.get(36));
        player.getInventory().setChanged();
        return true;
    }

    @SubscribeEvent public static void recoverOnTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isRemoved()
                || player.hasDisconnected() || player.tickCount % 20 != 0) return;
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.contains(PENDING_RETURNS)) recoverReturns(player);
    }

    @SubscribeEvent public static void beforeLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Closing the kiosk menu triggers removed, which queues passes and the carried stack
        // before the final recovery.
        if (player.containerMenu instanceof ArcadeKioskMenu) player.closeContainer();
        recoverReturns(player);
    }

    /** Stops players with infinite materials from picking up marked overflow that would not fully fit. */
    public static void protectOverflowPickup(ItemEntityPickupEvent.Pre event) {
        // Only players with infinite materials and marked overflow entities are affected.
        if (!event.getPlayer().hasInfiniteMaterials()
                || !event.getItemEntity().getPersistentData().getBoolean(OVERFLOW_MARKER)) return;
        ItemStack remaining = event.getItemEntity().getItem().copy();
        // Simulates insertion on a snapshot copy, so the real inventory is not changed; pickup is
        // denied when any part of the stack would be left over.
        insertOutput(snapshot(event.getPlayer().getInventory()), remaining);
        if (!remaining.isEmpty()) event.setCanPickup(TriState.FALSE);
    }
}
