/*
 * Base for cabinets built from stacked one-block parts, with the shape tables sized for three
 * parts. The constructor slices the cabinet's full-height volumes into one shape per part and
 * facing, and getShape looks them up. getStateForPlacement checks every part position and refuses
 * placement if any check fails. playerWillDestroy removes the other parts in creative.
 */
package local.japanesearcades;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Common placement, collision and partial-destroy behaviour for compact cabinets. */
public abstract class CompactMusicCabinetBlock extends NostalgiaCabinetBlock {
    /**
     * Indexed by part ordinal, then by facing's 2D data value.
     */
    private final VoxelShape[][] shapes = new VoxelShape[3][4];

    /**
     * Each volume is {minX, minY, minZ, maxX, maxY, maxZ} in pixels over the whole cabinet height.
     * Each part keeps the slice between y and y+16, shifted down to its own cell: a volume
     * spanning 10 to 40 gives part 0 local 10 to 16, part 1 local 0 to 16 and part 2 local 0 to 8.
     */
    protected CompactMusicCabinetBlock(BlockBehaviour.Properties properties, double[][] volumes) {
        super(properties);
        for (Part part : Part.values()) {
            double y = part.ordinal() * 16;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] volume : volumes) {
                    double minY = Math.max(y, volume[1]);
                    double maxY = Math.min(y + 16, volume[4]);
                    if (minY < maxY) {
                        shape = Shapes.or(shape, box(facing, volume[0], minY - y, volume[2],
                                volume[3], maxY - y, volume[5]));
                    }
                }
                shapes[part.ordinal()][facing.get2DDataValue()] = shape.optimize();
            }
        }
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos base = context.getClickedPos();
        Player player = context.getPlayer();
        // The top part sits two blocks above the base, so with a build limit of 320 a base at 317
        // fits and one at 318 does not. Dead or spectating players cannot place.
        if (base.getY() < level.getMinBuildHeight() || base.getY() + 2 >= level.getMaxBuildHeight()
                || (player != null && (!player.isAlive() || player.isSpectator()))) return null;
        // The cabinet faces back toward the placing player.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        if (!state.canSurvive(level, base)) return null;
        // isUnobstructed uses this context when testing the part's collision against entities.
        CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        for (Part part : Part.values()) {
            BlockPos position = base.above(part.ordinal());
            BlockState partState = state.setValue(PART, part);
            // Every part's position must be loaded, replaceable, inside the world border and open
            // to this player for both interaction and item use.
            if (!level.hasChunkAt(position) || !level.getBlockState(position).canBeReplaced(context)
                    || !level.getWorldBorder().isWithinBounds(position)
                    || player != null && (!level.mayInteract(player, position) || !player.mayUseItemAt(
                    position, context.getClickedFace(), context.getItemInHand()))
                    || !level.isUnobstructed(partState, position, collision)) return null;
            VoxelShape partShape = shapes[part.ordinal()][state.getValue(FACING).get2DDataValue()];
            // The part's real shape, moved into world space, must also stay inside the border
            // horizontally, not just its block position.
            AABB bounds = partShape.bounds().move(position);
            WorldBorder border = level.getWorldBorder();
            if (bounds.minX < border.getMinX() || bounds.maxX > border.getMaxX()
                    || bounds.minZ < border.getMinZ() || bounds.maxZ > border.getMaxZ()) return null;
            // The part's shape is tested against the collision shapes of its eight horizontal
            // neighbours, moved into this part's coordinates. An overlap can only happen where a
            // shape reaches past its own cell. An unloaded neighbour also refuses placement.
            for (int adjacentX = -1; adjacentX <= 1; adjacentX++) {
                for (int adjacentZ = -1; adjacentZ <= 1; adjacentZ++) {
                    if (adjacentX == 0 && adjacentZ == 0) continue;
                    BlockPos adjacent = position.offset(adjacentX, 0, adjacentZ);
                    VoxelShape neighbour = level.hasChunkAt(adjacent)
                            ? level.getBlockState(adjacent).getCollisionShape(level, adjacent)
                            .move(adjacentX, 0, adjacentZ) : Shapes.empty();
                    if (!level.hasChunkAt(adjacent) || Shapes.joinIsNotEmpty(partShape, neighbour, BooleanOp.AND))
                        return null;
                }
            }
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Outline shape comes from the precomputed table, with no work per call.
        return shapes[state.getValue(PART).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull any part.
        return PushReaction.BLOCK;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // Creative breaking removes every matching part, so the other parts do not drop items or
        // stay behind. The parts go to clients without neighbour updates.
        if (!level.isClientSide && player.hasInfiniteMaterials()) {
            // Bottom part of the cabinet, worked out from this part's position and state.
            BlockPos base = basePosition(position, state);
            Direction facing = state.getValue(FACING);
            for (Part part : Part.values()) {
                BlockPos candidate = base.above(part.ordinal());
                BlockState candidateState = level.getBlockState(candidate);
                // Only cells holding this block with the same facing and the expected part index
                // are cleared, so a neighbouring cabinet stacked nearby is left alone.
                if (candidateState.is(this) && candidateState.getValue(FACING) == facing
                        && candidateState.getValue(PART) == part) {
                    level.setBlock(candidate, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            // A second pass runs only after every part is gone, so neighbours react to the final
            // layout rather than a half-removed cabinet.
            for (Part part : Part.values()) {
                BlockPos candidate = base.above(part.ordinal());
                level.getBlockState(candidate).updateNeighbourShapes(level, candidate, 3);
                level.updateNeighborsAt(candidate, this);
            }
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    /**
     * Maps pixel coordinates written for the default facing onto the given facing. For SOUTH, an x
     * range of 2 to 5 becomes 11 to 14; for WEST, the z range becomes the x range.
     */
    static VoxelShape box(Direction facing, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        return switch (facing) {
            case SOUTH -> Block.box(16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ);
            case WEST -> Block.box(minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX);
            case EAST -> Block.box(16 - maxZ, minY, minX, 16 - minZ, maxY, maxX);
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }
}
