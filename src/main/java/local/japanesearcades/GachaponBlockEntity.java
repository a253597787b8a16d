/*
 * Runs a gachapon machine block on the server and mirrors a reduced view of it to clients. Its
 * 19-slot container holds the price, the rewards and the collected payment. A player must hold the
 * crank for CRANK_DURATION ticks, checked by serverTick against the heartbeats. completeRoll then
 * rechecks the whole transaction, spawns a capsule, charges the player and stores the payment. Any
 * container change outside suppressUpdates cancels a running crank. getUpdatePacket sends either a
 * full preview or only the animation fields, chosen by fullPublicUpdate.
 */
package local.japanesearcades;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GachaponBlockEntity extends BlockEntity {
    /**
     * Slot layout: 0 is the price, 1 to 9 are rewards and 10 to 18 are payment, so 1 + 9 + 9 =
     * INVENTORY_SIZE.
     */
    public static final int PRICE_SLOT = 0;
    public static final int REWARD_START = 1;
    public static final int PAYMENT_START = 10;
    public static final int INVENTORY_SIZE = 19;
    /**
     * Both values are game ticks: the crank must be held for 40 of them, and a pause lasting 100
     * ends the crank.
     */
    public static final int CRANK_DURATION = 40;
    public static final int CRANK_RESET_DELAY = 100;

    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    /**
     * Every write to the container, including menu edits and removeItem, reaches inventoryChanged
     * through this setChanged override.
     */
    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE) {
        @Override
        public int getMaxStackSize() {
            return 64;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            GachaponBlockEntity.this.inventoryChanged();
        }
    };

    /**
     * Holds the client-side reward previews, filled only by handleUpdateTag; on the server the
     * entries stay empty.
     */
    private final ItemStack[] publicRewards = new ItemStack[9];
    /**
     * Holds per-player password lockouts; authenticate keeps this table at no more than 128
     * entries.
     */
    private final Map<UUID, Attempt> attempts = new HashMap<>();
    /**
     * Maps a player to the game time they were last seen holding after a finished roll; while
     * present, that player cannot start a new crank.
     */
    private final Map<UUID, Long> awaitingRelease = new HashMap<>();

    @Nullable private UUID owner;
    /**
     * Empty arrays mean no password; hasPassword requires exactly a 16-byte salt and a 32-byte
     * hash.
     */
    private byte[] passwordSalt = new byte[0];
    private byte[] passwordHash = new byte[0];
    /**
     * This counter is not saved. It rises on each new password and each load, and completeRoll
     * compares it to spot a change during a roll.
     */
    private int passwordRevision;
    private int dispenseAmount = 1;
    /**
     * This field is only meaningful on the client, where getPrice reads it.
     */
    private ItemStack publicPrice = ItemStack.EMPTY;

    /**
     * crankingPlayer stays set while a crank is paused, so the same player can resume it with its
     * progress kept.
     */
    @Nullable private UUID crankingPlayer;
    private long lastHeartbeat;
    /**
     * A value of -1 means not paused; otherwise it holds the game time the pause began.
     */
    private long pausedSince = -1;
    private boolean holdingCrank;
    /**
     * holdingCrank tracks the player's input, while crankActive is the animating flag that is sent
     * to clients.
     */
    private boolean crankActive;
    private int crankTicks;
    /**
     * suppressUpdates is set while a batch of container writes must not cancel the crank or send
     * one packet per slot.
     */
    private boolean suppressUpdates;
    private boolean fullPublicUpdate = true;

    public GachaponBlockEntity(BlockPos pos, BlockState state) {
        super(JapaneseArcades.GACHAPON_ENTITY.get(), pos, state);
        // Java fills new arrays with null, so the previews must start as EMPTY before any read.
        Arrays.fill(publicRewards, ItemStack.EMPTY);
    }

    public void assignOwner(ServerPlayer player) {
        // Only the first call sets the owner; later calls change nothing.
        if (owner == null) {
            owner = player.getUUID();
            setChanged();
        }
    }

    public boolean isOwnerOrCreative(Player player) {
        // Creative players count as owners. A null owner never equals a UUID, so an unowned
        // machine admits only creative players here.
        return player.isCreative() || player.getUUID().equals(owner);
    }

    public boolean hasPassword() {
        return passwordSalt.length == 16 && passwordHash.length == 32;
    }

    public int getDispenseAmount() {
        return dispenseAmount;
    }

    public int getCrankTicks() {
        return crankTicks;
    }

    public boolean isCranking() {
        return crankActive;
    }

    boolean hasPendingCrank() {
        return crankingPlayer != null;
    }

    public ItemStack getPrice() {
        // The client returns the synced price and the server returns the live slot; both paths
        // return a copy.
        return (level != null && level.isClientSide ? publicPrice : inventory.getItem(PRICE_SLOT)).copy();
    }

    public ItemStack getPriceDisplay() {
        return getPrice();
    }

    public ItemStack getRewardDisplay(int slot) {
        // Out-of-range indices return EMPTY. On the server the reward comes back as a one-item
        // copy, matching what clients receive.
        if (slot < 0 || slot >= 9) return ItemStack.EMPTY;
        return level != null && level.isClientSide
                ? publicRewards[slot].copy()
                : inventory.getItem(REWARD_START + slot).copyWithCount(1);
    }

    Container operatorInventory() {
        // Returns the live container, so writes through it fire inventoryChanged.
        return inventory;
    }

    int passwordRevision() {
        return passwordRevision;
    }

    public boolean canReach(Player player) {
        // Every check must pass: same level, a live non-spectator player, this entity still at its
        // position, and the player within interaction range with no extra margin.
        return level != null
                && !isRemoved()
                && player.level() == level
                && player.isAlive()
                && !player.isSpectator()
                && level.getBlockEntity(worldPosition) == this
                && player.canInteractWithBlock(worldPosition, 0.0D);
    }

    public void openOperatorAccess(ServerPlayer player) {
        if (!canReach(player)) return;
        if (isOwnerOrCreative(player)) openOperator(player, false);
        else openAccess(player, false);
    }

    public void openAccess(ServerPlayer player, boolean setup) {
        if (!canReach(player)) return;
        // The setup form is offered only when setup is asked for, the player owns the machine and
        // no password exists yet.
        boolean initialSetup = setup && isOwnerOrCreative(player) && !hasPassword();
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inv, viewer) -> new GachaponAccessMenu(id, inv, this, initialSetup),
                        Component.translatable(initialSetup
                                ? "menu.japanesearcades.gachapon.setup"
                                : "menu.japanesearcades.gachapon.access")),
                buffer -> buffer.writeBlockPos(worldPosition).writeBoolean(initialSetup));
    }

    /**
     * A true authenticated flag admits a non-owner after a password check. The crank is cancelled
     * first, and the buffer carries ownership rather than the authenticated flag.
     */
    void openOperator(ServerPlayer player, boolean authenticated) {
        if (!canReach(player) || !(authenticated || isOwnerOrCreative(player))) return;
        cancelCrank();
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inv, viewer) -> new GachaponMenu(id, inv, this, authenticated),
                        Component.translatable("menu.japanesearcades.gachapon")),
                buffer -> buffer.writeBlockPos(worldPosition).writeBoolean(isOwnerOrCreative(player)));
    }

    /**
     * Examples: "abc" fails on length, four spaces fail as blank, a 33-character string fails, and
     * any tab or newline fails as a control character.
     */
    public static boolean validPassword(String password) {
        return password != null
                && password.length() >= 4
                && password.length() <= 32
                && !password.isBlank()
                && password.chars().noneMatch(Character::isISOControl);
    }

    /**
     * Return codes: 6 means out of reach, 2 means locked out or the lockout table is full, 1 means
     * a wrong password and 0 means success. MessageDigest.isEqual compares the hashes in time that
     * does not depend on where they differ.
     */
    int authenticate(ServerPlayer player, String password) {
        if (!canReach(player)) return 6;
        long now = level.getGameTime();
        Attempt previous = attempts.get(player.getUUID());
        if (previous != null && previous.afterTick > now) return 2;
        // With no password set, every attempt fails and counts toward the lockout.
        if (!hasPassword() || !validPassword(password) || !MessageDigest.isEqual(passwordHash, derive(password, passwordSalt))) {
            // Lockout grows with each consecutive failure
            int failures = previous == null ? 1 : Math.min(6, previous.failures + 1);
            // Expired entries are pruned only when the table is full; if it is still full, the
            // attempt is refused without being recorded.
            if (attempts.size() >= 128) attempts.entrySet().removeIf(entry -> entry.getValue().afterTick <= now);
            if (attempts.size() >= 128) return 2;
            attempts.put(player.getUUID(), new Attempt(now + 40L * failures, failures));
            return 1;
        }
        // Success clears the player's failure history.
        attempts.remove(player.getUUID());
        return 0;
    }

    /**
     * Each new password gets a fresh random salt. The revision bump, the cleared lockouts and the
     * cancelled crank stop any in-flight roll from finishing under the old settings.
     */
    boolean setPassword(Player player, String password) {
        if (!isOwnerOrCreative(player) || !validPassword(password)) return false;
        byte[] salt = new byte[16];
        PASSWORD_RANDOM.nextBytes(salt);
        byte[] hash = derive(password, salt);
        passwordSalt = salt;
        passwordHash = hash;
        passwordRevision++;
        attempts.clear();
        cancelCrank();
        setChanged();
        return true;
    }

    private static byte[] derive(String password, byte[] salt) {
        // PBKDF2-HMAC-SHA256 runs 120,000 iterations with a 256-bit key, giving the 32 bytes that
        // hasPassword expects.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 120_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Password hashing unavailable", exception);
        } finally {
            // This line wipes the password chars held inside the spec, whether or not the
            // derivation succeeded.
            spec.clearPassword();
        }
    }

    void setDispenseAmount(int amount) {
        // Examples: 0 becomes 1 and 100 becomes 64. A real change cancels the crank so a roll
        // cannot pay out under a new amount.
        int clamped = Math.clamp(amount, 1, 64);
        if (dispenseAmount != clamped) {
            cancelCrank();
            dispenseAmount = clamped;
            setChanged();
        }
    }

    public boolean startCrank(ServerPlayer player) {
        // Cranking needs no menu open, meaning the player's container menu is the inventory menu.
        if (!canReach(player) || !isLookingAt(player) || player.containerMenu != player.inventoryMenu) return false;
        long now = level.getGameTime();
        // A pause of 100 ticks or more ends the old crank before anything else is checked.
        if (pausedSince >= 0 && now - pausedSince >= CRANK_RESET_DELAY) cancelCrank();
        // Release entries expire 10 ticks after their last refresh. For example, an entry last
        // refreshed at tick 1000 is dropped at tick 1011.
        awaitingRelease.entrySet().removeIf(entry -> now - entry.getValue() > 10L);
        if (awaitingRelease.containsKey(player.getUUID())) return false;
        // The same player resumes without rechecking the transaction; completeRoll checks it again
        // at the end.
        if (crankingPlayer != null) {
            if (!crankingPlayer.equals(player.getUUID())) {
                tell(player, "busy");
                return false;
            }
            holdingCrank = true;
            lastHeartbeat = now;
            pausedSince = -1;
            return true;
        }

        // The transaction is checked up front so the player gets the reason before spending time
        // cranking.
        String error = transactionError(player);
        if (error != null) {
            tell(player, error);
            return false;
        }
        crankingPlayer = player.getUUID();
        lastHeartbeat = now;
        pausedSince = -1;
        holdingCrank = true;
        crankActive = true;
        crankTicks = 0;
        sendPublicUpdate();
        return true;
    }

    /**
     * Handles the held/released input that keeps a crank alive; a false value, or any failed
     * reach, look or menu check, pauses it.
     */
    public void heartbeat(ServerPlayer player, boolean held) {
        if (pausedSince >= 0 && level.getGameTime() - pausedSince >= CRANK_RESET_DELAY) cancelCrank();
        if (awaitingRelease.containsKey(player.getUUID())) {
            // Holding after a finished roll keeps the player blocked from re-cranking, and letting
            // go clears the block.
            if (held) awaitingRelease.put(player.getUUID(), level.getGameTime());
            else awaitingRelease.remove(player.getUUID());
        }
        // Heartbeats from anyone but the cranking player only touch their release entry.
        if (!player.getUUID().equals(crankingPlayer)) return;
        if (held && canReach(player) && isLookingAt(player) && player.containerMenu == player.inventoryMenu) {
            holdingCrank = true;
            pausedSince = -1;
            lastHeartbeat = level.getGameTime();
        } else {
            pauseCrank();
        }
    }

    private boolean isLookingAt(ServerPlayer player) {
        // This pick ignores fluids and must land on this exact block.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
        return hit instanceof BlockHitResult blockHit
                && hit.getType() == HitResult.Type.BLOCK
                && blockHit.getBlockPos().equals(worldPosition);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GachaponBlockEntity machine) {
        // The tick does nothing unless a crank is pending; otherwise it either advances or pauses
        // that crank.
        if (machine.crankingPlayer == null) return;
        Player candidate = level.getPlayerByUUID(machine.crankingPlayer);
        // A heartbeat older than 10 ticks counts as released, even if the last one said held.
        if (!(candidate instanceof ServerPlayer player)
                || !machine.canReach(player)
                || !machine.isLookingAt(player)
                || player.containerMenu != player.inventoryMenu
                || !machine.holdingCrank
                || level.getGameTime() - machine.lastHeartbeat > 10L) {
            machine.pauseCrank();
            // pauseCrank keeps the first pause time, so this measures the whole pause, not just
            // this tick.
            if (level.getGameTime() - machine.pausedSince >= CRANK_RESET_DELAY) machine.cancelCrank();
            return;
        }
        machine.pausedSince = -1;
        if (!machine.crankActive) {
            machine.crankActive = true;
            machine.sendPublicUpdate();
        }
        machine.crankTicks++;
        // A click plays every 8 ticks with rising pitch, for example 1.18 at tick 8 and 1.5 at
        // tick 40.
        if (machine.crankTicks % 8 == 0) {
            level.playSound(null, pos, SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.BLOCKS, 0.28F, 1.1F + machine.crankTicks / 100.0F);
        }
        // The release entry is added before cancelCrank so the still-held button cannot start a
        // second roll. The crank ends here even when completeRoll refused.
        if (machine.crankTicks >= CRANK_DURATION) {
            machine.completeRoll(player);
            machine.awaitingRelease.put(player.getUUID(), level.getGameTime());
            machine.cancelCrank();
        } else if (machine.crankTicks % 2 == 0) {
            machine.sendAnimationUpdate();
        }
    }

    private void cancelCrank() {
        // The early return keeps an idle machine from sending update packets.
        if (crankingPlayer == null && crankTicks == 0) return;
        crankingPlayer = null;
        crankTicks = 0;
        pausedSince = -1;
        holdingCrank = false;
        crankActive = false;
        sendPublicUpdate();
    }

    private void pauseCrank() {
        // crankTicks and crankingPlayer are kept, so the same player's progress survives the
        // pause.
        if (crankingPlayer == null) return;
        holdingCrank = false;
        if (pausedSince < 0) pausedSince = level.getGameTime();
        if (crankActive) {
            crankActive = false;
            sendPublicUpdate();
        }
    }

    @Nullable
    private String transactionError(ServerPlayer player) {
        // The check order decides the message: a machine with no password reports not_configured
        // even if it also lacks a price.
        if (!hasPassword()) return "not_configured";
        ItemStack price = inventory.getItem(PRICE_SLOT);
        if (price.isEmpty()) return "no_price";
        if (rewardSlots().isEmpty()) return "out_of_stock";
        if (currencyCount(player, price) < price.getCount()) return "insufficient_currency";
        if (simulateDeposit(price) == null) return "payment_full";
        return null;
    }

    /**
     * Returns the indices of the non-empty reward slots, from 1 to 9.
     */
    private List<Integer> rewardSlots() {
        List<Integer> choices = new ArrayList<>(9);
        for (int slot = REWARD_START; slot < PAYMENT_START; slot++) {
            if (!inventory.getItem(slot).isEmpty()) choices.add(slot);
        }
        return choices;
    }

    // Main inventory and offhand; armor slots are not used for payment
    private static boolean currencySlot(int slot) {
        return slot < Inventory.INVENTORY_SIZE || slot == Inventory.SLOT_OFFHAND;
    }

    private static int currencyCount(ServerPlayer player, ItemStack price) {
        // Only stacks with the same item and the same components count, so a stack whose
        // components differ from the price's adds nothing.
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack held = player.getInventory().getItem(slot);
            if (currencySlot(slot) && ItemStack.isSameItemSameComponents(held, price)) count += held.getCount();
        }
        return count;
    }

    // Returns the payment slots as they would be after depositing the price, or null if it does not fit
    @Nullable
    private List<ItemStack> simulateDeposit(ItemStack price) {
        List<ItemStack> result = new ArrayList<>(9);
        for (int slot = PAYMENT_START; slot < INVENTORY_SIZE; slot++) result.add(inventory.getItem(slot).copy());
        int remaining = price.getCount();
        // Pass 0 tops up matching stacks and pass 1 fills empty slots. With a price of 20 and one
        // payment slot holding 60 of the same item, pass 0 adds 4 and pass 1 puts 16 into the
        // first empty slot.
        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < result.size() && remaining > 0; index++) {
                ItemStack existing = result.get(index);
                if (pass == 0 && !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, price)) {
                    // Math.max(0, …) keeps a stack already above the 64 cap from giving a negative
                    // amount.
                    int add = Math.min(remaining, Math.max(0, Math.min(64, existing.getMaxStackSize()) - existing.getCount()));
                    existing.grow(add);
                    remaining -= add;
                } else if (pass == 1 && existing.isEmpty()) {
                    int add = Math.min(remaining, Math.min(64, price.getMaxStackSize()));
                    result.set(index, price.copyWithCount(add));
                    remaining -= add;
                }
            }
        }
        // The container is never touched here; callers get copies to write back later.
        return remaining == 0 ? result : null;
    }

    /**
     * Pays out one roll. It finishes and checks the capsule drop before taking any currency, and
     * undoes the drop if anything changed meanwhile.
     */
    private void completeRoll(ServerPlayer player) {
        String error = transactionError(player);
        if (error != null) {
            tell(player, error);
            return;
        }
        ItemStack price = inventory.getItem(PRICE_SLOT).copy();
        List<ItemStack> deposited = simulateDeposit(price);
        List<Integer> choices = rewardSlots();
        // The pick is uniform over the non-empty slots, whatever each stack's size.
        int selected = choices.get(level.random.nextInt(choices.size()));
        ItemStack reward = inventory.getItem(selected);
        // With dispenseAmount 5 and a reward stack of 3, the capsule holds 3.
        int count = Math.min(dispenseAmount, reward.getCount());
        ItemStack capsule = CapsuleItem.create(reward.copyWithCount(count));
        ItemStack expectedCapsule = capsule.copy();

        // These snapshots and the quoted values let the later check detect any change while the
        // entity spawns.
        List<ItemStack> before = new ArrayList<>(INVENTORY_SIZE);
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) before.add(inventory.getItem(slot).copy());
        int quotedAmount = dispenseAmount;
        int quotedRevision = passwordRevision;

        Direction front = getBlockState().getValue(GachaponBlock.FACING);
        Direction across = front.getClockWise();
        // The exit point is 0.65 toward the front, 0.16375 toward the clockwise side and 0.18
        // above the block's base.
        Vec3 exit = Vec3.atLowerCornerOf(worldPosition).add(
                0.5D + across.getStepX() * 0.16375D + front.getStepX() * 0.65D,
                0.18D,
                0.5D + across.getStepZ() * 0.16375D + front.getStepZ() * 0.65D);
        ItemEntity drop = new ItemEntity(level, exit.x, exit.y, exit.z, capsule);
        drop.setDeltaMovement(front.getStepX() * 0.07D, 0.07D, front.getStepZ() * 0.07D);
        drop.setDefaultPickUpDelay();
        // The target limits pickup of the capsule to the cranking player.
        drop.setTarget(player.getUUID());
        // Nothing has been charged yet, so failing here costs the player nothing.
        if (!level.addFreshEntity(drop)) {
            tell(player, "dispense_failed");
            return;
        }

        // Spawning the entity may run other code; make sure nothing changed before charging
        boolean unchanged = canReach(player)
                && player.getUUID().equals(crankingPlayer)
                && dispenseAmount == quotedAmount
                && passwordRevision == quotedRevision
                && currencyCount(player, price) >= price.getCount()
                && !drop.isRemoved()
                && ItemStack.matches(drop.getItem(), expectedCapsule);
        // ItemStack.matches compares counts and components, so any change to a slot aborts the
        // roll.
        for (int slot = 0; slot < INVENTORY_SIZE && unchanged; slot++) unchanged = ItemStack.matches(before.get(slot), inventory.getItem(slot));
        if (!unchanged) {
            // The capsule is removed so that a refused roll gives nothing away.
            drop.discard();
            tell(player, "dispense_failed");
            return;
        }

        // Suppression keeps each setItem and removeItem from cancelling the crank and sending its
        // own packet; one inventoryChanged follows.
        suppressUpdates = true;
        try {
            int remaining = price.getCount();
            // Currency is taken in slot order by shrinking the player's stacks in place. For
            // example, a price of 20 with stacks of 8 and 30 takes 8, then 12.
            for (int playerSlot = 0; playerSlot < player.getInventory().getContainerSize() && remaining > 0; playerSlot++) {
                ItemStack held = player.getInventory().getItem(playerSlot);
                if (currencySlot(playerSlot) && ItemStack.isSameItemSameComponents(held, price)) {
                    int used = Math.min(remaining, held.getCount());
                    held.shrink(used);
                    remaining -= used;
                }
            }
            // The payment slots take the result precomputed by simulateDeposit.
            for (int index = 0; index < 9; index++) inventory.setItem(PAYMENT_START + index, deposited.get(index));
            inventory.removeItem(selected, count);
        } finally {
            suppressUpdates = false;
        }
        // This runs after suppression ends, so it saves, resets the crank and sends one full
        // update.
        inventoryChanged();
        // The stacks were shrunk directly, so the player's inventory is marked and broadcast to
        // resync the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        level.playSound(null, worldPosition, SoundEvents.DISPENSER_DISPENSE, SoundSource.BLOCKS, 0.7F, 1.15F);
        tell(player, "dispensed");
    }

    private static void tell(Player player, String key) {
        // Passing true shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable("message.japanesearcades.gachapon." + key), true);
    }

    public void dropInventory() {
        if (level == null || level.isClientSide) return;
        cancelCrank();
        Containers.dropContents(level, worldPosition, inventory);
        // Clearing after dropping stops the same items from being dropped again.
        inventory.clearContent();
    }

    private void inventoryChanged() {
        // Changes always mark the entity dirty; only changes outside suppression cancel the crank
        // and send an update.
        setChanged();
        if (!suppressUpdates) {
            cancelCrank();
            sendPublicUpdate();
        }
    }

    private void sendPublicUpdate() {
        // The flag is consumed by the next getUpdatePacket, which then sends the full tag.
        fullPublicUpdate = true;
        sendAnimationUpdate();
    }

    private void sendAnimationUpdate() {
        // Passing the same old and new state just asks the level to push this entity's update
        // packet to clients.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Crank state, lockouts and the password revision are not saved.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putByteArray("PasswordSalt", passwordSalt);
        tag.putByteArray("PasswordHash", passwordHash);
        tag.putInt("DispenseAmount", dispenseAmount);
        NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) items.set(slot, inventory.getItem(slot));
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        passwordSalt = tag.getByteArray("PasswordSalt");
        passwordHash = tag.getByteArray("PasswordHash");
        // A missing tag reads as 0, which clamps to 1.
        dispenseAmount = Math.clamp(tag.getInt("DispenseAmount"), 1, 64);
        NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        // Suppression keeps the load from cancelling a crank or sending packets for each slot.
        suppressUpdates = true;
        try {
            for (int slot = 0; slot < INVENTORY_SIZE; slot++) inventory.setItem(slot, items.get(slot));
        } finally {
            suppressUpdates = false;
        }
        // Loading drops any crank in progress and every release block.
        crankingPlayer = null;
        awaitingRelease.clear();
        crankTicks = 0;
        pausedSince = -1;
        holdingCrank = false;
        crankActive = false;
        // The bump makes any roll that was quoted before the load fail its revision check.
        passwordRevision++;
        fullPublicUpdate = true;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Clients receive only the price and one-item reward previews, never payment slots, owner
        // or password data.
        if (!inventory.getItem(PRICE_SLOT).isEmpty()) tag.put("Price", inventory.getItem(PRICE_SLOT).save(registries));
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = inventory.getItem(REWARD_START + slot);
            if (!item.isEmpty()) tag.put("Preview" + slot, item.copyWithCount(1).save(registries));
        }
        writeAnimation(tag);
        return tag;
    }

    private void writeAnimation(CompoundTag tag) {
        tag.putInt("CrankTicks", crankTicks);
        tag.putBoolean("CrankActive", crankActive);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The lambda runs as the packet is built. The first packet after sendPublicUpdate carries
        // the full tag, and later ones only the animation marked AnimationOnly.
        return ClientboundBlockEntityDataPacket.create(this, (entity, registries) -> {
            if (fullPublicUpdate) {
                fullPublicUpdate = false;
                return getUpdateTag(registries);
            }
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("AnimationOnly", true);
            writeAnimation(tag);
            return tag;
        });
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without AnimationOnly, such as the initial chunk tag, replaces every preview.
        if (!tag.getBoolean("AnimationOnly")) {
            publicPrice = tag.contains("Price")
                    ? ItemStack.parse(registries, tag.getCompound("Price")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            for (int slot = 0; slot < 9; slot++) {
                publicRewards[slot] = tag.contains("Preview" + slot)
                        ? ItemStack.parse(registries, tag.getCompound("Preview" + slot)).orElse(ItemStack.EMPTY)
                        : ItemStack.EMPTY;
            }
        }
        // Incoming ticks are clamped to 0 through CRANK_DURATION before use.
        crankTicks = Math.clamp(tag.getInt("CrankTicks"), 0, CRANK_DURATION);
        crankActive = tag.getBoolean("CrankActive");
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Packets go through the same handler as the initial update tag.
        handleUpdateTag(packet.getTag(), registries);
    }

    /**
     * afterTick is the first game tick a retry is allowed, and failures is the consecutive count,
     * from 1 to 6.
     */
    private record Attempt(long afterTick, int failures) {
    }
}
