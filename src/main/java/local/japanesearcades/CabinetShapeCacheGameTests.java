/*
 * Game tests that walk every block state of three cabinet blocks and compare the shape each state
 * returns at runtime with the shape rebuilt by that block's buildShape method. They also count how
 * many distinct shape instances appear. Each test passes a block, a function that rebuilds the raw
 * shape from a state, and the expected number of distinct geometries to verify. verify runs
 * assertGeometry once per new cached instance; assertGeometry compares boxes, edges, faces and ray
 * hits through the boxes, edges and assertHit helpers.
 */
package local.japanesearcades;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that cabinet blocks return one cached {@link VoxelShape} per physical
 * geometry, reuse it for repeated targeting, and keep the geometry, boxes,
 * edges, faces and ray hits identical to the freshly built shape.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class CabinetShapeCacheGameTests {
    /**
     * The last argument, 48, is the number of distinct cached instances expected across all DDR
     * states; states that differ only in non-geometric properties must share one instance.
     */
    @GameTest(template = "nostalgia_test")
    public static void ddrCachesEveryRailStageAndCabinetShapeWithoutChangingGeometry(GameTestHelper helper) {
        verify(helper, JapaneseArcades.DDR_SUPERNOVA.get(),
                state -> DdrCabinetBlock.buildShape(
                        state.getValue(DdrCabinetBlock.FACING),
                        state.getValue(DdrCabinetBlock.SIDE) == DdrCabinetBlock.Side.PRIMARY,
                        state.getValue(DdrCabinetBlock.SECTION)), 48);
    }

    @GameTest(template = "nostalgia_test")
    public static void initialDCachesEverySeatFootwellAndCabinetShapeWithoutChangingGeometry(GameTestHelper helper) {
        verify(helper, JapaneseArcades.INITIAL_D.get(),
                state -> InitialDCabinetBlock.buildShape(state.getValue(InitialDCabinetBlock.FACING),
                        state.getValue(InitialDCabinetBlock.SECTION)), 28);
    }

    @GameTest(template = "nostalgia_test")
    public static void maimaiCachesBothSidesAndFloorOverhangsWithoutChangingGeometry(GameTestHelper helper) {
        verify(helper, JapaneseArcades.MAIMAI.get(),
                state -> MaimaiCabinetBlock.buildShape(state.getValue(MaimaiCabinetBlock.FACING),
                        state.getValue(MaimaiCabinetBlock.SIDE) == MaimaiCabinetBlock.Side.PRIMARY,
                        state.getValue(MaimaiCabinetBlock.PART)), 24);
    }

    /**
     * A cached instance seen for the first time is checked in full against a fresh build. A later
     * state that maps to the same instance only has to rebuild to identical geometry, so the
     * instance itself serves as the cache key under test.
     */
    private static void verify(GameTestHelper helper, NostalgiaCabinetBlock block,
                               Function<BlockState, VoxelShape> original, int physicalShapes) {
        // Keyed by reference rather than equality, so two equal-geometry cached copies count as
        // two entries and make the final size check fail.
        IdentityHashMap<VoxelShape, VoxelShape> seen = new IdentityHashMap<>();
        BlockPos pos = helper.absolutePos(new BlockPos(3, 1, 3));
        int boxCount = 0;
        int edgeCount = 0;
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            VoxelShape cached = block.getShape(state, helper.getLevel(), pos, CollisionContext.empty());
            helper.assertTrue(cached instanceof CachedCabinetShape,
                    "Runtime targeting did not use the cached shape: " + state);
            VoxelShape raw = seen.get(cached);
            if (raw == null) {
                raw = original.apply(state);
                seen.put(cached, raw);
                assertGeometry(helper, raw, cached, state.toString());
                boxCount += raw.toAabbs().size();
                edgeCount += edges(raw).size();
                // Asks for the same state 64 more times; any call that builds a new shape instead
                // of returning the retained one fails the test.
                for (int repeat = 0; repeat < 64; repeat++) {
                    helper.assertTrue(block.getShape(state, helper.getLevel(), pos,
                            CollisionContext.empty()) == cached,
                            "Repeated targeting rebuilt a shape instead of reusing it: " + state);
                }
            } else {
                // NOT_SAME joins to an empty shape only when both shapes occupy exactly the same
                // space.
                helper.assertFalse(Shapes.joinIsNotEmpty(original.apply(state), raw, BooleanOp.NOT_SAME),
                        "Two different physical geometries aliased the same cache key: " + state);
            }
            helper.assertTrue(state.getShape(helper.getLevel(), pos) == cached,
                    "BlockState targeting bypassed the retained shape: " + state);
            // Checks the collision shape too, so collision built from the cached geometry must
            // still match the rebuilt raw shape.
            helper.assertFalse(Shapes.joinIsNotEmpty(raw, state.getCollisionShape(helper.getLevel(), pos),
                    BooleanOp.NOT_SAME), "Runtime collision no longer matches the original targeting geometry: " + state);
        }
        // Fewer instances than expected means distinct geometries were merged; more means states
        // with the same geometry got separate caches.
        helper.assertTrue(seen.size() == physicalShapes,
                "Non-geometric state changes duplicated shape caches or physical combinations were lost");
        LogUtils.getLogger().info(
                "Cabinet shape cache check: {} states={}, physical shapes={}, boxes={}, edges={}, identical geometry and reused instances",
                block, block.getStateDefinition().getPossibleStates().size(), seen.size(), boxCount, edgeCount);
        helper.succeed();
    }

    /**
     * Box and edge lists are compared with List.equals, so order must match as well as values.
     */
    private static void assertGeometry(GameTestHelper helper, VoxelShape raw, VoxelShape cached, String label) {
        helper.assertFalse(Shapes.joinIsNotEmpty(raw, cached, BooleanOp.NOT_SAME),
                "Occupied cells changed: " + label);
        helper.assertTrue(raw.bounds().equals(cached.bounds()), "Bounds changed: " + label);
        List<AABB> originalBoxes = raw.toAabbs();
        helper.assertTrue(originalBoxes.equals(cached.toAabbs())
                        && boxes(raw).equals(boxes(cached)),
                "Collision/raycast boxes changed: " + label);
        helper.assertTrue(edges(raw).equals(edges(cached)),
                "Visible selection edges changed: " + label);
        // Clears a returned list and then reads toAabbs again, which passes only if each call
        // hands out a fresh list rather than the retained one.
        List<AABB> mutableResult = cached.toAabbs();
        mutableResult.clear();
        helper.assertTrue(cached.toAabbs().equals(originalBoxes),
                "Caller mutation damaged retained boxes: " + label);
        for (Direction direction : Direction.values()) {
            helper.assertFalse(Shapes.joinIsNotEmpty(raw.getFaceShape(direction),
                    cached.getFaceShape(direction), BooleanOp.NOT_SAME),
                    "Collision face changed for " + direction + ": " + label);
            // Unit vector along the face normal; for UP it is (0, 1, 0), so scale(4) reaches four
            // blocks above the box centre.
            Vec3 step = Vec3.atLowerCornerOf(direction.getNormal());
            for (AABB box : originalBoxes) {
                Vec3 center = box.getCenter();
            // Casts a ray from four blocks out on one side, through the box centre, to four blocks
            // out on the other side. The coordinates stay block-local because the position is
            // BlockPos.ZERO.
            assertHit(helper, raw.clip(center.add(step.scale(4)), center.subtract(step.scale(4)), BlockPos.ZERO),
                    cached.clip(center.add(step.scale(4)), center.subtract(step.scale(4)), BlockPos.ZERO), label);
            // A second ray starts at the centre and leaves along the normal, so rays that begin
            // inside a box are compared too.
            assertHit(helper, raw.clip(center, center.add(step.scale(4)), BlockPos.ZERO),
                    cached.clip(center, center.add(step.scale(4)), BlockPos.ZERO), label);
            }
        }
    }

    private static List<AABB> boxes(VoxelShape shape) {
        ArrayList<AABB> result = new ArrayList<>();
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> result.add(new AABB(x0, y0, z0, x1, y1, z1)));
        return result;
    }

    private static List<Edge> edges(VoxelShape shape) {
        ArrayList<Edge> result = new ArrayList<>();
        shape.forAllEdges((x0, y0, z0, x1, y1, z1) -> result.add(new Edge(x0, y0, z0, x1, y1, z1)));
        return result;
    }

    /**
     * Two misses count as equal, and a hit against a miss fails. Two hits must land within a
     * squared distance of 1.0E-20, about 1.0E-10 blocks, and agree on face and inside flag.
     */
    private static void assertHit(GameTestHelper helper, BlockHitResult expected, BlockHitResult actual, String label) {
        if (expected == null || actual == null) {
            helper.assertTrue(expected == actual, "Ray changed between hit and miss: " + label);
            return;
        }
        helper.assertTrue(expected.getLocation().distanceToSqr(actual.getLocation()) < 1.0E-20
                        && expected.getDirection() == actual.getDirection()
                        && expected.isInside() == actual.isInside(),
                "Ray hit position, normal, or inside state changed: " + label);
    }

    /**
     * Record equality compares all six coordinates, which lets edge lists from two shapes be
     * compared with List.equals.
     */
    private record Edge(double x0, double y0, double z0, double x1, double y1, double z1) {
    }
}
