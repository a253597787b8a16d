/*
 * GameTests place claw machines through the cabinet BlockItem, as a player standing in front of
 * BASE, and check the resulting cells, block entities and dropped items. The helpers set up a
 * floor, orient the player so the machine comes out with a chosen facing, simulate a click on the
 * ground under BASE and assert every cell is air. The tests cover breaking each cell for all four
 * facings, placement refused over obstructions or missing floor without using an item, and
 * owner-only break protection, with creative removal returning stock but not the cabinet.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ClawMachineGameTests {
    /**
     * Anchor cell, relative to the test structure; the clicked ground is the block below it.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    private static Player player(GameTestHelper helper, Direction facing) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        orient(helper, player, facing);
        return player;
    }

    private static void orient(GameTestHelper helper, Player player, Direction facing) {
        // The player stands 2.5 blocks out from BASE along facing, at the bottom of the cell, and
        // looks back at it. Its horizontal direction is then facing's opposite, so
        // getStateForPlacement flips it back to facing.
        Vec3 front = Vec3.atCenterOf(helper.absolutePos(BASE))
                .add(facing.getStepX() * 2.5, -0.5, facing.getStepZ() * 2.5);
        player.setPos(front);
        player.setYRot(facing.getOpposite().toYRot());
        // Two items make it visible whether exactly one or none was used.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.CLAW_MACHINE_ITEM.get(), 2));
    }

    private static void floor(GameTestHelper helper, Direction facing) {
        // Lays stone under the first six part positions; the rejection test relies on the same
        // six, as PART_COUNT / 3.
        for (int part = 0; part < 6; part++) {
            helper.setBlock(ClawMachineBlock.partPosition(BASE, facing, part).below(), Blocks.STONE);
        }
    }

    private static boolean place(GameTestHelper helper, Player player) {
        BlockPos ground = helper.absolutePos(BASE.below());
        // Clicking the top of a non-replaceable ground block makes BlockPlaceContext place one
        // block up, at BASE.
        BlockHitResult hit = new BlockHitResult(ground.getCenter().add(0.0, 0.5, 0.0), Direction.UP, ground, false);
        return ((BlockItem) player.getMainHandItem().getItem()).place(new BlockPlaceContext(
                player,
                InteractionHand.MAIN_HAND,
                player.getMainHandItem(),
                hit)).consumesAction();
    }

    private static void empty(GameTestHelper helper, Direction facing) {
        for (int part = 0; part < ClawMachineBlock.PART_COUNT; part++) {
            helper.assertBlockPresent(Blocks.AIR, ClawMachineBlock.partPosition(BASE, facing, part));
        }
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 150)
    public static void everyFacingAndBrokenSectionHasOneInventoryAndOneCabinetDrop(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            floor(helper, facing);
            Player player = player(helper, facing);

            for (int broken = 0; broken < ClawMachineBlock.PART_COUNT; broken++) {
                // The stack is reset to two before each placement so the count check stays exact.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.CLAW_MACHINE_ITEM.get(), 2));
                helper.assertTrue(place(helper, player), "Could not place claw facing " + facing);
                helper.assertTrue(player.getMainHandItem().getCount() == 1,
                        "Placement did not consume exactly one cabinet");

                ClawMachineBlockEntity machine = (ClawMachineBlockEntity) helper.getBlockEntity(BASE);
                // Distinct counts (13 diamonds, 7 emeralds) make lost or duplicated stock show up
                // in the drop sums.
                machine.operatorInventory().setItem(ClawMachineBlockEntity.REWARD_START, new ItemStack(Items.DIAMOND, 13));
                machine.operatorInventory().setItem(ClawMachineBlockEntity.PAYMENT_START, new ItemStack(Items.EMERALD, 7));
                for (int part = 0; part < ClawMachineBlock.PART_COUNT; part++) {
                    BlockPos cell = ClawMachineBlock.partPosition(BASE, facing, part);
                    helper.assertBlockProperty(cell, ClawMachineBlock.PART, part);
                    helper.assertBlockProperty(cell, ClawMachineBlock.FACING, facing);
                    helper.assertTrue(ClawMachineBlock.machineAt(helper.getLevel(), helper.absolutePos(cell)) == machine,
                            "Cabinet part did not resolve its controller");
                    // Every cell must resolve to the same controller while only the anchor holds a
                    // block entity.
                    helper.assertTrue(part == 0 || helper.getLevel().getBlockEntity(helper.absolutePos(cell)) == null,
                            "A secondary cell owns another inventory");
                }

                // Breaks a different cell each round with drops on; empty() then checks at once
                // that the removal has already spread to every cell.
                helper.getLevel().destroyBlock(helper.absolutePos(ClawMachineBlock.partPosition(BASE, facing, broken)), true);
                empty(helper, facing);
                // Sums everything dropped within 4 blocks of BASE.
                List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, BASE, 4.0);
                helper.assertTrue(
                        drops.stream()
                                .filter(e -> e.getItem().is(JapaneseArcades.CLAW_MACHINE_ITEM.get()))
                                .mapToInt(e -> e.getItem().getCount())
                                .sum() == 1,
                        "Breaking part " + broken + " duplicated/lost the cabinet");
                helper.assertTrue(
                        drops.stream()
                                .filter(e -> e.getItem().is(Items.DIAMOND))
                                .mapToInt(e -> e.getItem().getCount())
                                .sum() == 13,
                        "Stored prize was lost or duplicated");
                helper.assertTrue(
                        drops.stream()
                                .filter(e -> e.getItem().is(Items.EMERALD))
                                .mapToInt(e -> e.getItem().getCount())
                                .sum() == 7,
                        "Collected currency was lost or duplicated");
                // Drops are removed so the next round counts only its own items.
                drops.forEach(e -> e.discard());
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void obstructionAndMissingFloorRejectWholePlacementWithoutCharge(GameTestHelper helper) {
        Direction facing = Direction.NORTH;
        floor(helper, facing);
        Player player = player(helper, facing);

        // Blocks one non-anchor cell at a time; placement must fail, keep both items and leave
        // BASE empty.
        for (int part = 1; part < ClawMachineBlock.PART_COUNT; part++) {
            BlockPos blocked = ClawMachineBlock.partPosition(BASE, facing, part);
            helper.setBlock(blocked, Blocks.STONE);
            helper.assertFalse(place(helper, player), "Placement ignored blocked part " + part);
            helper.assertTrue(player.getMainHandItem().getCount() == 2, "Rejected placement consumed a cabinet");
            helper.assertBlockPresent(Blocks.AIR, BASE);
            helper.setBlock(blocked, Blocks.AIR);
        }

        // Removes the support under floor parts 1 to 5 one at a time; part 0's support is the
        // clicked ground and stays.
        for (int part = 1; part < ClawMachineBlock.PART_COUNT / 3; part++) {
            BlockPos support = ClawMachineBlock.partPosition(BASE, facing, part).below();
            helper.setBlock(support, Blocks.AIR);
            helper.assertFalse(place(helper, player), "Placement ignored a missing floor cell");
            helper.setBlock(support, Blocks.STONE);
        }

        helper.assertTrue(place(helper, player), "Clear footprint failed placement");
        // Taking away the floor under part 5 without drops must pull down the whole cabinet,
        // leaving one cabinet item on the ground.
        helper.getLevel().destroyBlock(helper.absolutePos(ClawMachineBlock.partPosition(BASE, facing, 5).below()), false);
        empty(helper, facing);
        helper.assertItemEntityCountIs(JapaneseArcades.CLAW_MACHINE_ITEM.get(), BASE, 4.0, 1);
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void ownerProtectionCoversEveryCellAndCreativeReturnsStockOnly(GameTestHelper helper) {
        Direction facing = Direction.NORTH;
        floor(helper, facing);
        // Real server players are needed because only a ServerPlayer placer becomes owner; the
        // finally block removes them from the player list again.
        ServerPlayer owner = GachaponTransactionGameTests.createPlayer(helper, "ClawOwner", GameType.SURVIVAL);
        ServerPlayer visitor = GachaponTransactionGameTests.createPlayer(helper, "ClawVisitor", GameType.SURVIVAL);
        try {
            orient(helper, owner, facing);
            helper.assertTrue(place(helper, owner), "Owner could not place machine");
            ClawMachineBlockEntity machine = (ClawMachineBlockEntity) helper.getBlockEntity(BASE);
            helper.assertTrue(machine.isOwnerOrCreative(owner)
                            && owner.containerMenu instanceof ClawMachineAccessMenu,
                    "Placement lost owner or initial PIN prompt");
            owner.closeContainer();
            machine.operatorInventory().setItem(ClawMachineBlockEntity.REWARD_START, new ItemStack(Items.DIAMOND, 37));

            for (int part = 0; part < ClawMachineBlock.PART_COUNT; part++) {
                BlockPos cell = helper.absolutePos(ClawMachineBlock.partPosition(BASE, facing, part));
                // Posting the break event directly checks each cell's protection without breaking
                // anything: the visitor must be cancelled and the owner must not.
                BlockEvent.BreakEvent denied = new BlockEvent.BreakEvent(helper.getLevel(), cell,
                        helper.getLevel().getBlockState(cell), visitor);
                NeoForge.EVENT_BUS.post(denied);
                helper.assertTrue(denied.isCanceled(), "Visitor can break locked part " + part);

                BlockEvent.BreakEvent allowed = new BlockEvent.BreakEvent(helper.getLevel(), cell,
                        helper.getLevel().getBlockState(cell), owner);
                NeoForge.EVENT_BUS.post(allowed);
                helper.assertFalse(allowed.isCanceled(), "Owner cannot remove their cabinet");
                // No cell may expose an item handler from below, so hoppers cannot pull the prize
                // stock.
                helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, cell, Direction.DOWN) == null,
                        "Hopper can extract private prize inventory");
            }

            // In creative mode the test calls playerWillDestroy itself before destroyBlock, as a
            // creative break would, and then expects no cabinet item but all 37 diamonds.
            owner.setGameMode(GameType.CREATIVE);
            BlockPos upper = helper.absolutePos(ClawMachineBlock.partPosition(BASE, facing, ClawMachineBlock.PART_COUNT - 1));
            BlockState state = helper.getLevel().getBlockState(upper);
            state.getBlock().playerWillDestroy(helper.getLevel(), upper, state, owner);
            helper.getLevel().destroyBlock(upper, false, owner);
            empty(helper, facing);
            helper.assertItemEntityCountIs(JapaneseArcades.CLAW_MACHINE_ITEM.get(), BASE, 4.0, 0);
            helper.assertTrue(
                    helper.getEntities(EntityType.ITEM, BASE, 4.0).stream()
                            .filter(e -> e.getItem().is(Items.DIAMOND))
                            .mapToInt(e -> e.getItem().getCount())
                            .sum() == 37,
                    "Creative removal deleted loaded prize stack");
            helper.succeed();
        } finally {
            // Closes any open menu and drops both players from the server list even if an
            // assertion failed.
            owner.closeContainer();
            owner.getServer().getPlayerList().remove(owner);
            visitor.getServer().getPlayerList().remove(visitor);
        }
    }
}
