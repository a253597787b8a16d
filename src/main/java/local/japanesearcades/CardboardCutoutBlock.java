/*
 * Defines a two-block-tall thin standing cutout whose lower half is placed by a player and whose
 * upper half is added in setPlacedBy, with both halves sharing one of 16 rotation steps. Each half
 * checks for its partner through matches in canSurvive and updateShape, so removing one half turns
 * the other into air. Per-rotation outline shapes are built once in the constructor from rotated
 * rectangles by shape and corners. Subclasses supply the codec and the cutout's width and height
 * in pixels.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CardboardCutoutBlock extends Block {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    /**
     * Indexed by the ROTATION value 0 to 15, so lookups in getShape need no bounds check.
     */
    private final VoxelShape[] lowerShapes = new VoxelShape[16];
    private final VoxelShape[] upperShapes = new VoxelShape[16];

    /**
     * Width and height are in pixels (sixteenths of a block) and height spans both halves, so a
     * height of 28 gives the upper half a box 12 pixels tall.
     */
    protected CardboardCutoutBlock(Properties properties, double width, double height) {
        super(properties);
        for (int rotation = 0; rotation < 16; rotation++) {
            lowerShapes[rotation] = shape(rotation, true, width, height);
            upperShapes[rotation] = shape(rotation, false, width, height);
        }
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER).setValue(ROTATION, 0));
    }

    @Override protected abstract MapCodec<? extends CardboardCutoutBlock> codec();

    @Override @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockPos upperPos = pos.above();
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // The player's yaw plus 180 degrees makes the front face the placer; convertToSegment maps
        // degrees to 22.5-degree steps, so a yaw of 0 becomes 180 and segment 8.
        BlockState lower = defaultBlockState().setValue(ROTATION,
            RotationSegment.convertToSegment(context.getRotation() + 180.0F));
        // The upper position must be inside the build limit and replaceable, and the lower half
        // needs a sturdy top face beneath it, before permissions are checked.
        if (pos.getY() >= level.getMinBuildHeight() && upperPos.getY() < level.getMaxBuildHeight()
            && level.getBlockState(upperPos).canBeReplaced(context)
            && lower.canSurvive(level, pos)) {
            // With no player in the context the permission checks are skipped and only the
            // collision test below applies.
            if (player != null && (!player.isAlive() || player.isSpectator()
                || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())
                || !player.mayUseItemAt(upperPos, context.getClickedFace(), context.getItemInHand())
                || !level.mayInteract(player, pos) || !level.mayInteract(player, upperPos))) return null;
            CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);
            // The upper-half state is tested for entity overlap at the upper position, because the
            // lower position has already passed the replaceability checks.
            return level.isUnobstructed(lower.setValue(HALF, DoubleBlockHalf.UPPER), upperPos, collision) ? lower : null;
        }
        return null;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state,
        @Nullable LivingEntity placer, ItemStack stack) {
        // The copied state keeps the lower half's rotation, which the upper half's canSurvive and
        // the lower half's updateShape both require.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    /**
     * The lower half needs a sturdy top face below it, while the upper half only needs a matching
     * lower half with the same rotation directly beneath.
     */
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }
        return matches(level.getBlockState(pos.below()), DoubleBlockHalf.LOWER, state.getValue(ROTATION));
    }

    @Override protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
        LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // The lower half becomes air when the block above is no longer its upper partner, and
        // either half becomes air when a change below makes canSurvive fail; that removal in turn
        // updates the partner, so the pair breaks together.
        if ((state.getValue(HALF) == DoubleBlockHalf.LOWER && direction == Direction.UP
            && !matches(neighbor, DoubleBlockHalf.UPPER, state.getValue(ROTATION)))
            || (direction == Direction.DOWN && !state.canSurvive(level, pos))) return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    private boolean matches(BlockState state, DoubleBlockHalf half, int rotation) {
        // Because state.is(this) compares against this block, halves of two different cutout
        // blocks never pair up.
        return state.is(this) && state.getValue(HALF) == half && state.getValue(ROTATION) == rotation;
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode the lower half is cleared first, so breaking the upper half drops
        // nothing from the lower one.
        if (!level.isClientSide && player.hasInfiniteMaterials() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.below();
            // The lower block is cleared only if it is still this block's partner, so an unrelated
            // block below is left untouched.
            if (matches(level.getBlockState(lower), DoubleBlockHalf.LOWER, state.getValue(ROTATION))) {
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Pistons cannot move either half, so a piston can never split the pair or shift one half away
     * from its partner.
     */
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
        CollisionContext context) {
        return (state.getValue(HALF) == DoubleBlockHalf.LOWER ? lowerShapes : upperShapes)[state.getValue(ROTATION)];
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating over 16 steps adds a quarter turn per 90 degrees, so CLOCKWISE_90 takes
        // rotation 14 to (14 + 4) mod 16 = 2.
        return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(ROTATION, mirror.mirror(state.getValue(ROTATION), 16));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, ROTATION);
    }

    // Approximates the rotated thin plate with 8 axis-aligned slices along X; the lower half also gets a foot box.
    private static VoxelShape shape(int rotation, boolean lower, double width, double height) {
        // Each rotation step is 22.5 degrees, so rotation 4 gives an angle of pi/2.
        double angle = rotation * Math.PI / 8.0;
        // The plate is width pixels wide, centred on x = 8, and 0.64 pixels thick, from 7.68 to
        // 8.32 in z, before rotation.
        double[][] plate = corners(8.0 - width / 2.0, 7.68, 8.0 + width / 2.0, 8.32, angle);
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        for (double[] point : plate) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
        }
        VoxelShape result = Shapes.empty();
        // The plate's x range is cut into 8 equal strips; each strip's z extent comes from the
        // corners inside it plus the points where the edges cross its two boundaries.
        for (int slice = 0; slice < 8; slice++) {
            double x0 = minX + (maxX - minX) * slice / 8.0;
            double x1 = minX + (maxX - minX) * (slice + 1) / 8.0;
            double minZ = Double.POSITIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (int edge = 0; edge < 4; edge++) {
                double[] start = plate[edge];
                double[] end = plate[(edge + 1) % 4];
                // The small tolerance keeps a corner lying exactly on a strip boundary from being
                // lost to rounding.
                if (start[0] >= x0 - 1.0e-9 && start[0] <= x1 + 1.0e-9) {
                    minZ = Math.min(minZ, start[1]);
                    maxZ = Math.max(maxZ, start[1]);
                }
                // An edge with constant x would divide by zero below, and its endpoints are
                // already counted as corners.
                if (Math.abs(end[0] - start[0]) < 1.0e-9) continue;
                // Intersect the edge with both slice boundaries to find the Z extent within the slice
                for (double x : new double[]{x0, x1}) {
                    double t = (x - start[0]) / (end[0] - start[0]);
                    // A t outside 0 to 1 means this boundary x does not cross the edge.
                    if (t < -1.0e-9 || t > 1.0 + 1.0e-9) continue;
                    double z = start[1] + Math.clamp(t, 0.0, 1.0) * (end[1] - start[1]);
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }
            // At rotation 0 every strip spans z 7.68 to 8.32, so the union reduces to one box; the
            // lower half starts at y = 1 above its foot.
            result = Shapes.or(result, box(x0, lower ? 1.0 : 0.0, minZ, x1, lower ? 16.0 : height - 16.0, maxZ));
        }
        if (lower) {
            // The foot is an 8.8 by 6.4 pixel rectangle rotated with the plate and then reduced to
            // its axis-aligned bounding box, one pixel tall.
            double[][] foot = corners(3.6, 4.8, 12.4, 11.2, angle);
            // Rotated foot corners lie about 5.44 pixels from the centre, inside 0 to 16, so these
            // seeds are always replaced.
            double x0 = 16.0, z0 = 16.0, x1 = 0.0, z1 = 0.0;
            for (double[] point : foot) {
                x0 = Math.min(x0, point[0]);
                x1 = Math.max(x1, point[0]);
                z0 = Math.min(z0, point[1]);
                z1 = Math.max(z1, point[1]);
            }
            result = Shapes.or(result, box(x0, 0.0, z0, x1, 1.0, z1));
        }
        // Merging the strip boxes keeps the shape that getShape returns cheaper to test.
        return result.optimize();
    }

    // Returns the four corners of the rectangle rotated by angle around the block centre (8, 8).
    private static double[][] corners(double x0, double z0, double x1, double z1, double angle) {
        // Points are rotated about (8, 8); their order runs around the rectangle, so consecutive
        // entries and the wrap-around pair form the four edges that shape walks.
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double[][] points = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (double[] point : points) {
            double x = point[0] - 8.0, z = point[1] - 8.0;
            point[0] = 8.0 + cos * x - sin * z;
            point[1] = 8.0 + sin * x + cos * z;
        }
        return points;
    }
}
