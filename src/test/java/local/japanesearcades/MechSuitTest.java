/*
 * Drives the mech suit through the same entry points the game uses: right clicks through the
 * player's game mode, entity interaction, events posted on the NeoForge bus, and pilot input sent
 * as payloads through PacketDistributor. The first two tests script their steps on a level from
 * GameTestRun.helper and share three helpers. player makes an aimed survival player. click
 * right-clicks the floor under BASE. deployed clicks with the suit item and returns the one suit
 * it finds. The remaining six tests each pass a game test method to GameTestRun.run, which ticks
 * it 2000 times and requires it to report success.
 */
package local.japanesearcades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The mech suit is deployed, ridden, repaired, packed and piloted as the game drives it. */
class MechSuitTest {
    /**
     * Relative cell where suits are deployed; the cell below it is part of the stone floor that
     * GameTestRun lays at relative y 0.
     */
    private static final BlockPos BASE = new BlockPos(8, 1, 8);

    /**
     * Creates the player through the gachapon tests' helper, aims it at BASE's absolute position
     * and puts the given stack in the main hand; tests pass ItemStack.EMPTY for a bare hand.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, ItemStack held) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, name, GameType.SURVIVAL);
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player;
    }

    /** Right-clicks the top face of the floor under BASE, as the server's game mode does for a click. */
    private static InteractionResult click(GameTestHelper helper, ServerPlayer player) {
        // The hit point is the floor cell's centre raised by 0.5, which puts it on the top face
        // that Direction.UP names.
        BlockPos floor = helper.absolutePos(BASE.below());
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        return player.gameMode.useItemOn(player, helper.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Requires the click to consume the action, then searches a box around BASE grown by 3 blocks
     * each way; none or a second suit there fails the size check before the first one is returned.
     */
    private static MechSuitEntity deployed(GameTestHelper helper, ServerPlayer owner) {
        assertTrue(click(helper, owner).consumesAction());
        var suits = helper.getLevel().getEntitiesOfClass(MechSuitEntity.class, new AABB(helper.absolutePos(BASE)).inflate(3));
        assertEquals(1, suits.size());
        return suits.getFirst();
    }

    /**
     * Follows one suit through its owner's uses: deploying empties the hand, a stranger is refused
     * with the owner message and stays on foot, ingots repair, an empty hand mounts and sneaking
     * packs.
     */
    @Test
    void deployAndRide() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer owner = player(helper, "MechOwner", new ItemStack(JapaneseArcades.MECH_SUIT_ITEM.get()));
        MechSuitEntity mech = deployed(helper, owner);
        assertTrue(owner.getMainHandItem().isEmpty());
        assertEquals(owner.getUUID(), mech.getOwnerUUID());

        ServerPlayer stranger = player(helper, "MechStranger", ItemStack.EMPTY);
        assertFalse(mech.interact(stranger, InteractionHand.MAIN_HAND).consumesAction());
        assertEquals(Component.translatable("message.japanesearcades.mech.owner"), stranger.messages.getLast());
        assertNull(stranger.getVehicle());

        // Damage of 30 gives the repair something to restore; afterwards the hull reads 110 and
        // one of the two ingots is gone, so one interaction uses one ingot.
        mech.hurt(helper.getLevel().damageSources().generic(), 30F);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
        assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction());
        assertEquals(110F, mech.getHullHealth());
        assertEquals(1, owner.getMainHandItem().getCount());

        // With the main hand emptied, the same interaction mounts the owner instead of repairing.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction());
        assertSame(mech, owner.getVehicle());

        // Packing is checked with the owner on foot and sneaking; the suit item found in the main
        // inventory must carry the same hull value, 110, that the entity had.
        owner.stopRiding();
        GachaponTransactionGameTests.aimAt(owner, helper.absolutePos(BASE));
        owner.setShiftKeyDown(true);
        assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction());
        assertTrue(mech.isRemoved());
        ItemStack packed = owner.getInventory().items.stream().filter(s -> s.is(JapaneseArcades.MECH_SUIT_ITEM.get())).findFirst().orElseThrow();
        assertEquals(110F, MechSuitItem.hull(packed));
    }

    /**
     * Rides a deployed suit and sends pilot input as payloads, then checks that harm to the rider
     * is absorbed and the rider's attacks, block breaking and right clicks are refused.
     */
    @Test
    void pilot() {
        GameTestHelper helper = GameTestRun.helper();
        ServerPlayer pilot = player(helper, "MechPilot", new ItemStack(JapaneseArcades.MECH_SUIT_ITEM.get()));
        // Yaw 0 faces south, +Z, in Minecraft; the walk check below expects the suit to move along
        // exactly that axis.
        pilot.setYRot(0F);
        MechSuitEntity mech = deployed(helper, pilot);
        assertTrue(mech.interact(pilot, InteractionHand.MAIN_HAND).consumesAction());
        // Set before any input payload is sent and set back to null as the last step of the test.
        PacketDistributor.setClientPlayer(pilot);

        Vec3 start = mech.position();
        for (int tick = 0; tick < 4; tick++) {
            // Only the first value is non-zero, the forward input the assertion message below
            // refers to.
            PacketDistributor.sendToServer(new MechSuitNetwork.InputPayload(1F, 0F, false, false, false, false, 0F, 0F));
            helper.tickOnce();
        }
        // Over four ticks the suit must gain more than 0.9 blocks of Z, which is more than 0.225
        // blocks a tick on average, while X drifts less than 0.001.
        assertTrue(mech.getZ() > start.z + 0.9 && Math.abs(mech.getX() - start.x) < 1.0E-3, "forward input did not walk the suit along +Z");
        // Only the fifth flag is set; one tick later the left swing counter must read exactly
        // SWING_TICKS.
        PacketDistributor.sendToServer(new MechSuitNetwork.InputPayload(0F, 0F, false, false, true, false, 0F, 0F));
        helper.tickOnce();
        assertEquals(MechSuitEntity.SWING_TICKS, mech.getLeftSwingTicks());

        // Invulnerability is turned off so that the hurt below would land on an unprotected
        // player, yet both the pilot's health and the hull value of 110 stay unchanged.
        pilot.setInvulnerable(false);
        float health = pilot.getHealth();
        pilot.hurt(helper.getLevel().damageSources().generic(), 10F);
        assertEquals(health, pilot.getHealth());
        assertEquals(110F, mech.getHullHealth());

        BlockPos floor = helper.absolutePos(new BlockPos(2, 0, 2));
        // Each refusal is checked where the game would apply it: events posted on the bus must
        // come back canceled, destroyBlock must fail and leave stone, and a right click must
        // return FAIL.
        assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(pilot, mech)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(pilot, floor, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled());
        assertFalse(pilot.gameMode.destroyBlock(floor));
        assertTrue(helper.getLevel().getBlockState(floor).is(Blocks.STONE));
        assertEquals(InteractionResult.FAIL, click(helper, pilot));
        PacketDistributor.setClientPlayer(null);
    }

    @Test
    void deployRefusesCeilingsFluidsAndOverlapsAndKeepsRewardData() {
        GameTestRun.run(MechSuitGameTests::deployRequiresClearanceConsumesOnceAndPreservesRewardData);
    }

    @Test
    void flightHoversAndStaleForeignOrNonFiniteInputIsIgnored() {
        GameTestRun.run(MechSuitGameTests::ownerMountsFliesHoversAndStaleOrForeignInputsStop);
    }

    @Test
    void steeringCrossesTheYawWrapAndSwordsFollowTheAim() {
        GameTestRun.run(MechSuitGameTests::turningConvergesAcrossYawWrapAndMovementAndSwordsFollowTheAim);
    }

    @Test
    void motionStopsAtWallsCeilingsAndWorldBounds() {
        GameTestRun.run(MechSuitGameTests::groundedAndFlyingMotionRespectsWallsCeilingsAndBounds);
    }

    @Test
    void wrecksSaveLoadRepairAndPackingRefusesFullInventoryAndDuplicates() {
        GameTestRun.run(MechSuitGameTests::damagedAndWreckedSuitsSaveRecoverRepairAndCannotDuplicate);
    }

    @Test
    void swordsKeepSeparateCooldownsAndSparePetsAndWalledTargets() {
        GameTestRun.run(MechSuitGameTests::dualSwordsUseIndependentCooldownsAndRespectWallsAndPets);
    }
}
