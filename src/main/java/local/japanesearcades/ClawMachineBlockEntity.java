/*
 * Runs a coin-operated claw machine block: an owner stocks a price, prize cells and a payment
 * area, and a player steers a claw, pays, and either wins or loses the prize. A play goes from
 * startSession through handleAction and drop into serverTick, which advances the phases on a
 * timer. The getters compute the claw pose from phase and tick count on the server, and read
 * synced copies on the client. Phase, prize and payment state persist through saveAdditional and
 * loadAdditional. Every state change flows to clients through sendPublicUpdate or
 * sendAnimationUpdate and then the update packet.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ClawMachineBlockEntity extends BlockEntity {
    /**
     * Slot holding the item stack the owner sets as the price for one play; its count is how many
     * matching items a play costs.
     */
    public static final int PRICE_SLOT = 0;
    public static final int REWARD_START = 1;
    /**
     * Payments land in the nine slots starting here, up to INVENTORY_SIZE, and are filled by
     * simulateDeposit's plan.
     */
    public static final int PAYMENT_START = 10;
    public static final int PAYMENT_COUNT = 9;
    public static final int INVENTORY_SIZE = 19;
    private static final int REWARD_LAYOUT_VERSION = 2;
    /**
     * Measured in game ticks: 1200 ticks is one minute at the normal 20 ticks per second, the
     * longest an aiming session may last.
     */
    public static final int SESSION_TIMEOUT = 20 * 60;
    /**
     * Sixty ticks, about three seconds, without a heartbeat or action before an operator or aiming
     * player is released by serverTick.
     */
    public static final int HEARTBEAT_TIMEOUT = 60;
    public static final float CHUTE_X = 1.0F;
    public static final float CHUTE_Z = -0.3125F;

    /**
     * Taken from the block state once at construction; it sets inventory size, cell count, cell
     * coordinates and chute position.
     */
    private final ClawMachineLayout layout;

    /**
     * Declaration order matters: isPaid, heldDisplayReference and the saved PaidPhase all compare
     * or store ordinals, so inserting or reordering values changes their meaning.
     */
    public enum Phase { IDLE, AIMING, DESCENDING, GRABBING, RAISING, RETURNING, SLIPPING, DELIVERING }

    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    private final SimpleContainer inventory;
    /**
     * Client-side copies of each prize cell's stack, filled only from full update tags; same
     * length as the layout's reward count.
     */
    private final ItemStack[] publicRewards;
    /**
     * Failed password tries per player, holding the tick after which another try is allowed and
     * the running failure count.
     */
    private final Map<UUID, Attempt> attempts = new HashMap<>();
    private @Nullable UUID owner;
    private byte[] passwordSalt = new byte[0];
    private byte[] passwordHash = new byte[0];
    /**
     * Bumped on every password change and on every load; it is never saved, so it only
     * distinguishes states within one loaded lifetime.
     */
    private int passwordRevision;
    private int baseWinChance = 25;
    private int guaranteePlay = 5;
    /**
     * Plays since the last delivered prize; it rises on each paid drop, is capped at 1,000,000 and
     * resets only when deliver succeeds.
     */
    private int playsSinceWin;
    /**
     * The player currently holding the owner settings screen; while set, startSession refuses new
     * plays.
     */
    private @Nullable UUID operator;
    private long operatorHeartbeat;

    private @Nullable UUID sessionPlayer;
    private @Nullable UUID sessionId;
    private long sessionStarted;
    private long lastHeartbeat;
    /**
     * Game tick of the last accepted move; starting at Long.MIN_VALUE lets the first move through
     * even on the tick the session began.
     */
    private long lastMovement = Long.MIN_VALUE;
    /**
     * Highest action sequence accepted this session; an action must carry a strictly greater
     * number, so repeated or reordered packets are dropped.
     */
    private int lastSequence = -1;
    private Phase phase = Phase.IDLE;
    private int phaseTicks;
    private float aimX;
    private float aimZ;
    private float targetX;
    private float targetZ;
    private int sourceSlot = -1;
    private int slipSlot = -1;
    private int slipReturnTick;
    private float slipStartX;
    private float slipStartZ;
    private boolean plannedWin;
    /**
     * The prize removed from its cell at drop time; it lives only here until it is delivered,
     * slipped back into a cell or dropped with the inventory.
     */
    private ItemStack held = ItemStack.EMPTY;
    private long nextDeliveryAttempt;
    /**
     * While true, inventory edits made by this class skip inventoryChanged's session ending and
     * client update, so a multi-step change sends one update at the end.
     */
    private boolean suppressUpdates;
    /**
     * Set during deliver; dropInventory sees it and defers by setting breakPending, which
     * deliver's finally block then runs.
     */
    private boolean deliveryAttempt;
    private boolean breakPending;
    /**
     * Set once the contents have been handed to recovery; after that serverTick does nothing and
     * canReach refuses everyone.
     */
    private boolean inventoryDrained;
    /**
     * Tells the update packet to send prices and prize stacks as well as the animation; cleared as
     * soon as a full tag is built.
     */
    private boolean fullPublicUpdate = true;

    /**
     * Fields from here down are only meaningful on the client, where handleUpdateTag writes them
     * and the getters return them.
     */
    private ItemStack publicPrice = ItemStack.EMPTY;
    private ItemStack publicHeld = ItemStack.EMPTY;
    private float publicX;
    private float publicZ = CHUTE_Z;
    private float publicY;
    private float publicGrip;
    private float publicHeldX;
    private float publicHeldZ;
    private float publicHeldY;

    public ClawMachineBlockEntity(BlockPos pos, BlockState state) {
        super(JapaneseArcades.CLAW_MACHINE_ENTITY.get(), pos, state);
        layout = ClawMachineBlock.layout(state);
        // The anonymous subclass routes every container change, including the owner's edits
        // through operatorInventory, into inventoryChanged.
        inventory = new SimpleContainer(layout.inventorySize()) {
            @Override public void setChanged() {
                super.setChanged();
                inventoryChanged();
            }
        };
        publicRewards = new ItemStack[layout.rewardCount()];
        // The claw starts drawn at the chute's aim point until the first update arrives.
        publicX = layout.chuteAimX();
        publicZ = layout.chuteAimZ();
        Arrays.fill(publicRewards, ItemStack.EMPTY);
    }

    public ClawMachineLayout layout() { return layout; }

    public void assignOwner(ServerPlayer player) {
        // Only the first call sets an owner; later calls leave the existing owner in place.
        if (owner == null) { owner = player.getUUID(); setChanged(); }
    }

    public boolean isOwnerOrCreative(Player player) {
        return player.isCreative() || player.getUUID().equals(owner);
    }

    /**
     * A password counts as set only when both arrays have the lengths setPassword produces: a
     * 16-byte salt and a 256-bit, 32-byte hash.
     */
    public boolean hasPassword() { return passwordSalt.length == 16 && passwordHash.length == 32; }
    public int passwordRevision() { return passwordRevision; }
    public int getBaseWinChance() { return baseWinChance; }
    public int getGuaranteePlay() { return guaranteePlay; }
    public int getPlaysSinceWin() { return playsSinceWin; }

    /**
     * The chance rises linearly from the base to 100 over guaranteePlay - 1 plays. With base 25
     * and guarantee 5, playsSinceWin 2 gives 25 + 75 * 2 / 4 = 62.5, and 4 gives 100. A guarantee
     * of 0 keeps the base flat, and 1 makes every play a win.
     */
    public float getCurrentWinChance() {
        if (guaranteePlay == 0) return baseWinChance;
        if (guaranteePlay == 1) return 100.0F;
        return Math.min(100.0F,
                baseWinChance + (100.0F - baseWinChance) * playsSinceWin / (guaranteePlay - 1));
    }

    public Phase getPhase() { return phase; }
    public int getPhaseTicks() { return phaseTicks; }
    public @Nullable UUID getSessionId() { return sessionId; }
    public boolean hasSession(Player player) {
        return sessionId != null && player.getUUID().equals(sessionPlayer);
    }
    public boolean isBusy() { return phase != Phase.IDLE; }
    /**
     * True from DESCENDING onward, the phases entered only after drop has taken payment.
     */
    public boolean isPaid() { return phase.ordinal() >= Phase.DESCENDING.ordinal(); }
    public Container operatorInventory() { return inventory; }

    /**
     * Besides the player's state, the level must still hold this exact entity at its position, so
     * a replaced or removed machine refuses everyone.
     */
    public boolean canReach(Player player) {
        if (level == null || isRemoved() || inventoryDrained
                || player.level() != level || !player.isAlive()
                || player.isSpectator()
                || level.getBlockEntity(worldPosition) != this) {
            return false;
        }
        Direction facing = getBlockState().getValue(ClawMachineBlock.FACING);
        // A multi-block machine counts as reachable when the player can interact with any one of
        // its parts at the layout's positions for the current facing.
        for (int part = 0; part < layout.partCount(); part++) {
            if (player.canInteractWithBlock(
                    layout.partPosition(worldPosition, facing, part), 0.0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An owner or creative player may end another player's aiming session to take over; otherwise
     * the machine must be idle and either free or already held by this player.
     */
    public boolean acquireOperator(ServerPlayer player) {
        if (!canReach(player)) return false;
        if (phase == Phase.AIMING && isOwnerOrCreative(player)) finishSession();
        if (phase == Phase.IDLE && (operator == null || operator.equals(player.getUUID()))) {
            operator = player.getUUID();
            operatorHeartbeat = level.getGameTime();
            return true;
        }
        tell(player, "busy");
        return false;
    }

    public void releaseOperator(Player player) {
        if (player.getUUID().equals(operator)) operator = null;
    }

    /**
     * Each successful check also refreshes the operator heartbeat, so settings traffic keeps
     * serverTick from releasing the operator.
     */
    public boolean canOperate(Player player) {
        boolean allowed = phase == Phase.IDLE && player.getUUID().equals(operator)
                && canReach(player);
        if (allowed) operatorHeartbeat = level.getGameTime();
        return allowed;
    }

    public static boolean validPassword(String value) {
        return GachaponBlockEntity.validPassword(value);
    }

    /**
     * Returns a status code: 6 when out of reach, 2 while still locked out or when the attempt
     * table is full, 0 on a match, and 1 on a recorded failure.
     */
    public int authenticate(ServerPlayer player, String password) {
        if (!canReach(player)) return 6;
        long now = level.getGameTime();
        Attempt previous = attempts.get(player.getUUID());
        if (previous != null && previous.afterTick > now) return 2;
        // MessageDigest.isEqual compares the hashes without stopping at the first differing byte;
        // the format check runs first, so malformed input costs no key derivation.
        if (hasPassword() && validPassword(password)
                && MessageDigest.isEqual(passwordHash, derive(password, passwordSalt))) {
            attempts.remove(player.getUUID());
            return 0;
        }
        // Lockout grows with failures, capped at six: 40 ticks after the first miss, 80 after the
        // second, up to 240 ticks from the sixth on.
        int failures = previous == null ? 1 : Math.min(6, previous.failures + 1);
        // The table is bounded at 128 players; when full, expired entries are pruned first, and
        // only if none expire is the try refused.
        if (attempts.size() >= 128) {
            attempts.entrySet().removeIf(entry -> entry.getValue().afterTick <= now);
        }
        if (attempts.size() >= 128) return 2;
        attempts.put(player.getUUID(), new Attempt(now + 40L * failures, failures));
        return 1;
    }

    /**
     * Refused once payment has been taken; an aiming session is ended first so it cannot continue
     * under the new password.
     */
    public boolean setPassword(Player player, String password) {
        if (!canReach(player) || !isOwnerOrCreative(player)
                || !validPassword(password) || isPaid()) {
            return false;
        }
        if (phase == Phase.AIMING) finishSession();
        // A fresh random 16-byte salt per change means the same password gives a different hash
        // each time.
        byte[] salt = new byte[16];
        PASSWORD_RANDOM.nextBytes(salt);
        passwordSalt = salt;
        passwordHash = derive(password, salt);
        passwordRevision++;
        attempts.clear();
        setChanged();
        return true;
    }

    private static byte[] derive(String password, byte[] salt) {
        // PBKDF2 with HMAC-SHA256, 120,000 iterations and a 256-bit key; clearPassword in finally
        // wipes the char copy held by the spec.
        PBEKeySpec specification = new PBEKeySpec(
                password.toCharArray(), salt, 120_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(specification).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Password hashing unavailable", exception);
        } finally {
            specification.clearPassword();
        }
    }

    /**
     * Requires the caller to be the current operator, and accepts base 0 to 100 and guarantee 0 to
     * 1000.
     */
    public boolean setWinSettings(Player player, int base, int guarantee) {
        if (!canOperate(player) || base < 0 || base > 100
                || guarantee < 0 || guarantee > 1000) return false;
        baseWinChance = base;
        guaranteePlay = guarantee;
        setChanged();
        return true;
    }

    /**
     * Checks run in order, so the player gets the first failing reason: busy, no password set, no
     * price, then no stock.
     */
    public boolean startSession(ServerPlayer player) {
        if (!canReach(player) || !isLookingAt(player)) return false;
        if (phase != Phase.IDLE || operator != null) {
            tell(player, "busy");
            return false;
        }
        if (!hasPassword()) {
            tell(player, "not_configured");
            return false;
        }
        if (inventory.getItem(PRICE_SLOT).isEmpty()) {
            tell(player, "no_price");
            return false;
        }
        if (!hasRewards()) {
            tell(player, "out_of_stock");
            return false;
        }
        sessionPlayer = player.getUUID();
        sessionId = UUID.randomUUID();
        sessionStarted = lastHeartbeat = level.getGameTime();
        lastMovement = Long.MIN_VALUE;
        lastSequence = -1;
        // Aim starts at the centre of the 0..1 grid.
        aimX = aimZ = 0.5F;
        setPhase(Phase.AIMING);
        return true;
    }

    private boolean isLookingAt(ServerPlayer player) {
        // The player's look ray must hit a block that belongs to this machine, so starting a play
        // needs the player to be facing it.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
        return hit instanceof BlockHitResult blockHit
                && hit.getType() == HitResult.Type.BLOCK
                && ClawMachineBlock.machineAt(level, blockHit.getBlockPos()) == this;
    }

    // Actions: 0-3 move the claw, 4 drops, 5 cancels, 6 is a heartbeat.
    public boolean handleAction(ServerPlayer player, UUID expectedSession,
                                int sequence, int action) {
        // Heartbeats and cancels are accepted in any session phase; moves and drops require
        // AIMING.
        if (!hasSession(player) || !sessionId.equals(expectedSession)
                || sequence <= lastSequence || action < 0 || action > 6
                || !canReach(player)) return false;
        lastSequence = sequence;
        lastHeartbeat = level.getGameTime();
        if (action == 6) return true;
        if (action == 5) {
            cancelSession(player);
            return true;
        }
        if (phase != Phase.AIMING) return false;
        if (action == 4) return drop(player);
        // At most one move per game tick, however many packets arrive.
        if (lastMovement == level.getGameTime()) return false;
        lastMovement = level.getGameTime();
        // Each move steps 0.08 and is clamped to 0..1: from the centre, seven presses of action 0
        // reach 1.0 because 0.5 + 0.56 is clamped.
        aimX = Math.clamp(aimX + (action == 0 ? 0.08F : action == 1 ? -0.08F : 0.0F),
                0.0F, 1.0F);
        aimZ = Math.clamp(aimZ + (action == 3 ? -0.08F : action == 2 ? 0.08F : 0.0F),
                0.0F, 1.0F);
        sendAnimationUpdate();
        return true;
    }

    public void cancelSession(Player player) {
        if (phase == Phase.AIMING && hasSession(player)) finishSession();
    }

    public int getSelectedSlot() { return layout.selectedSlot(aimX, aimZ); }

    /**
     * Every check and the payment simulation run before anything changes, so a refused drop leaves
     * the player's and machine's inventories untouched.
     */
    public boolean drop(ServerPlayer player) {
        if (phase != Phase.AIMING || !hasSession(player) || !canReach(player)) return false;
        int selected = getSelectedSlot();
        if (inventory.getItem(layout.rewardSlot(selected)).isEmpty()) {
            tell(player, "empty_cell");
            return false;
        }
        ItemStack price = inventory.getItem(PRICE_SLOT).copy();
        if (price.isEmpty()) {
            tell(player, "no_price");
            return false;
        }
        if (currencyCount(player, price) < price.getCount()) {
            tell(player, "insufficient_currency");
            return false;
        }
        List<ItemStack> deposited = simulateDeposit(price);
        if (deposited == null) {
            tell(player, "payment_full");
            return false;
        }
        // The chance is read before playsSinceWin is incremented below, so this play uses the
        // count from before it.
        float chance = getCurrentWinChance();
        // Player and machine inventory are changed together with updates suppressed, and phase is
        // set directly rather than through setPhase, so one public update goes out after the
        // block.
        suppressUpdates = true;
        try {
            int remaining = price.getCount();
            // Currency is taken in slot order, skipping slots currencySlot excludes, until the
            // price count is met; currencyCount already proved enough is there.
            for (int slot = 0; slot < player.getInventory().getContainerSize()
                    && remaining > 0; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!currencySlot(slot)
                        || !ItemStack.isSameItemSameComponents(stack, price)) continue;
                int count = Math.min(remaining, stack.getCount());
                stack.shrink(count);
                remaining -= count;
            }
            for (int slot = 0; slot < PAYMENT_COUNT; slot++) {
                inventory.setItem(PAYMENT_START + slot, deposited.get(slot));
            }
            sourceSlot = selected;
            // The prize leaves its cell now; rewardDisplayReference keeps drawing it there during
            // DESCENDING until the claw reaches it.
            held = inventory.removeItemNoUpdate(layout.rewardSlot(selected));
            plannedWin = level.random.nextFloat() * 100.0F < chance;
            playsSinceWin = Math.min(1_000_000, playsSinceWin + 1);
            targetX = layout.slotX(selected);
            targetZ = layout.slotZ(selected);
            planSlip();
            nextDeliveryAttempt = 0L;
            phase = Phase.DESCENDING;
            phaseTicks = 0;
        } finally {
            suppressUpdates = false;
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        setChanged();
        sendPublicUpdate();
        level.playSound(null, worldPosition, SoundEvents.TRIPWIRE_CLICK_ON,
                SoundSource.BLOCKS, 0.5F, 0.8F);
        return true;
    }

    // Picks the empty cell closest to the path towards the chute as the place a lost prize falls into.
    private void planSlip() {
        // Defaults to the source cell, falling back 2 ticks into RETURNING when no empty cell lies
        // near the path.
        slipSlot = sourceSlot;
        slipReturnTick = 2;
        float dx = layout.chuteAimX() - targetX;
        float dz = layout.chuteAimZ() - targetZ;
        float lengthSquared = dx * dx + dz * dz;
        float best = Float.MAX_VALUE;
        for (int slot = 0; slot < layout.rewardCount(); slot++) {
            if (slot == sourceSlot
                    || !inventory.getItem(layout.rewardSlot(slot)).isEmpty()) continue;
            // progress is the projection of the cell onto the line from target to chute, as a
            // fraction of that line: 0 at the target, 1 at the chute.
            float progress = ((layout.slotX(slot) - targetX) * dx
                    + (layout.slotZ(slot) - targetZ) * dz) / lengthSquared;
            // Cells right next to the target or the chute are ignored.
            if (progress <= 0.10F || progress >= 0.95F) continue;
            float offsetX = targetX + dx * progress - layout.slotX(slot);
            float offsetZ = targetZ + dz * progress - layout.slotZ(slot);
            float distance = offsetX * offsetX + offsetZ * offsetZ;
            // Of cells within squared distance 0.07 of the path, the closest wins. For a cell at
            // progress 0.5 the slip tick is round(0.5 * 36) = 18, clamped to 2..33.
            if (distance <= 0.07F && distance < best) {
                best = distance;
                slipSlot = slot;
                slipReturnTick = Math.clamp(Math.round(
                        progress * phaseDuration(Phase.RETURNING)), 2, 33);
            }
        }
    }

    private boolean hasRewards() {
        for (int slot = 0; slot < layout.rewardCount(); slot++) {
            if (!inventory.getItem(layout.rewardSlot(slot)).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Player inventory slots 0 to 35 are the main inventory and hotbar, and 40 is the offhand, so
     * armour slots never pay.
     */
    private static boolean currencySlot(int slot) { return slot < 36 || slot == 40; }

    private static int currencyCount(ServerPlayer player, ItemStack price) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (currencySlot(slot) && ItemStack.isSameItemSameComponents(stack, price)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Works on copies of the payment slots. The first pass tops up matching stacks to min(64, max
     * stack size), and the second fills empty slots. For a price of 10 and one slot holding 60 of
     * a 64-stack item, 4 go there and 6 into the first empty slot.
     */
    private @Nullable List<ItemStack> simulateDeposit(ItemStack price) {
        List<ItemStack> result = new ArrayList<>(PAYMENT_COUNT);
        for (int slot = PAYMENT_START; slot < INVENTORY_SIZE; slot++) {
            result.add(inventory.getItem(slot).copy());
        }
        int remaining = price.getCount();
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < result.size() && remaining > 0; slot++) {
                ItemStack stack = result.get(slot);
                if (pass == 0 && !stack.isEmpty()
                        && ItemStack.isSameItemSameComponents(stack, price)) {
                    int count = Math.min(remaining, Math.max(0,
                            Math.min(64, stack.getMaxStackSize()) - stack.getCount()));
                    stack.grow(count);
                    remaining -= count;
                } else if (pass == 1 && stack.isEmpty()) {
                    int count = Math.min(remaining, Math.min(64, price.getMaxStackSize()));
                    result.set(slot, price.copyWithCount(count));
                    remaining -= count;
                }
            }
        }
        // Null means the full price would not fit, so drop refuses the play.
        return remaining == 0 ? result : null;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  ClawMachineBlockEntity machine) {
        // A drained machine has handed off its contents and never ticks again.
        if (machine.inventoryDrained) return;
        long now = level.getGameTime();
        // The operator is released when gone, out of reach, silent for over HEARTBEAT_TIMEOUT
        // ticks or disconnected.
        if (machine.operator != null) {
            Player player = level.getPlayerByUUID(machine.operator);
            if (player == null || !machine.canReach(player)
                    || now - machine.operatorHeartbeat > HEARTBEAT_TIMEOUT
                    || (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.hasDisconnected())) {
                machine.operator = null;
            }
        }
        // During AIMING the only work is timing out the session, on leaving, losing reach, a
        // missing heartbeat or the overall SESSION_TIMEOUT.
        if (machine.phase == Phase.AIMING) {
            Player player = machine.sessionPlayer == null ? null
                    : level.getPlayerByUUID(machine.sessionPlayer);
            if (!(player instanceof ServerPlayer serverPlayer)
                    || serverPlayer.hasDisconnected() || !machine.canReach(player)
                    || now - machine.lastHeartbeat > HEARTBEAT_TIMEOUT
                    || now - machine.sessionStarted >= SESSION_TIMEOUT) {
                machine.finishSession();
            }
            return;
        }
        if (!machine.isPaid()) return;
        // Once DELIVERING has run its full length, phaseTicks stops growing and deliver is retried
        // whenever nextDeliveryAttempt is reached.
        if (machine.phase == Phase.DELIVERING
                && machine.phaseTicks >= phaseDuration(Phase.DELIVERING)) {
            if (now >= machine.nextDeliveryAttempt) machine.deliver();
            return;
        }
        // The paid sequence is DESCENDING 30 ticks, GRABBING 12, RAISING 24, RETURNING 36 and then
        // DELIVERING 20, with SLIPPING 16 ticks as a branch out of RETURNING.
        machine.phaseTicks++;
        switch (machine.phase) {
            case DESCENDING -> {
                if (machine.phaseTicks >= phaseDuration(machine.phase)) {
                    machine.setPhase(Phase.GRABBING);
                }
            }
            case GRABBING -> {
                if (machine.phaseTicks >= phaseDuration(machine.phase)) {
                    machine.setPhase(Phase.RAISING);
                }
            }
            case RAISING -> {
                if (machine.phaseTicks >= phaseDuration(machine.phase)) {
                    machine.setPhase(Phase.RETURNING);
                }
            }
            case RETURNING -> {
                // A planned loss slips at slipReturnTick; the claw position is read before
                // setPhase resets phaseTicks, so it is the point reached along the return path.
                if (!machine.plannedWin && !machine.held.isEmpty()
                        && machine.phaseTicks >= machine.slipReturnTick) {
                    machine.slipStartX = machine.getClawX();
                    machine.slipStartZ = machine.getClawZ();
                    machine.setPhase(Phase.SLIPPING);
                } else if (machine.phaseTicks >= phaseDuration(machine.phase)) {
                    // A claw that returns empty, as after a slip, ends the session without
                    // delivering.
                    if (machine.held.isEmpty()) machine.finishSession();
                    else machine.setPhase(Phase.DELIVERING);
                }
            }
            case SLIPPING -> {
                if (machine.phaseTicks >= phaseDuration(machine.phase)) {
                    // restoreSlippedPrize either puts the claw back into RETURNING or leaves the
                    // phase at its full length so this branch retries next tick.
                    machine.restoreSlippedPrize();
                }
            }
            case DELIVERING -> {
                if (machine.phaseTicks >= phaseDuration(machine.phase)
                        && now >= machine.nextDeliveryAttempt) machine.deliver();
                machine.phaseTicks = Math.min(machine.phaseTicks,
                        phaseDuration(Phase.DELIVERING));
            }
            default -> {}
        }
        machine.setChanged();
        // Between phase changes, animation packets go to clients every second tick.
        if (machine.phaseTicks % 2 == 0) machine.sendAnimationUpdate();
    }

    private void restoreSlippedPrize() {
        // The destination falls back from the planned slip cell to the source cell and then to the
        // first empty cell, since owners may have refilled cells in the meantime.
        int destination = slipSlot;
        if (destination < 0
                || !inventory.getItem(layout.rewardSlot(destination)).isEmpty()) {
            destination = sourceSlot;
        }
        if (destination < 0
                || !inventory.getItem(layout.rewardSlot(destination)).isEmpty()) {
            destination = -1;
            for (int slot = 0; slot < layout.rewardCount(); slot++) {
                if (inventory.getItem(layout.rewardSlot(slot)).isEmpty()) {
                    destination = slot;
                    break;
                }
            }
            if (destination < 0) {
                // With every cell full, the prize stays held and SLIPPING stays pinned at its end,
                // so the next tick tries again.
                phaseTicks = phaseDuration(Phase.SLIPPING);
                return;
            }
        }
        suppressUpdates = true;
        try {
            inventory.setItem(layout.rewardSlot(destination), held);
            held = ItemStack.EMPTY;
        } finally {
            suppressUpdates = false;
        }
        // RETURNING resumes at slipReturnTick, so the lerp in getClawX continues from where the
        // slip began; held is now empty, so it cannot slip again and ends the session at 36 ticks.
        phase = Phase.RETURNING;
        phaseTicks = slipReturnTick;
        setChanged();
        sendPublicUpdate();
        level.playSound(null, worldPosition, SoundEvents.DISPENSER_FAIL,
                SoundSource.BLOCKS, 0.4F, 0.8F);
        if (sessionPlayer != null
                && level.getPlayerByUUID(sessionPlayer) instanceof ServerPlayer player) {
            tell(player, "slipped");
        }
    }

    private void deliver() {
        // The deliveryAttempt check keeps a nested call from spawning the prize twice.
        if (!(level instanceof ServerLevel serverLevel)
                || deliveryAttempt || held.isEmpty()) return;
        deliveryAttempt = true;
        try {
        if (ClawMachineRecovery.spawn(serverLevel, held, chutePosition(), sessionPlayer)) {
            held = ItemStack.EMPTY;
            // Only a successful delivery resets the pity count.
            playsSinceWin = 0;
            level.playSound(null, worldPosition, SoundEvents.DISPENSER_DISPENSE,
                    SoundSource.BLOCKS, 0.65F, 1.15F);
            if (sessionPlayer != null
                    && level.getPlayerByUUID(sessionPlayer) instanceof ServerPlayer player) {
                tell(player, "won");
            }
            finishSession();
        } else {
            // When ClawMachineRecovery.spawn returns false, the prize stays held and the next try
            // waits 100 ticks.
            nextDeliveryAttempt = level.getGameTime() + 5 * 20L;
            setChanged();
        }
        } finally {
            deliveryAttempt = false;
            // A break requested during the spawn is carried out here, after the held stack has
            // been settled.
            if (breakPending) {
                breakPending = false;
                dropInventory();
            }
        }
    }

    private Vec3 chutePosition() {
        return ClawMachineBlock.localToWorld(worldPosition,
                getBlockState().getValue(ClawMachineBlock.FACING),
                layout.chuteX(), layout.chuteY(), layout.chuteZ());
    }

    /**
     * Every phase change resets the tick counter and sends a full public update.
     */
    private void setPhase(Phase value) {
        phase = value;
        phaseTicks = 0;
        setChanged();
        sendPublicUpdate();
    }

    /**
     * Clears all session and slot bookkeeping but leaves held alone; every caller has already
     * moved or cleared it.
     */
    private void finishSession() {
        phase = Phase.IDLE;
        phaseTicks = 0;
        sessionPlayer = null;
        sessionId = null;
        lastSequence = -1;
        slipSlot = sourceSlot = -1;
        plannedWin = false;
        setChanged();
        sendPublicUpdate();
    }

    /**
     * IDLE and AIMING have no timed length and return 0.
     */
    public static int phaseDuration(Phase value) {
        return switch (value) {
            case DESCENDING -> 30;
            case GRABBING -> 12;
            case RAISING -> 24;
            case RETURNING -> 36;
            case SLIPPING -> 16;
            case DELIVERING -> 20;
            default -> 0;
        };
    }

    private float progress() {
        // Math.max(1, ...) avoids dividing by zero for the untimed phases; the result runs 0..1
        // across the phase.
        return Math.clamp((float) phaseTicks / Math.max(1, phaseDuration(phase)),
                0.0F, 1.0F);
    }

    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    public static float slotX(int slot) { return (2 - slot % 3) * 0.5F; }
    public static float slotZ(int slot) { return (2 - slot / 3) * 0.5F; }

    private boolean client() { return level != null && level.isClientSide; }

    /**
     * On the server the position is derived from phase and progress; on the client it is the last
     * synced value.
     */
    public float getClawX() {
        if (client()) return publicX;
        return switch (phase) {
            case AIMING -> aimX;
            case DESCENDING, GRABBING, RAISING -> targetX;
            case RETURNING -> lerp(targetX, layout.chuteAimX(), progress());
            case SLIPPING -> slipStartX;
            default -> layout.chuteAimX();
        };
    }

    public float getClawZ() {
        if (client()) return publicZ;
        return switch (phase) {
            case AIMING -> aimZ;
            case DESCENDING, GRABBING, RAISING -> targetZ;
            case RETURNING -> lerp(targetZ, layout.chuteAimZ(), progress());
            case SLIPPING -> slipStartZ;
            default -> layout.chuteAimZ();
        };
    }

    /**
     * A depth fraction: 0 at the top, rising to 1 during DESCENDING, held at 1 while grabbing and
     * back to 0 while raising.
     */
    public float getClawY() {
        if (client()) return publicY;
        return switch (phase) {
            case DESCENDING -> progress();
            case GRABBING -> 1.0F;
            case RAISING -> 1.0F - progress();
            default -> 0.0F;
        };
    }

    /**
     * Closes from 0 to 1 while grabbing, stays closed while carrying, and opens again during
     * slipping and delivering.
     */
    public float getGrip() {
        if (client()) return publicGrip;
        return switch (phase) {
            case GRABBING -> progress();
            case RAISING -> 1.0F;
            case RETURNING -> held.isEmpty() ? 0.0F : 1.0F;
            case SLIPPING, DELIVERING -> 1.0F - progress();
            default -> 0.0F;
        };
    }

    /**
     * While slipping, the prize moves on its own from where the slip began toward the slip cell;
     * otherwise it follows the claw.
     */
    public float getHeldX() {
        return client() ? publicHeldX
                : phase == Phase.SLIPPING
                ? lerp(slipStartX, layout.slotX(slipSlot), progress()) : getClawX();
    }

    public float getHeldZ() {
        return client() ? publicHeldZ
                : phase == Phase.SLIPPING
                ? lerp(slipStartZ, layout.slotZ(slipSlot), progress()) : getClawZ();
    }

    /**
     * While slipping it falls by progress; while delivering it drops only the layout's
     * deliveryProgress share of that.
     */
    public float getHeldY() {
        if (client()) return publicHeldY;
        return phase == Phase.SLIPPING ? progress()
                : phase == Phase.DELIVERING
                ? progress() * layout.deliveryProgress() : getClawY();
    }

    /**
     * Return copies for callers that may change them, while the *Reference methods hand out live
     * stacks.
     */
    public ItemStack getPrice() { return priceDisplayReference().copy(); }

    public ItemStack getRewardDisplay(int slot) {
        return rewardDisplayReference(slot).copy();
    }

    public ItemStack getHeldDisplay() { return heldDisplayReference().copy(); }

    public ItemStack priceDisplayReference() {
        return client() ? publicPrice : inventory.getItem(PRICE_SLOT);
    }

    public ItemStack rewardDisplayReference(int slot) {
        if (slot < 0 || slot >= layout.rewardCount()) return ItemStack.EMPTY;
        if (client()) return publicRewards[slot];
        // Keeps the prize drawn in its cell during the descent, although drop already removed it.
        if (phase == Phase.DESCENDING && slot == sourceSlot) return held;
        return inventory.getItem(layout.rewardSlot(slot));
    }

    public ItemStack heldDisplayReference() {
        // The claw shows the prize from GRABBING on, so between this and the DESCENDING case in
        // rewardDisplayReference it is drawn in exactly one place.
        return client() ? publicHeld : phase.ordinal() >= Phase.GRABBING.ordinal()
                ? held : ItemStack.EMPTY;
    }

    public void dropInventory() {
        if (!(level instanceof ServerLevel serverLevel) || inventoryDrained) return;
        // Breaking during deliver is deferred to deliver's finally block.
        if (deliveryAttempt) {
            breakPending = true;
            return;
        }
        inventoryDrained = true;
        operator = null;
        // Every slot plus the held prize are drained under suppressed updates, then sent to
        // recovery with no target player and retried at once.
        List<ItemStack> drops = new ArrayList<>(layout.inventorySize() + 1);
        suppressUpdates = true;
        try {
            for (int slot = 0; slot < layout.inventorySize(); slot++) {
                drops.add(inventory.removeItemNoUpdate(slot));
            }
            drops.add(held);
            held = ItemStack.EMPTY;
        } finally {
            suppressUpdates = false;
        }
        finishSession();
        ClawMachineRecovery.enqueue(serverLevel, drops, chutePosition(), null);
        ClawMachineRecovery.retry(serverLevel);
    }

    /**
     * Changes not made under suppressUpdates, such as owner edits, end an aiming session, so the
     * player must start again against the new contents.
     */
    private void inventoryChanged() {
        setChanged();
        if (!suppressUpdates) {
            if (phase == Phase.AIMING) finishSession();
            sendPublicUpdate();
        }
    }

    private void sendPublicUpdate() {
        // Marks the next packet to carry item data as well as the animation.
        fullPublicUpdate = true;
        sendAnimationUpdate();
    }

    private void sendAnimationUpdate() {
        if (level != null && !level.isClientSide && !isRemoved()) {
            // Flags the block for a client update; getUpdatePacket builds the packet's contents.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private static void tell(Player player, String key) {
        // Shown in the action bar, under a key built from the given suffix.
        player.displayClientMessage(Component.translatable(
                "message.japanesearcades.claw_machine." + key), true);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putByteArray("PasswordSalt", passwordSalt);
        tag.putByteArray("PasswordHash", passwordHash);
        tag.putInt("BaseWinChance", baseWinChance);
        tag.putInt("GuaranteePlay", guaranteePlay);
        tag.putInt("PlaysSinceWin", playsSinceWin);
        tag.putInt("RewardLayoutVersion", REWARD_LAYOUT_VERSION);
        NonNullList<ItemStack> items = NonNullList.withSize(layout.inventorySize(), ItemStack.EMPTY);
        for (int slot = 0; slot < layout.inventorySize(); slot++) {
            items.set(slot, inventory.getItem(slot));
        }
        ContainerHelper.saveAllItems(tag, items, registries);
        // Payment-phase state is saved only once paid; operator and aiming sessions are not saved
        // and do not survive a reload.
        if (isPaid()) {
            tag.putInt("PaidPhase", phase.ordinal());
            tag.putInt("PhaseTicks", phaseTicks);
            if (!held.isEmpty()) {
                tag.put("HeldPrize", held.save(registries));
            }
            if (sessionPlayer != null) tag.putUUID("Buyer", sessionPlayer);
            tag.putBoolean("PlannedWin", plannedWin);
            tag.putInt("SourceSlot", sourceSlot);
            tag.putInt("SlipSlot", slipSlot);
            tag.putInt("SlipReturnTick", slipReturnTick);
            tag.putFloat("TargetX", targetX);
            tag.putFloat("TargetZ", targetZ);
            tag.putFloat("SlipStartX", slipStartX);
            tag.putFloat("SlipStartZ", slipStartZ);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        passwordSalt = tag.getByteArray("PasswordSalt");
        passwordHash = tag.getByteArray("PasswordHash");
        // The counter is not read from the tag; loading bumps it so any earlier revision no longer
        // matches.
        passwordRevision++;
        // Stored settings are clamped to the ranges setWinSettings accepts, with defaults 25 and 5
        // when absent.
        baseWinChance = tag.contains("BaseWinChance")
                ? Math.clamp(tag.getInt("BaseWinChance"), 0, 100) : 25;
        guaranteePlay = tag.contains("GuaranteePlay")
                ? Math.clamp(tag.getInt("GuaranteePlay"), 0, 1000) : 5;
        playsSinceWin = Math.clamp(tag.getInt("PlaysSinceWin"), 0, 1_000_000);
        NonNullList<ItemStack> items = NonNullList.withSize(layout.inventorySize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        suppressUpdates = true;
        try {
            for (int slot = 0; slot < layout.inventorySize(); slot++) {
                inventory.setItem(slot, items.get(slot));
            }
        } finally {
            suppressUpdates = false;
        }
        // Transient state is reset before the paid state, if any, is restored below.
        operator = null;
        sessionId = null;
        sessionPlayer = null;
        phase = Phase.IDLE;
        phaseTicks = 0;
        held = ItemStack.EMPTY;
        nextDeliveryAttempt = 0L;
        breakPending = false;
        deliveryAttempt = false;
        inventoryDrained = false;
        fullPublicUpdate = true;
        if (tag.contains("PaidPhase")) {
            // The saved ordinal is clamped into the paid range DESCENDING..DELIVERING.
            phase = Phase.values()[Math.clamp(tag.getInt("PaidPhase"),
                    Phase.DESCENDING.ordinal(), Phase.DELIVERING.ordinal())];
            phaseTicks = Math.clamp(tag.getInt("PhaseTicks"), 0,
                    phaseDuration(phase));
            held = tag.contains("HeldPrize") ? ItemStack.parse(registries,
                    tag.getCompound("HeldPrize")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            sessionPlayer = tag.hasUUID("Buyer") ? tag.getUUID("Buyer") : null;
            plannedWin = tag.getBoolean("PlannedWin");
            // Tags whose RewardLayoutVersion is below the current one have slots and slip X passed
            // through the layout's migrate methods; otherwise slots are clamped to the layout's
            // cells.
            boolean legacy = tag.getInt("RewardLayoutVersion") < REWARD_LAYOUT_VERSION;
            sourceSlot = legacy
                    ? layout.migrateLegacyDisplaySlot(tag.getInt("SourceSlot"))
                    : Math.clamp(tag.getInt("SourceSlot"), 0, layout.rewardCount() - 1);
            slipSlot = legacy
                    ? layout.migrateLegacyDisplaySlot(tag.getInt("SlipSlot"))
                    : Math.clamp(tag.getInt("SlipSlot"), 0, layout.rewardCount() - 1);
            slipReturnTick = Math.clamp(tag.getInt("SlipReturnTick"), 2, 33);
            // The target is recomputed from the restored source cell instead of using the saved
            // TargetX and TargetZ.
            targetX = layout.slotX(sourceSlot);
            targetZ = layout.slotZ(sourceSlot);
            slipStartX = legacy ? layout.migrateLegacyX(tag.getFloat("SlipStartX"))
                    : tag.getFloat("SlipStartX");
            slipStartZ = tag.getFloat("SlipStartZ");
            // Without a held prize only RETURNING can finish on its own, ending the session, so
            // any other paid phase drops back to IDLE.
            if (held.isEmpty() && phase != Phase.RETURNING) {
                phase = Phase.IDLE;
                phaseTicks = 0;
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Item data is sent as copies, and empty stacks are left out; the client reads a missing
        // key as empty.
        CompoundTag tag = new CompoundTag();
        ItemStack price = getPrice();
        ItemStack shownHeld = getHeldDisplay();
        if (!price.isEmpty()) tag.put("Price", price.save(registries));
        if (!shownHeld.isEmpty()) tag.put("Held", shownHeld.save(registries));
        for (int slot = 0; slot < layout.rewardCount(); slot++) {
            ItemStack reward = getRewardDisplay(slot);
            if (!reward.isEmpty()) tag.put("Preview" + slot, reward.save(registries));
        }
        writeAnimation(tag);
        return tag;
    }

    private void writeAnimation(CompoundTag tag) {
        tag.putInt("Phase", phase.ordinal());
        tag.putInt("PhaseTicks", phaseTicks);
        tag.putFloat("X", getClawX());
        tag.putFloat("Z", getClawZ());
        tag.putFloat("Y", getClawY());
        tag.putFloat("Grip", getGrip());
        tag.putFloat("HeldX", getHeldX());
        tag.putFloat("HeldZ", getHeldZ());
        tag.putFloat("HeldY", getHeldY());
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The tag is built when the packet is created, and the flag chooses a full tag or an
        // animation-only one marked AnimationOnly.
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
        // Items are replaced only from full tags; animation-only tags keep the previous item data.
        if (!tag.getBoolean("AnimationOnly")) {
            publicPrice = tag.contains("Price") ? ItemStack.parse(registries,
                    tag.getCompound("Price")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
            publicHeld = tag.contains("Held") ? ItemStack.parse(registries,
                    tag.getCompound("Held")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
            for (int slot = 0; slot < layout.rewardCount(); slot++) {
                publicRewards[slot] = tag.contains("Preview" + slot)
                        ? ItemStack.parse(registries, tag.getCompound("Preview" + slot))
                        .orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
            }
        }
        // Phase is clamped to a valid ordinal and ticks to zero or more, so a bad tag cannot break
        // the enum lookup.
        phase = Phase.values()[Math.clamp(tag.getInt("Phase"),
                0, Phase.values().length - 1)];
        phaseTicks = Math.max(0, tag.getInt("PhaseTicks"));
        publicX = tag.getFloat("X");
        publicZ = tag.getFloat("Z");
        publicY = tag.getFloat("Y");
        publicGrip = tag.getFloat("Grip");
        publicHeldX = tag.getFloat("HeldX");
        publicHeldZ = tag.getFloat("HeldZ");
        publicHeldY = tag.getFloat("HeldY");
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /**
     * afterTick is the game tick before which authenticate refuses this player; failures is capped
     * at 6.
     */
    private record Attempt(long afterTick, int failures) {}
}
