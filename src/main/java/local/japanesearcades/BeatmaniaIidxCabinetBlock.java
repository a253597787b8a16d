/*
 * Implements a two-wide, eight-cell arcade cabinet: each of two sides has a base, console and
 * marquee stack plus a low platform one block forward along FACING. Placement checks all eight
 * cells from the clicked anchor, the item places the anchor, and setPlacedBy fills the other seven
 * before sending neighbour updates once. sectionPosition and basePosition convert between the
 * anchor and any cell using the SIDE and SECTION properties, which lets canSurvive, updateShape
 * and playerWillDestroy treat the cells as one structure that falls apart together. Only the
 * primary base carries the block entity, ticker and redstone output.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two-wide cabinet: each side has a three-block tower and a platform block
 * in front of it. Only the primary base section holds the disc inventory.
 */
public final class BeatmaniaIidxCabinetBlock extends NostalgiaCabinetBlock {
	public static final MapCodec<BeatmaniaIidxCabinetBlock> CODEC = simpleCodec(BeatmaniaIidxCabinetBlock::new);
	public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);
	public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);
	/**
	 * The platform's top height as a fraction of a block. box() multiplies it by 16, giving 1.1
	 * pixels.
	 */
	static final double PLATFORM_HEIGHT = 1.1 / 16.0;

	/**
	 * Built once at class load and keyed by section, then side, then facing; getShape returns the
	 * clipped, rotated shape stored here.
	 */
	private static final Map<Section, Map<Side, Map<Direction, VoxelShape>>> SHAPES = createShapes();

	public BeatmaniaIidxCabinetBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state is the anchor cell, so the state that getStateForPlacement returns
		// describes the primary base.
		registerDefaultState(defaultBlockState().setValue(SIDE, Side.PRIMARY)
				.setValue(SECTION, Section.CABINET_BASE));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	/**
	 * Side's ordinal is the clockwise offset, depth steps along FACING, and height steps up. For
	 * example, facing NORTH, the SECONDARY PLATFORM is one block east and one block north of the
	 * anchor.
	 */
	public static BlockPos sectionPosition(BlockPos anchor, Direction facing, Side side, Section section) {
		return anchor.relative(facing.getClockWise(), side.ordinal()).relative(facing, section.depth)
				.above(section.height);
	}

	/**
	 * Local coordinates are in pixels: x runs clockwise from the anchor's counter-clockwise edge,
	 * y runs up from its floor, and z runs back from its FACING face.
	 */
	public static Vec3 localToWorld(BlockPos anchor, Direction facing, double x, double y, double z) {
		Direction horizontal = facing.getClockWise();
		Vec3 center = Vec3.atCenterOf(anchor);
		return center.add(
				horizontal.getStepX() * (x / 16.0 - 0.5) + facing.getStepX() * (0.5 - z / 16.0),
				y / 16.0 - 0.5,
				horizontal.getStepZ() * (x / 16.0 - 0.5) + facing.getStepZ() * (0.5 - z / 16.0));
	}

	/**
	 * True only for this exact block with the expected facing, side and section, so a different
	 * cabinet touching this one never counts as part of it.
	 */
	private boolean matches(BlockState state, Direction facing, Side side, Section section) {
		return state.is(this) && state.getValue(FACING) == facing && state.getValue(SIDE) == side
				&& state.getValue(SECTION) == section;
	}

	@Override
	protected BlockPos basePosition(BlockPos pos, BlockState state) {
		Section section = state.getValue(SECTION);
		Direction facing = state.getValue(FACING);
		BlockPos layer = pos.below(section.height);
		return layer.relative(facing, -section.depth)
				.relative(facing.getClockWise(), -state.getValue(SIDE).ordinal());
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		Level level = context.getLevel();
		BlockPos anchor = context.getClickedPos();
		Direction facing = context.getHorizontalDirection().getOpposite();
		// The marquee sits two blocks above the anchor, so anchor Y plus 2 must stay below the max
		// build height.
		if (anchor.getY() < level.getMinBuildHeight() || anchor.getY() + 2 >= level.getMaxBuildHeight()) {
			return null;
		}

		CollisionContext collision = context.getPlayer() == null ? CollisionContext.empty()
				: CollisionContext.of(context.getPlayer());
		BlockState base = defaultBlockState().setValue(FACING, facing);
		// If any of the eight cells fails, placement returns null and nothing is placed. Each cell
		// must be inside the world border and replaceable, each base and platform needs a sturdy
		// top below it, and no entity may occupy the cell's shape.
		for (Side side : Side.values()) {
			for (Section section : Section.values()) {
				BlockPos target = sectionPosition(anchor, facing, side, section);
				if (!level.getWorldBorder().isWithinBounds(target)
						|| !level.getBlockState(target).canBeReplaced(context)) {
					return null;
				}
				if (section.height == 0 && !level.getBlockState(target.below()).isFaceSturdy(
						level, target.below(), Direction.UP)) {
					return null;
				}
				if (!level.isUnobstructed(sectionState(base, side, section), target, collision)) {
					return null;
				}
			}
		}
		return base;
	}

	/**
	 * PART comes from the section's height, so the platform shares the base's index 0 and the
	 * marquee gets index 2. HAS_RECORD starts false on every section state.
	 */
	private static BlockState sectionState(BlockState base, Side side, Section section) {
		return base.setValue(SIDE, side).setValue(SECTION, section)
				.setValue(PART, Part.values()[section.height]).setValue(HAS_RECORD, false);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
			ItemStack stack) {
		Direction facing = state.getValue(FACING);
		for (Side side : Side.values()) {
			for (Section section : Section.values()) {
				// The item already placed the anchor, so only the other seven cells are written
				// here.
				if (side != Side.PRIMARY || section != Section.CABINET_BASE) {
					// These flags skip neighbour updates while the structure is half built. Those updates
					// are sent once by notifySections after every section exists.
					level.setBlock(sectionPosition(pos, facing, side, section),
							sectionState(state, side, section), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				}
			}
		}
		// Only the anchor has a block entity. If it already holds a disc, the anchor's HAS_RECORD
		// flag is raised to match.
		if (level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet && !cabinet.isEmpty()) {
			level.setBlock(pos, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
		notifySections(level, pos, facing);
	}

	/**
	 * Sends shape updates (flags 3, neighbours and clients) from all eight cells and notifies
	 * their neighbours. Surrounding blocks and the sections themselves then re-check against the
	 * finished or emptied structure.
	 */
	private void notifySections(Level level, BlockPos anchor, Direction facing) {
		for (Side side : Side.values()) {
			for (Section section : Section.values()) {
				BlockPos target = sectionPosition(anchor, facing, side, section);
				level.getBlockState(target).updateNeighbourShapes(level, target, 3);
				level.updateNeighborsAt(target, this);
			}
		}
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// Ground-level sections (base and platform) need a sturdy top face below them. The console
		// needs the matching base below it, and the marquee needs the matching console, on the
		// same side and facing.
		Section section = state.getValue(SECTION);
		if (section.height == 0) {
			return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
		}
		Section expectedBelow = section == Section.CABINET_MARQUEE ? Section.CABINET_CONSOLE : Section.CABINET_BASE;
		return matches(level.getBlockState(pos.below()), state.getValue(FACING), state.getValue(SIDE), expectedBelow);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
			LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		// Losing what is below turns this cell to air, and that change reaches the cells above and
		// beside it through the same checks.
		if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
			return Blocks.AIR.defaultBlockState();
		}
		Direction facing = state.getValue(FACING);
		// A change at one of the structure's own cell positions that no longer matches the
		// expected section also breaks this cell. Every section touches another, so one removal
		// cascades through all eight.
		BlockPos anchor = basePosition(pos, state);
		for (Side side : Side.values()) {
			for (Section section : Section.values()) {
				if (sectionPosition(anchor, facing, side, section).equals(neighborPos)
						&& !matches(neighbor, facing, side, section)) {
					return Blocks.AIR.defaultBlockState();
				}
			}
		}
		return state;
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// A creative break clears every section without neighbour updates, so none of them cascades
		// into drops. Survival breaks rely on updateShape instead.
		if (!level.isClientSide && player.isCreative()) {
			// Only cells that still match this structure are cleared, so an unrelated block at a
			// section position stays in place.
			BlockPos anchor = basePosition(pos, state);
			Direction facing = state.getValue(FACING);
			for (Side side : Side.values()) {
				for (Section section : Section.values()) {
					BlockPos target = sectionPosition(anchor, facing, side, section);
					if (matches(level.getBlockState(target), facing, side, section)) {
						level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
					}
				}
			}
			notifySections(level, anchor, facing);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	/**
	 * The primary base alone answers true here, so it is the only cell with an inventory, a ticker
	 * and redstone output; every other cell returns null or false.
	 */
	private static boolean isAnchor(BlockState state) {
		return state.getValue(SECTION) == Section.CABINET_BASE && state.getValue(SIDE) == Side.PRIMARY;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return isAnchor(state) ? super.newBlockEntity(pos, state) : null;
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
			BlockEntityType<T> type) {
		return isAnchor(state) ? super.getTicker(level, state, type) : null;
	}

	@Override
	public boolean isSignalSource(BlockState state) {
		return isAnchor(state);
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state) {
		return isAnchor(state);
	}

	@Override
	protected Vec3 discEjectionPosition(BlockPos pos, BlockState state) {
		// Example: x=16, y=6, z=-9 lands 0.5 block clockwise of the anchor's centre, on the seam
		// between the sides. It sits 0.375 above the floor and 1.0625 blocks forward along FACING,
		// over the platform.
		return localToWorld(pos, state.getValue(FACING), 16.0, 6.0, -9.0);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// A pure lookup into the precomputed table; the collision context is not consulted.
		return SHAPES.get(state.getValue(SECTION)).get(state.getValue(SIDE)).get(state.getValue(FACING));
	}

	/**
	 * The boxes describe the whole two-wide, three-tall cabinet facing NORTH. Each tower cell
	 * keeps the part of every box inside its own 16 by 16 X-Y window, shifted to cell coordinates.
	 * Z is used as given and may extend past the cell.
	 */
	private static Map<Section, Map<Side, Map<Direction, VoxelShape>>> createShapes() {
		// Local box coordinates are X, Y and Z in 1/16-block units from anchor.
		double[][] boxes = {
			{0, 0, 0, 32, 1.13, 15.75}, {10.13, 1.10, 0.82, 21.88, 18.02, 14.72},
			{1.12, 1.12, 0.05, 5.58, 17.96, 13.76}, {26.42, 1.12, 0.05, 30.88, 17.96, 13.76},
			{5.58, 3.40, 3.95, 10.48, 17.55, 12.82}, {21.52, 3.40, 3.95, 26.42, 17.55, 12.82},
			{0.32, 16.96, -3.69, 31.68, 19.71, 9.51}, {5.57, 19.12, 4.90, 26.43, 25.05, 10.12},
			{4.32, 24.45, 8.148, 27.68, 38.12, 11.26}, {3.16, 17.60, 11.05, 28.84, 38.03, 15.238},
			{3.16, 38.03, 14.82, 28.84, 44.00, 15.18}, {1.94, 17.72, 13.79, 3.28, 44.77, 15.21},
			{28.72, 17.72, 13.79, 30.06, 44.77, 15.21}, {1.46, 20.80, 12.95, 4.34, 44.70, 13.15},
			{27.66, 20.80, 12.95, 30.54, 44.70, 13.15}, {1.045, 29.905, 7.944, 4.355, 34.415, 10.64},
			{27.645, 29.905, 7.944, 30.955, 34.415, 10.64}, {8.28, 39.16, 7.994, 11.80, 41.94, 10.69},
			{20.20, 39.16, 7.994, 23.72, 41.94, 10.69}, {9.85, 41.94, 9.06, 10.23, 44.24, 9.51},
			{21.77, 41.94, 9.06, 22.15, 44.24, 9.51}, {1.46, 37.12, 9.044, 4.34, 44.77, 9.19},
			{27.66, 37.12, 9.044, 30.54, 44.77, 9.19}, {0.86, 19.20, 3.06, 3.47, 32.00, 9.11},
			{28.53, 19.20, 3.06, 31.14, 32.00, 9.11}, {0.86, 32.00, 0.87, 3.47, 38.00, 4.438},
			{28.53, 32.00, 0.87, 31.14, 38.00, 4.438}, {0.86, 38.00, -1.286, 3.47, 44.09, 2.248},
			{28.53, 38.00, -1.286, 31.14, 44.09, 2.248}, {1.89, 41.92, 0.29, 3.04, 44.44, 6.58},
			{28.96, 41.92, 0.29, 30.11, 44.44, 6.58}, {0.87, 42.99, 4.93, 31.13, 47.85, 14.96}
		};

		Map<Section, Map<Side, Map<Direction, VoxelShape>>> result = new EnumMap<>(Section.class);
		for (Section section : Section.values()) {
			Map<Side, Map<Direction, VoxelShape>> sides = new EnumMap<>(Side.class);
			for (Side side : Side.values()) {
				Map<Direction, VoxelShape> directions = new EnumMap<>(Direction.class);
				// Example: {0.32, 16.96, -3.69, 31.68, 19.71, 9.51} misses CABINET_BASE because
				// its Y clips to 16.96..16. For CABINET_CONSOLE (origin Y 16) it becomes Y
				// 0.96..3.71, with X 0.32..16 on PRIMARY and 0..15.68 on SECONDARY.
				double originX = side.ordinal() * 16.0;
				double originY = section.height * 16.0;
				for (Direction facing : Direction.Plane.HORIZONTAL) {
					VoxelShape shape = Shapes.empty();
					// The platform ignores the box list and is a single full-size slab
					// PLATFORM_HEIGHT tall.
					if (section == Section.PLATFORM) {
						shape = box(facing, 0, 0, 0, 16, 16 * PLATFORM_HEIGHT, 16);
					} else {
						for (double[] source : boxes) {
							double minX = Math.max(originX, source[0]);
							double maxX = Math.min(originX + 16.0, source[3]);
							double minY = Math.max(originY, source[1]);
							double maxY = Math.min(originY + 16.0, source[4]);
							// Boxes left with no width or height after clipping are skipped.
							if (maxX > minX && maxY > minY) {
								shape = Shapes.or(shape, box(facing, minX - originX, minY - originY,
										source[2], maxX - originX, maxY - originY, source[5]));
							}
						}
					}
					directions.put(facing, shape.optimize());
				}
				sides.put(side, directions);
			}
			result.put(section, sides);
		}
		return result;
	}

	/**
	 * Rotates a NORTH-oriented pixel box about the cell centre so that local Z=0, the front, lands
	 * on the FACING edge. SOUTH mirrors X and Z, EAST sends Z to 16-X, and WEST sends X to 16-Z;
	 * NORTH passes through unchanged.
	 */
	private static VoxelShape box(Direction facing, double minX, double minY, double minZ,
			double maxX, double maxY, double maxZ) {
		return switch (facing) {
			case EAST -> Block.box(16 - maxZ, minY, minX, 16 - minZ, maxY, maxX);
			case SOUTH -> Block.box(16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ);
			case WEST -> Block.box(minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX);
			default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
		};
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Adds SIDE and SECTION to the parent's properties, so every cell state records its own
		// place in the structure.
		super.createBlockStateDefinition(builder);
		builder.add(SIDE, SECTION);
	}

	/**
	 * The ordinal is the clockwise block offset used by sectionPosition, basePosition and the
	 * shape origin, so PRIMARY has to stay first.
	 */
	public enum Side implements StringRepresentable {
		PRIMARY, SECONDARY;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * depth counts blocks forward along FACING and height counts blocks up. height also indexes
	 * Part in sectionState.
	 */
	public enum Section implements StringRepresentable {
		CABINET_BASE(0, 0), CABINET_CONSOLE(0, 1), CABINET_MARQUEE(0, 2), PLATFORM(1, 0);

		final int depth;
		final int height;

		Section(int depth, int height) {
			this.depth = depth;
			this.height = height;
		}

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
