/*
 * Game tests for the claw machine's multi-block layouts. They cover placement, refusal when
 * blocked, removal from any part, owner protection, mirrored footprints, migration of legacy
 * saves, operator menu shift-clicks and the client menu payload, and a full paid game on each
 * layout's grid. Shared helpers place a machine through `BlockItem.place` using a hit on the floor
 * below the anchor. They then check that every part resolves to one controller entity at part 0,
 * and they sum dropped items around `BASE`. Most tests reuse the same cells in a loop, so each
 * pass must remove the machine and call `clearDrops` before the next one. The last test runs its
 * checks in delayed tasks and succeeds only once every layout has finished.
 */
package local.japanesearcades;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * `PrefixGameTestTemplate(false)` makes the `nostalgia_test` template be looked up as written, not
 * prefixed with the class name.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ClawMachineLayoutGameTests {
    /**
     * Structure-relative anchor used by most tests. It is also the centre of every drop search:
     * radius 8 for `clearDrops`, and 6 or 7 for counting, so a clear always covers what was
     * counted.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Any layout other than `COMPACT` maps to the standard claw machine block.
     */
    private static ClawMachineBlock block(ClawMachineLayout layout) {
        return layout == ClawMachineLayout.COMPACT ? JapaneseArcades.COMPACT_CLAW_MACHINE.get()
                : JapaneseArcades.CLAW_MACHINE.get();
    }

    private static Item item(ClawMachineLayout layout) {
        return block(layout).asItem();
    }

    /**
     * The custom name makes `ItemStack.matches` tell these stacks apart from plain ones that carry
     * no name.
     */
    private static ItemStack named(final Item item, final int count, final String name) {
        ItemStack stack = new ItemStack(item, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * Puts stone under each of the first `floorPartCount` part positions, in structure-relative
     * coordinates, for the given anchor and facing.
     */
    private static void floor(final GameTestHelper helper, final ClawMachineLayout layout,
                              final BlockPos anchor, final Direction facing) {
        for (int part = 0; part < layout.floorPartCount(); part++) {
            helper.setBlock(layout.partPosition(anchor, facing, part).below(), Blocks.STONE);
        }
    }

    private static boolean place(final GameTestHelper helper, final Player player,
                                 final ClawMachineLayout layout, final BlockPos anchor,
                                 final Direction facing) {
        // The yaw makes the placement context's horizontal direction equal to
        // `facing.getOpposite()`. `complete` and `gone` then compute the part positions from
        // `facing` itself.
        player.setYRot(facing.getOpposite().toYRot());
        // The hand is refilled with two items on every call. A count of 1 afterwards therefore
        // means one item was consumed, and 2 means none was.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(layout), 2));
        final BlockPos ground = helper.absolutePos(anchor.below());
        // The hit lies on the top face of the block under the anchor, so the placement position is
        // that block's upward neighbour, which is the absolute anchor.
        final BlockHitResult hit = new BlockHitResult(ground.getCenter().add(0, 0.5, 0),
                Direction.UP, ground, false);
        // `consumesAction` is true only for a successful placement. A refused placement yields
        // false, which the rejection tests assert.
        return ((BlockItem) player.getMainHandItem().getItem()).place(new BlockPlaceContext(
                player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)).consumesAction();
    }

    /**
     * Passes only if the entity at the anchor has this layout and each part's cell holds the right
     * block with its part property equal to its index. `machineAt` must resolve each cell to that
     * same entity, and no cell except part 0 may hold its own block entity.
     */
    private static void complete(final GameTestHelper helper, final ClawMachineLayout layout,
                                 final BlockPos anchor, final Direction facing) {
        final ClawMachineBlockEntity machine =
                (ClawMachineBlockEntity) helper.getBlockEntity(anchor);
        helper.assertTrue(machine.layout() == layout, "Controller has the wrong layout");
        for (int part = 0; part < layout.partCount(); part++) {
            final BlockPos relative = layout.partPosition(anchor, facing, part);
            final BlockPos absolute = helper.absolutePos(relative);
            helper.assertBlockPresent(block(layout), relative);
            helper.assertBlockProperty(relative, block(layout).partProperty(), part);
            helper.assertTrue(ClawMachineBlock.machineAt(helper.getLevel(), absolute) == machine &&
                    (part == 0 || helper.getLevel().getBlockEntity(absolute) == null),
                    "A section lost or duplicated its controller");
        }
    }

    /**
     * Every part cell must be air. A single leftover section fails the test.
     */
    private static void gone(final GameTestHelper helper, final ClawMachineLayout layout,
                             final BlockPos anchor, final Direction facing) {
        for (int part = 0; part < layout.partCount(); part++) {
            helper.assertBlockPresent(Blocks.AIR, layout.partPosition(anchor, facing, part));
        }
    }

    /**
     * Discards item entities within 8 of `BASE` so that the next pass's drop counts start at zero.
     */
    private static void clearDrops(final GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, BASE, 8).forEach(drop -> drop.discard());
    }

    /**
     * Sums stack counts over every item entity within 7 of `BASE` whose item matches, ignoring
     * components. Thirty-seven diamonds split across several entities still total 37.
     */
    private static int dropped(final GameTestHelper helper, final Item item) {
        return helper.getEntities(EntityType.ITEM, BASE, 7).stream()
                .filter(drop -> drop.getItem().is(item))
                .mapToInt(drop -> drop.getItem().getCount()).sum();
    }

    /**
     * Always faces `NORTH`. It aims the owner at the anchor before placing so that later
     * interaction and pick tests hit the machine. Placement opens a menu for the owner, so the
     * menu is closed and the leftover item cleared before the entity is returned.
     */
    private static ClawMachineBlockEntity fixture(final GameTestHelper helper, final ServerPlayer owner,
                                                  final ClawMachineLayout layout, final BlockPos anchor) {
        floor(helper, layout, anchor, Direction.NORTH);
        GachaponTransactionGameTests.aimAt(owner, helper.absolutePos(anchor));
        helper.assertTrue(place(helper, owner, layout, anchor, Direction.NORTH),
                "Could not place claw fixture");
        owner.closeContainer();
        owner.getInventory().clearContent();
        return (ClawMachineBlockEntity) helper.getBlockEntity(anchor);
    }

    /**
     * Builds a new block entity from the tag at the original position and state, then installs it
     * in the level. Callers must switch to the returned instance, because the old reference is no
     * longer the level's entity.
     */
    private static ClawMachineBlockEntity load(final GameTestHelper helper,
                                               final ClawMachineBlockEntity original,
                                               final CompoundTag tag) {
        // `loadStatic` needs the id that `saveWithFullMetadata` writes, which is why the callers
        // save with full metadata.
        final BlockEntity loaded = BlockEntity.loadStatic(original.getBlockPos(), original.getBlockState(),
                tag, helper.getLevel().registryAccess());
        helper.assertTrue(loaded instanceof ClawMachineBlockEntity, "Claw save did not reload");
        helper.getLevel().setBlockEntity(loaded);
        return (ClawMachineBlockEntity) loaded;
    }

    /**
     * Runs once for each of the four horizontal facings and each part index, placing a fresh
     * machine every time. Breaking any single part must remove every section, drop exactly one
     * machine item, and drop the stored stacks at their full counts.
     */
    @GameTest(template = "nostalgia_test")
    public static void compactEveryFacingAndPartReturnsOneMachineAndWholeStoredStacks(
            final GameTestHelper helper) {
        final ClawMachineLayout layout = ClawMachineLayout.COMPACT;
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < layout.partCount(); broken++) {
                floor(helper, layout, BASE, facing);
                helper.assertTrue(place(helper, player, layout, BASE, facing),
                        "Compact placement failed");
                helper.assertTrue(player.getMainHandItem().getCount() == 1,
                        "Compact placement consumed the wrong count");
                complete(helper, layout, BASE, facing);
                final ClawMachineBlockEntity machine =
                        (ClawMachineBlockEntity) helper.getBlockEntity(BASE);
                // The last display index goes through `rewardSlot`. Physical slot 18 is written
                // directly below it.
                machine.operatorInventory().setItem(layout.rewardSlot(layout.rewardCount() - 1),
                        named(Items.DIAMOND, 37, "Compact stock"));
                machine.operatorInventory().setItem(18, named(Items.EMERALD, 23, "Cash"));
                // Drops are enabled so that both the machine item and the inventory contents
                // appear as item entities.
                helper.getLevel().destroyBlock(
                        helper.absolutePos(layout.partPosition(BASE, facing, broken)), true);
                gone(helper, layout, BASE, facing);
                // Exactly one machine item within 6 of `BASE` proves the footprint drops once, not
                // once per part.
                helper.assertItemEntityCountIs(item(layout), BASE, 6, 1);
                helper.assertTrue(dropped(helper, Items.DIAMOND) == 37 &&
                                dropped(helper, Items.EMERALD) == 23,
                        "Removal lost or duplicated prize/cash stacks");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /**
     * For each facing, each part cell is blocked first by stone and then by an armor stand, and
     * each floor support is replaced by a slab. Every case must refuse placement and keep both
     * held items. Each floor pass then places a real machine and removes its support.
     */
    @GameTest(template = "nostalgia_test")
    public static void compactRejectsEveryBlockedCellEntityAndMissingFloorWithoutTakingItem(
            final GameTestHelper helper) {
        final ClawMachineLayout layout = ClawMachineLayout.COMPACT;
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            floor(helper, layout, BASE, facing);
            for (int part = 0; part < layout.partCount(); part++) {
                final BlockPos target = layout.partPosition(BASE, facing, part);
                helper.setBlock(target, Blocks.STONE);
                helper.assertFalse(place(helper, player, layout, BASE, facing),
                        "Compact ignored an occupied cell");
                // `place` refills the hand to 2 on every call, so 2 here shows that the refused
                // attempt consumed nothing.
                helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Blocked compact placement took an item");
                helper.setBlock(target, Blocks.AIR);
                // Confirms that the refused attempt left no partial section behind before the
                // entity case is tried.
                gone(helper, layout, BASE, facing);
                final ArmorStand occupant = helper.spawn(EntityType.ARMOR_STAND, Vec3.atCenterOf(target));
                // `blocksBuilding` makes the armor stand count as an obstruction to placement. No
                // gravity keeps it inside the target cell instead of letting it fall out.
                occupant.blocksBuilding = true;
                occupant.setNoGravity(true);
                helper.assertFalse(place(helper, player, layout, BASE, facing),
                        "Compact ignored an entity in another cell");
                helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Entity obstruction took an item");
                occupant.discard();
            }
            for (int part = 0; part < layout.floorPartCount(); part++) {
                final BlockPos ground = layout.partPosition(BASE, facing, part).below();
                // A slab has no full top face, so this cell's support is missing even though a
                // block is present.
                helper.setBlock(ground, Blocks.STONE_SLAB);
                helper.assertFalse(place(helper, player, layout, BASE, facing),
                        "Compact ignored missing full floor support");
                helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Missing floor took an item");
                helper.setBlock(ground, Blocks.STONE);
                helper.assertTrue(place(helper, player, layout, BASE, facing), "Clear compact failed to place");
                // The support stone is destroyed without drops. The machine must then remove
                // itself and still produce exactly one machine item.
                helper.getLevel().destroyBlock(helper.absolutePos(ground), false);
                gone(helper, layout, BASE, facing);
                helper.assertItemEntityCountIs(item(layout), BASE, 6, 1);
                // The stone is restored so that the next floor index starts with full support
                // under every other part.
                helper.setBlock(ground, Blocks.STONE);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /**
     * For every facing and every part to break, a visitor's break is checked at all cells: it must
     * be cancelled through the event bus, refused through the native game-mode path, and the cell
     * must expose no item handler. The owner then removes one part in creative, which must drop
     * the loaded prize but no machine item.
     */
    @GameTest(template = "nostalgia_test")
    public static void compactOwnerProtectionAndNativeCreativeBreakCoverAllEightParts(
            final GameTestHelper helper) {
        final ClawMachineLayout layout = ClawMachineLayout.COMPACT;
        final ServerPlayer owner = GachaponTransactionGameTests.createPlayer(
                helper, "CompactOwner", GameType.SURVIVAL);
        final ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(
                helper, "CompactVisitor", GameType.SURVIVAL);
        // The visitor is placed five blocks above `BASE`, off the footprint.
        final Vec3 away = helper.absolutePos(BASE.above(5)).getCenter();
        visitor.setPos(away);
        for (final Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < layout.partCount(); broken++) {
                floor(helper, layout, BASE, facing);
                owner.setGameMode(GameType.SURVIVAL);
                // The owner stands two blocks out along `facing` from the anchor, with feet
                // lowered half a block from the centre to the block's floor level.
                owner.setPos(helper.absolutePos(BASE).getCenter()
                        .add(facing.getStepX() * 2.0, -0.5, facing.getStepZ() * 2.0));
                helper.assertTrue(place(helper, owner, layout, BASE, facing),
                        "Owner could not place compact machine");
                ClawMachineBlockEntity machine = (ClawMachineBlockEntity) helper.getBlockEntity(BASE);
                // Right after survival placement, `isOwnerOrCreative` can only be true through
                // recorded ownership. The open access menu shows that placement started the PIN
                // prompt.
                helper.assertTrue(machine.isOwnerOrCreative(owner) &&
                                owner.containerMenu instanceof ClawMachineAccessMenu,
                        "Compact lost owner or initial PIN prompt");
                owner.closeContainer();
                machine.operatorInventory().setItem(layout.rewardSlot(layout.rewardCount() - 1),
                        named(Items.DIAMOND, 31, "Protected prize"));
                for (int part = 0; part < layout.partCount(); part++) {
                    final BlockPos cell = helper.absolutePos(layout.partPosition(BASE, facing, part));
                    final BlockEvent.BreakEvent denied = new BlockEvent.BreakEvent(
                            helper.getLevel(), cell, helper.getLevel().getBlockState(cell), visitor);
                    NeoForge.EVENT_BUS.post(denied);
                    helper.assertTrue(denied.isCanceled(), "Visitor can mine a compact section");
                    // `ServerPlayerGameMode.destroyBlock` takes the full player break path, so
                    // ownership must also hold outside the posted event.
                    helper.assertFalse(visitor.gameMode.destroyBlock(cell), "Native visitor break bypassed ownership");
                    // A null item handler from below at every cell means that hoppers and other
                    // automation cannot reach operator stock through any section.
                    helper.assertTrue(helper.getLevel().getCapability(
                                    Capabilities.ItemHandler.BLOCK, cell, Direction.DOWN) == null,
                            "Compact exposed operator stock to automation");
                }
                owner.setGameMode(GameType.CREATIVE);
                // An empty hand keeps the held item out of the creative break; in creative, a
                // player holding a sword cannot break blocks.
                owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.assertTrue(owner.gameMode.destroyBlock(
                                helper.absolutePos(layout.partPosition(BASE, facing, broken))),
                        "Native creative removal failed");
                gone(helper, layout, BASE, facing);
                // A creative break gives no machine item, yet all 31 diamonds must still drop.
                helper.assertItemEntityCountIs(item(layout), BASE, 6, 0);
                helper.assertTrue(dropped(helper, Items.DIAMOND) == 31,
                        "Creative compact removal lost or duplicated loaded prize");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    /**
     * For each layout, horizontal facing and both mirrors, every part's state is written directly
     * at a reflected position without placement logic. The test then checks that the mirrored
     * footprint is a complete machine for the reflected facing, and that breaking its last part
     * drops one item plus the shared stock.
     */
    @GameTest(template = "nostalgia_test")
    public static void mirroredClawFootprintsRetainOneControllerAndConnectedRemoval(
            final GameTestHelper helper) {
        for (final ClawMachineLayout layout : ClawMachineLayout.values()) {
            for (final Direction facing : Direction.Plane.HORIZONTAL) {
                for (final Mirror mirror : List.of(
                        Mirror.LEFT_RIGHT, Mirror.FRONT_BACK)) {
                    final BlockState base = block(layout).defaultBlockState().setValue(
                            ClawMachineBlock.FACING, facing);
                    // Starts at `BASE` and moves to whichever written cell ends up with part index
                    // 0 after mirroring.
                    BlockPos anchor = BASE;
                    final Direction reflectedFacing = base.mirror(mirror).getValue(ClawMachineBlock.FACING);
                    for (int part = 0; part < layout.partCount(); part++) {
                        // The offset of this part from the origin for the unmirrored facing.
                        final BlockPos old = layout.partPosition(BlockPos.ZERO, facing, part);
                        // `FRONT_BACK` negates x and `LEFT_RIGHT` negates z. An offset of (1, 0,
                        // 2) becomes `BASE` + (-1, 0, 2) or `BASE` + (1, 0, -2) respectively.
                        final BlockPos pos = BASE.offset(mirror == Mirror.FRONT_BACK ? -old.getX() : old.getX(),
                                old.getY(), mirror == Mirror.LEFT_RIGHT ? -old.getZ() : old.getZ());
                        // The part index is set before mirroring, so the block's `mirror` may
                        // rewrite it. The loop below reads the index back from the mirrored state.
                        final BlockState state = base.setValue(block(layout).partProperty(), part).mirror(mirror);
                        // Floor support follows the unmirrored index, placed under the reflected
                        // position.
                        if (part < layout.floorPartCount()) {
                            helper.setBlock(pos.below(), Blocks.STONE);
                        }
                        // The update goes to clients without neighbour updates. This writes the raw
                        // states without running placement logic.
                        helper.getLevel().setBlock(helper.absolutePos(pos), state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        // The anchor is wherever the mirrored state reports part 0.
                        if (ClawMachineBlock.part(state) == 0) {
                            anchor = pos;
                        }
                    }
                    // Passes only if the mirrored part indices sit exactly where `partPosition`
                    // puts them for the reflected facing from the new anchor, all sharing one
                    // controller.
                    complete(helper, layout, anchor, reflectedFacing);
                    ((ClawMachineBlockEntity) helper.getBlockEntity(anchor))
                            .operatorInventory().setItem(1, new ItemStack(Items.DIAMOND, 7));
                    // Breaks the highest-index part, far from the anchor, to test connected
                    // removal.
                    helper.getLevel().destroyBlock(
                            helper.absolutePos(layout.partPosition(anchor, reflectedFacing, layout.partCount() - 1)), true);
                    gone(helper, layout, anchor, reflectedFacing);
                    helper.assertItemEntityCountIs(item(layout), BASE, 7, 1);
                    helper.assertTrue(dropped(helper, Items.DIAMOND) == 7,
                            "Mirrored machine lost its shared inventory");
                    clearDrops(helper);
                }
            }
        }
        helper.succeed();
    }

    /**
     * Saves a large machine with a password, strips the layout version to make the tag look
     * legacy, and replaces its items with 19 distinct named stacks. After reload, ownership, the
     * password and every physical slot must be intact. Display cells must read from the old
     * three-per-row positions, and a second save and load must not remap anything again.
     */
    @GameTest(template = "nostalgia_test")
    public static void legacyLargeSavesPreserveEveryPhysicalSlotAndMapOldRowsWithoutSecondMigration(
            final GameTestHelper helper) {
        final ServerPlayer owner = GachaponTransactionGameTests.createPlayer(
                helper, "ClawMigration", GameType.SURVIVAL);
        ClawMachineBlockEntity machine = fixture(helper, owner, ClawMachineLayout.LARGE, BASE);
        helper.assertTrue(machine.setPassword(owner, "1234"), "Migration password fixture failed");
        final RegistryAccess registry = helper.getLevel().registryAccess();
        final CompoundTag legacy = machine.saveWithFullMetadata(registry);
        // Without `RewardLayoutVersion` the load takes the legacy path.
        legacy.remove("RewardLayoutVersion");
        final NonNullList<ItemStack> original = NonNullList.withSize(19, ItemStack.EMPTY);
        // Slot 0 gets iron and slots 1 to 9 diamonds; slots 10 to 18 get emeralds. Counts are
        // index + 1, so a moved stack changes its count as well as its name.
        for (int physical = 0; physical < 19; physical++) {
            original.set(physical, named(physical == 0 ? Items.IRON_INGOT
                            : physical < 10 ? Items.DIAMOND : Items.EMERALD,
                    physical + 1, "Legacy slot " + physical));
        }
        // Writes the `Items` list into the legacy tag, replacing the inventory that was saved from
        // the empty fixture.
        ContainerHelper.saveAllItems(legacy, original, registry);
        machine = load(helper, machine, legacy);
        // The test accepts an `authenticate` result of 0 for the original PIN.
        helper.assertTrue(machine.isOwnerOrCreative(owner) &&
                        machine.authenticate(owner, "1234") == 0,
                "Legacy ownership/password was lost");
        for (int physical = 0; physical < 19; physical++) {
            helper.assertTrue(ItemStack.matches(original.get(physical),
                            machine.operatorInventory().getItem(physical)),
                    "Legacy item moved or changed physical slot " + physical);
        }
        // Display d reads old slot 1 + row × 3 + column, and columns 3 and beyond must be empty.
        // With four columns, display 5 is row 1, column 1, which is old slot 5, while display 3 is
        // column 3 and empty.
        for (int display = 0; display < machine.layout().rewardCount(); display++) {
            final int row = display / machine.layout().columns();
            final int column = display % machine.layout().columns();
            helper.assertTrue(column >= 3 ? machine.getRewardDisplay(display).isEmpty()
                            : ItemStack.matches(machine.getRewardDisplay(display),
                            original.get(1 + row * 3 + column)),
                    "Legacy row ordering changed");
        }
        final CompoundTag saved = machine.saveWithFullMetadata(registry);
        // The re-save must carry version 2 and the same `PasswordHash` bytes as the legacy tag.
        helper.assertTrue(saved.getInt("RewardLayoutVersion") == 2 &&
                        Arrays.equals(saved.getByteArray("PasswordHash"),
                                legacy.getByteArray("PasswordHash")),
                "Save omitted migration version or changed credentials");
        // Loads the migrated save. Any second remapping would move stacks away from their physical
        // slots.
        machine = load(helper, machine, saved);
        for (int physical = 0; physical < 19; physical++) {
            helper.assertTrue(ItemStack.matches(original.get(physical),
                            machine.operatorInventory().getItem(physical)),
                    "Second load migrated inventory again");
        }
        helper.succeed();
    }

    /**
     * For every phase from `DESCENDING` onward in enum order, a large machine is loaded from a
     * legacy tag holding a paid game in progress. Source and slip slots must be remapped, cash
     * kept, and the claw and held-prize pose must follow the remapped X path. Reloading must not
     * migrate again, and running the animation out must end idle with the prize dropped, or
     * returned to the machine for `SLIPPING`.
     */
    @GameTest(template = "nostalgia_test")
    public static void legacyPaidPhasesKeepReservedPrizeAndOriginalCashAcrossMigration(
            final GameTestHelper helper) {
        final ServerPlayer owner = GachaponTransactionGameTests.createPlayer(
                helper, "ClawPaidLegacy", GameType.SURVIVAL);
        final RegistryAccess registry = helper.getLevel().registryAccess();
        for (final ClawMachineBlockEntity.Phase phase : ClawMachineBlockEntity.Phase.values()) {
            // Skips every phase that comes before `DESCENDING` in declaration order.
            if (phase.ordinal() < ClawMachineBlockEntity.Phase.DESCENDING.ordinal()) {
                continue;
            }
            // A fresh fixture at `BASE` for each phase; the end of the iteration destroys it.
            ClawMachineBlockEntity machine = fixture(helper, owner, ClawMachineLayout.LARGE, BASE);
            CompoundTag legacy = machine.saveWithFullMetadata(registry);
            legacy.remove("RewardLayoutVersion");
            final NonNullList<ItemStack> items = NonNullList.withSize(19, ItemStack.EMPTY);
            items.set(0, named(Items.EMERALD, 3, "Token"));
            items.set(10, named(Items.EMERALD, 9, "Collected"));
            ContainerHelper.saveAllItems(legacy, items, registry);
            final ItemStack held = named(Items.DIAMOND, 17, "Legacy reserved prize");
            // The phase is stored by ordinal, so the enum order is part of the save format this
            // test relies on.
            legacy.putInt("PaidPhase", phase.ordinal());
            // One tick into the phase, which is why the expected poses below advance by 1 /
            // `phaseDuration`.
            legacy.putInt("PhaseTicks", 1);
            legacy.put("HeldPrize", held.save(registry));
            legacy.putUUID("Buyer", owner.getUUID());
            // Only the `SLIPPING` case is saved as a planned loss.
            legacy.putBoolean("PlannedWin", phase != ClawMachineBlockEntity.Phase.SLIPPING);
            legacy.putInt("SourceSlot", 4);
            legacy.putInt("SlipSlot", 6);
            legacy.putInt("SlipReturnTick", 10);
            legacy.putFloat("TargetX", 0.5F);
            legacy.putFloat("TargetZ", 0.5F);
            legacy.putFloat("SlipStartX", 0.6F);
            legacy.putFloat("SlipStartZ", 0.1F);
            machine = load(helper, machine, legacy);
            CompoundTag saved = machine.saveWithFullMetadata(registry);
            helper.assertTrue(saved.getInt("SourceSlot") == machine.layout().migrateLegacyDisplaySlot(4) &&
                            saved.getInt("SlipSlot") == machine.layout().migrateLegacyDisplaySlot(6) &&
                            ItemStack.matches(machine.operatorInventory().getItem(10), items.get(10)),
                    "Migration moved paid source/slip/cash incorrectly");
            float oldClawX;
            // Expected claw X one tick into each phase. It holds 0.5 at the target while
            // descending, grabbing or raising, and moves from 0.5 toward 1.0 when returning: with
            // a duration of 10, that is 0.55. Slipping holds 0.6, and any later phase sits at 1.0.
            switch (phase) {
                case DESCENDING, GRABBING, RAISING -> oldClawX = 0.5F;
                case RETURNING -> oldClawX = 0.5F + 0.5F / ClawMachineBlockEntity.phaseDuration(phase);
                case SLIPPING -> oldClawX = 0.6F;
                default -> oldClawX = 1.0F;
            }
            // While slipping, the held prize moves from 0.6 toward 1.0 by 0.4 / duration per tick;
            // otherwise it sits at the claw's X.
            final float oldHeldX = phase == ClawMachineBlockEntity.Phase.SLIPPING
                ? 0.6F + 0.4F / ClawMachineBlockEntity.phaseDuration(phase) : oldClawX;
            float oldClawZ;
            switch (phase) {
                case DESCENDING, GRABBING, RAISING -> oldClawZ = 0.5F;
                // Returning moves Z from 0.5 toward -0.3125, a total drop of 0.8125 spread over
                // the phase.
                case RETURNING -> oldClawZ = 0.5F -0.8125F / ClawMachineBlockEntity.phaseDuration(phase);
                case SLIPPING -> oldClawZ = 0.1F;
                default -> oldClawZ = -0.3125F;
            }
            // The held prize's Z while slipping drops from 0.1 by 0.1 / duration per tick.
            final float oldHeldZ = phase == ClawMachineBlockEntity.Phase.SLIPPING
                ? 0.1F - 0.1F / ClawMachineBlockEntity.phaseDuration(phase) : oldClawZ;
            // X is compared after `migrateLegacyX`, while Z is compared unchanged, each within
            // 1e-5.
            helper.assertTrue(Math.abs(machine.getClawX() - machine.layout().migrateLegacyX(oldClawX)) < 1.0e-5F &&
                            Math.abs(machine.getHeldX() - machine.layout().migrateLegacyX(oldHeldX)) < 1.0e-5F &&
                            Math.abs(machine.getClawZ() - oldClawZ) < 1.0e-5F &&
                            Math.abs(machine.getHeldZ() - oldHeldZ) < 1.0e-5F,
                    "Legacy claw/held pose did not follow its remapped source-to-chute path in " + phase);
            // Loads the already migrated save. The source slot and held X must match the first
            // migration exactly.
            machine = load(helper, machine, saved);
            helper.assertTrue(machine.saveWithFullMetadata(registry).getInt("SourceSlot") == saved.getInt("SourceSlot") &&
                            Math.abs(machine.getHeldX() - machine.layout().migrateLegacyX(oldHeldX)) < 1.0e-5F,
                    "Paid source or held pose migrated twice");
            // Advances the machine 180 ticks through the transaction test helper, enough for the
            // paid animation to finish.
            ClawMachineTransactionGameTests.ticks(machine, 180);
            helper.assertTrue(machine.getPhase() == ClawMachineBlockEntity.Phase.IDLE &&
                            ItemStack.matches(machine.operatorInventory().getItem(10), items.get(10)),
                    "Migrated paid animation lost payment or did not finish");
            if (phase == ClawMachineBlockEntity.Phase.SLIPPING) {
                // The test expects the slipped prize back in physical slot 7 with no diamonds on
                // the ground.
                helper.assertTrue(ItemStack.matches(machine.operatorInventory().getItem(7), held) &&
                                dropped(helper, Items.DIAMOND) == 0,
                        "Legacy slip restored to wrong original physical slot");
            } else {
                helper.assertTrue(dropped(helper, Items.DIAMOND) == 17,
                        "Migrated winning animation duplicated/lost its held prize");
            }
            // Destroyed without drops. `clearDrops` still removes whatever the removal or the game
            // ejected before the next phase.
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
            clearDrops(helper);
        }
        helper.succeed();
    }

    /**
     * For each layout, all reward slots but the last are filled and cash is put in physical slot
     * 10. The test then checks that shift-clicking moves a whole prize stack into the last reward
     * slot and back without touching cash. A menu decoded from a hand-built client payload must
     * have the same slot count and physical slot order as the server menu.
     */
    @GameTest(template = "nostalgia_test")
    public static void bothOperatorMenusShiftWholeStacksIntoAppendedSlotsWithoutTouchingCash(
            final GameTestHelper helper) {
        final ServerPlayer owner = GachaponTransactionGameTests.createPlayer(
                helper, "ClawSlots", GameType.SURVIVAL);
        for (final ClawMachineLayout layout : ClawMachineLayout.values()) {
            final ClawMachineBlockEntity machine = fixture(helper, owner, layout, BASE);
            final ItemStack cash = named(Items.EMERALD, 31, "Collected payment");
            final ItemStack prize = named(Items.DIAMOND, 37, "Expanded stock");
            machine.operatorInventory().setItem(10, cash.copy());
            // Cobblestone at 64 fills every earlier reward slot, so the only place the diamonds
            // can go as a whole stack is the last one.
            for (int display = 0; display < layout.rewardCount() - 1; display++) {
                machine.operatorInventory().setItem(layout.rewardSlot(display),
                        new ItemStack(Items.COBBLESTONE, 64));
            }
            helper.assertTrue(ClawMachineMenu.openOperator(owner, machine, false),
                    "Owner could not open expanded operator menu");
            final ClawMachineMenu menu = (ClawMachineMenu) owner.containerMenu;
            // The operator menu holds every machine slot followed by the 36 player inventory
            // slots.
            helper.assertTrue(menu.layout() == layout &&
                            menu.slots.size() == layout.inventorySize() + 36,
                    "Server operator menu has wrong slot count");
            owner.getInventory().setItem(9, prize.copy());
            // Menu index `inventorySize` is the first player slot. The later checks pass only if
            // it maps to player inventory slot 9, where the prize was put.
            helper.assertTrue(!menu.quickMoveStack(owner, layout.inventorySize()).isEmpty(),
                    "Shift insertion into appended prize column failed");
            helper.assertTrue(owner.getInventory().getItem(9).isEmpty() &&
                            ItemStack.matches(machine.operatorInventory().getItem(layout.rewardSlot(layout.rewardCount() - 1)), prize) &&
                            ItemStack.matches(machine.operatorInventory().getItem(10), cash),
                    "Shift insertion altered price/cash or split a whole prize");
            // Shift-clicks menu index `rewardCount`; the checks require it to be the last reward
            // slot, with all 37 diamonds returned to the player.
            helper.assertTrue(!menu.quickMoveStack(owner, layout.rewardCount()).isEmpty() &&
                            machine.operatorInventory().getItem(layout.rewardSlot(layout.rewardCount() - 1)).isEmpty() &&
                            ArcadeOrderCatalog.count(owner, Items.DIAMOND) == 37,
                    "Shift retrieval lost or duplicated appended prize");
            final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), helper.getLevel().registryAccess());
            // The fields are written in the order the client constructor reads them.
            // `readableBytes() == 0` shows that nothing extra was left unread.
            try {
                buffer.writeBlockPos(machine.getBlockPos());
                buffer.writeBoolean(true);
                buffer.writeBoolean(true);
                buffer.writeUUID(new UUID(0, 0));
                buffer.writeEnum(layout);
                final ClawMachineMenu decoded = new ClawMachineMenu(55, owner.getInventory(), buffer);
                helper.assertTrue(buffer.readableBytes() == 0 && decoded.layout() == layout &&
                                decoded.slots.size() == menu.slots.size(),
                        "Client menu payload lost layout or slot synchronization");
                for (int index = 0; index < menu.slots.size(); index++) {
                    helper.assertTrue(decoded.getSlot(index).getContainerSlot() ==
                                    menu.getSlot(index).getContainerSlot(),
                            "Client physical slot order differs from server");
                }
            } finally {
                // Released in `finally` because the Netty buffer is reference counted.
                buffer.release();
            }
            owner.closeContainer();
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
            clearDrops(helper);
        }
        helper.succeed();
    }

    /**
     * Places one machine per layout at separate anchors, configures a game, stocks the last column
     * of the second display row, and plays it through scheduled ticks. Each play is paid,
     * duplicate drops are refused, secret keys stay out of the update tag, and after a mid-game
     * reload the full prize is dispensed.
     */
    @GameTest(template = "nostalgia_test")
    public static void bothExpandedGridsCanAimPayReloadAndWinFromTheirNewLastColumn(
            final GameTestHelper helper) {
        final AtomicInteger finished = new AtomicInteger();
        for (final ClawMachineLayout layout : ClawMachineLayout.values()) {
            // Each layout gets its own anchor, because both machines stay in the level while their
            // scheduled checks run.
            final BlockPos anchor = layout == ClawMachineLayout.COMPACT ? new BlockPos(1, 1, 3) : new BlockPos(4, 1, 3);
            final ServerPlayer owner = GachaponTransactionGameTests.createPlayer(
                    helper, "ClawGrid" + layout.ordinal(), GameType.SURVIVAL);
            final ClawMachineBlockEntity machine = fixture(helper, owner, layout, anchor);
            helper.assertTrue(machine.setPassword(owner, "1234") && machine.acquireOperator(owner) &&
                            machine.setWinSettings(owner, 100, 0),
                    "Could not configure expanded-grid game");
            // Slot 0 holds the price stack. The later checks expect the player's tokens to fall
            // from 12 to 9 and cash slot 10 to hold 3.
            machine.operatorInventory().setItem(0, named(Items.EMERALD, 3, "Token"));
            // The last column of the second row. With four columns, this is display 7.
            final int display = layout.columns() * 2 - 1;
            final ItemStack prize = named(Items.DIAMOND, 37, "Appended " + layout);
            machine.operatorInventory().setItem(layout.rewardSlot(display), prize.copy());
            // Operator mode is released before the owner starts a play session.
            machine.releaseOperator(owner);
            owner.getInventory().setItem(0, named(Items.EMERALD, 12, "Token"));
            // Checks that the aim set by `fixture` actually hits this machine before the play menu
            // is opened.
            final HitResult hit = owner.pick(owner.blockInteractionRange(), 1.0F, false);
            helper.assertTrue(hit instanceof BlockHitResult blockHit &&
                            hit.getType() == HitResult.Type.BLOCK &&
                            ClawMachineBlock.machineAt(helper.getLevel(), blockHit.getBlockPos()) == machine,
                    "Expanded-grid player is not looking at the " + layout + " fixture: " + hit);
            helper.assertTrue(ClawMachineMenu.openPlay(owner, machine),
                    "Could not open " + layout + " expanded-grid play session");
            // The play menu must expose only one slot, keeping stock and cash out of the player's
            // reach.
            helper.assertTrue(((ClawMachineMenu) owner.containerMenu).slots.size() == 1,
                    "Play menu exposed operator stock or collected cash");
            final UUID session = machine.getSessionId();
            // Five right moves with sequence numbers 1 to 5, one per tick. The selection must then
            // be the target display.
            for (int step = 1; step <= 5; step++) {
                // A per-iteration copy, because the lambda can capture only effectively final
                // values.
                final int sequence = step;
                helper.runAfterDelay(step, () -> helper.assertTrue(
                        machine.handleAction(owner, session, sequence, 1), "Real right movement failed"));
            }
            helper.runAfterDelay(6, () -> {
                helper.assertTrue(machine.getSelectedSlot() == display && machine.drop(owner),
                        "New final column could not be selected and purchased");
                // The second `drop` on the same game must fail, and only one payment may be taken.
                helper.assertFalse(machine.drop(owner), "Duplicate drop charged a second play");
                helper.assertTrue(owner.getInventory().getItem(0).getCount() == 9 &&
                                machine.operatorInventory().getItem(10).getCount() == 3,
                        "Expanded-column payment took wrong currency count");
                // The update tag is what clients receive, so none of these inventory, credential
                // or outcome keys may appear in it.
                final CompoundTag tag = machine.getUpdateTag(helper.getLevel().registryAccess());
                for (final String secret : List.of("Items", "PasswordHash", "PasswordSalt",
                        "Owner", "Buyer", "PlannedWin", "SourceSlot", "SlipSlot")) {
                    helper.assertFalse(tag.contains(secret), "Public grid update leaked " + secret);
                }
                // Reloads from a full save mid-game. From here the restored instance must carry
                // the game to the end.
                final ClawMachineBlockEntity restored = load(helper, machine,
                        machine.saveWithFullMetadata(helper.getLevel().registryAccess()));
                ClawMachineTransactionGameTests.ticks(restored, 150);
                // Counts only item entities within 5 of this anchor whose item and components
                // equal the named prize, so another machine's stock is not counted.
                final int returned = helper.getEntities(EntityType.ITEM, anchor, 5).stream()
                        .filter(drop -> ItemStack.isSameItemSameComponents(drop.getItem(), prize))
                        .mapToInt(drop -> drop.getItem().getCount()).sum();
                helper.assertTrue(restored.getPhase() == ClawMachineBlockEntity.Phase.IDLE &&
                                returned == 37 &&
                                restored.operatorInventory().getItem(layout.rewardSlot(display)).isEmpty() &&
                                restored.operatorInventory().getItem(10).getCount() == 3,
                        "Reloading appended prize lost/duplicated stock or payment");
                owner.closeContainer();
                // The counter is shared by the delayed tasks. The test succeeds only after every
                // layout's task has passed its checks.
                if (finished.incrementAndGet() == ClawMachineLayout.values().length) {
                    helper.succeed();
                }
            });
        }
    }
}
