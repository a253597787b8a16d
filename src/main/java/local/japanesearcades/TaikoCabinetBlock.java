/*
 * Builds a Taiko drum cabinet from ten block states (two sides by five sections) laid out from one
 * anchor, the primary rear base. Placement checks the floor and all ten target cells, makes the
 * clicked cell the anchor, and then fills the other nine. Each section maps back to the anchor
 * through basePosition. A missing or mismatched sibling turns neighbouring parts to air, which
 * spreads the break through the whole cabinet. Only the anchor carries the block entity, ticker
 * and signals; drum sections route clicks to drum hits.
 */
package local.japanesearcades;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TaikoCabinetBlock extends NostalgiaCabinetBlock {
	public static final MapCodec<TaikoCabinetBlock> CODEC = simpleCodec(TaikoCabinetBlock::new);
	/**
	 * The side and section values, together with FACING, locate a part inside the cabinet; see
	 * sectionPosition.
	 */
	public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);
	public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

	/** The five blocks of one cabinet half, by depth and height. */
	public enum Section implements StringRepresentable {
		REAR_BASE(0, 0),
		REAR_CONSOLE(0, 1),
		REAR_MARQUEE(0, 2),
		DRUM_BASE(1, 0),
		DRUMS(1, 1);

		/** Blocks in front of the rear row: 0 rear, 1 drums. */
		final int depth;
		/** Blocks above the anchor block. */
		final int height;

		Section(int depth, int height) {
			this.depth = depth;
			this.height = height;
		}

		@Override
		public String getSerializedName() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * The ordinal is the part's offset in blocks clockwise from the anchor column, so PRIMARY is 0
	 * and SECONDARY is 1.
	 */
	public enum Side implements StringRepresentable {
		PRIMARY,
		SECONDARY;

		@Override
		public String getSerializedName() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	public TaikoCabinetBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.defaultBlockState()
				.setValue(SIDE, Side.PRIMARY)
				.setValue(SECTION, Section.REAR_BASE));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	/**
	 * For example, an anchor at (0,64,0) facing NORTH puts SECONDARY DRUMS one block east, one
	 * block north and one block up, at (1,65,-1).
	 */
	static BlockPos sectionPosition(BlockPos anchor, Direction facing, Side side, Section section) {
		return anchor.relative(facing.getClockWise(), side.ordinal()).relative(facing, section.depth).above(section.height);
	}

	private boolean matches(BlockState state, Direction facing, Side side, Section section) {
		return state.is(this)
				&& state.getValue(FACING) == facing
				&& state.getValue(SIDE) == side
				&& state.getValue(SECTION) == section;
	}

	@Override
	protected BlockPos basePosition(BlockPos pos, BlockState state) {
		Section section = state.getValue(SECTION);
		Direction facing = state.getValue(FACING);
		// Undoes sectionPosition step by step, so (1,65,-1) in the example there maps back to
		// (0,64,0).
		return pos.below(section.height).relative(facing, -section.depth).relative(facing.getClockWise(), -state.getValue(SIDE).ordinal());
	}

	@Override
	@Nullable
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockPos anchor = context.getClickedPos();
		Level level = context.getLevel();
		Direction facing = context.getHorizontalDirection().getOpposite();
		// The marquee sits two blocks above the anchor, so that row must still be below the build
		// limit.
		if (anchor.getY() + 2 >= level.getMaxBuildHeight()) {
			return null;
		}
		for (Side side : Side.values()) {
			for (int depth = 0; depth < 2; depth++) {
				// Checks the floor under each of the four base cells, two sides by two depths.
				BlockPos floor = anchor.relative(facing.getClockWise(), side.ordinal()).relative(facing, depth).below();
				if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
					return null;
				}
			}
			for (Section section : Section.values()) {
				BlockPos target = sectionPosition(anchor, facing, side, section);
				if (!level.getWorldBorder().isWithinBounds(target) || !level.getBlockState(target).canBeReplaced(context)) {
					return null;
				}
			}
		}
		// SIDE and SECTION keep their defaults, which makes the clicked cell the anchor.
		return this.defaultBlockState().setValue(FACING, facing);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		Direction facing = state.getValue(FACING);
		for (Side side : Side.values()) {
			for (Section section : Section.values()) {
				// The anchor was placed by the caller already, so it is skipped to keep its block
				// entity.
				if (side == Side.PRIMARY && section == Section.REAR_BASE) {
					continue;
				}
				// The section height (0 to 2) indexes the inherited PART values. HAS_RECORD is
				// cleared on every part, and the anchor gets it back below if its jukebox entity
				// holds something.
				level.setBlock(sectionPosition(pos, facing, side, section), state
						.setValue(SIDE, side)
						.setValue(SECTION, section)
						.setValue(PART, Part.values()[section.height])
						.setValue(HAS_RECORD, false), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			}
		}
		if (level.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity cabinet && !cabinet.isEmpty()) {
			level.setBlock(pos, state.setValue(HAS_RECORD, true), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
		// The fill used UPDATE_KNOWN_SHAPE, which skips neighbour shape updates, so those updates
		// are sent here once all ten parts exist.
		notifySections(level, pos, facing);
	}

	private void notifySections(Level level, BlockPos anchor, Direction facing) {
		for (Side side : Side.values()) {
			for (Section section : Section.values()) {
				BlockPos target = sectionPosition(anchor, facing, side, section);
				level.getBlockState(target).updateNeighbourShapes(level, target, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
				level.updateNeighborsAt(target, this);
			}
		}
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		Section section = state.getValue(SECTION);
		if (section.height == 0) {
			return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
		}
		Section below = switch (section) {
		case DRUMS -> Section.DRUM_BASE;
		case REAR_MARQUEE -> Section.REAR_CONSOLE;
		// Only REAR_CONSOLE reaches this default, since every height-0 section returned earlier.
		default -> Section.REAR_BASE;
		};
		return matches(level.getBlockState(pos.below()), state.getValue(FACING), state.getValue(SIDE), below);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
			BlockPos pos, BlockPos neighborPos) {
		// Only a change from below can break canSurvive, so other directions skip that check.
		if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
			return Blocks.AIR.defaultBlockState();
		}
		Direction facing = state.getValue(FACING);
		BlockPos anchor = basePosition(pos, state);
		// Compares the neighbour against the section expected at its position. When a sibling cell
		// no longer holds the matching part, this part becomes air, and that update spreads on to
		// the rest of the cabinet.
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
		// In creative mode, every matching part is cleared directly, and neighbours are notified
		// once at the end.
		if (!level.isClientSide() && player.isCreative()) {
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

	private boolean isAnchor(BlockState state) {
		return state.getValue(SECTION) == Section.REAR_BASE && state.getValue(SIDE) == Side.PRIMARY;
	}

	@Override
	@Nullable
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Only the anchor gets a block entity, so the other nine parts share its state through
		// basePosition.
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
		Direction front = state.getValue(FACING);
		Direction across = front.getClockWise();
		// Starts at the block centre, moves half a block across toward the shared edge of the two
		// sides, moves 1.9 blocks toward the front, and rises 0.4. For example, facing NORTH gives
		// x +0.5 and z -1.9.
		return Vec3.atCenterOf(pos).add(across.getStepX() * 0.5 + front.getStepX() * 1.9,
				0.4, across.getStepZ() * 0.5 + front.getStepZ() * 1.9);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		// Rear sections keep the inherited jukebox handling, while drum sections try a drum hit
		// instead.
		if (state.getValue(SECTION).depth == 0) {
			return super.useItemOn(stack, state, level, pos, player, hand, hit);
		}
		if (!player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND
				&& TaikoDrumInteraction.tryHit(player, pos)) {
			return ItemInteractionResult.sidedSuccess(level.isClientSide());
		}
		// Lets the held item's own use run when no drum was hit.
		return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hit) {
		if (state.getValue(SECTION).depth == 0) {
			return super.useWithoutItem(state, level, pos, player, hit);
		}
		if (!player.isShiftKeyDown() && TaikoDrumInteraction.tryHit(player, pos)) {
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		return InteractionResult.PASS;
	}

	/**
	 * Keyed by facing*10 + side*5 + section. The side and section terms span 0 to 9, so each
	 * combination gets a distinct key. The map is guarded by synchronized in getShape.
	 */
	private final Map<Integer, VoxelShape> shapeCache = new HashMap<>();

	/**
	 * Rotates a pixel box given in the NORTH frame to the target facing. For example, SOUTH
	 * mirrors both x and z around 16.
	 */
	private static VoxelShape box(Direction facing, double x0, double y0, double z0, double x1, double y1, double z1) {
		return switch (facing) {
		case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
		case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
		case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
		default -> Block.box(x0, y0, z0, x1, y1, z1);
		};
	}

	/**
	 * Coordinates are in cabinet pixels: x from 0 to 32 across both sides, y from 0 to 48 over
	 * three heights, and z negative toward the drum row. The box is clipped to this part's cell
	 * and shifted to local pixels. For example, x from 1 to 31 on SECONDARY becomes 0 to 15.
	 */
	private static void addClipped(List<VoxelShape> shapes, Direction facing, Side side, Section section,
			double x0, double y0, double z0, double x1, double y1, double z1) {
		double ox = side.ordinal() * 16, oy = section.height * 16, oz = -section.depth * 16;
		x0 = Math.max(x0, ox);
		y0 = Math.max(y0, oy);
		z0 = Math.max(z0, oz);
		x1 = Math.min(x1, ox + 16);
		y1 = Math.min(y1, oy + 16);
		z1 = Math.min(z1, oz + 16);
		if (x1 > x0 && y1 > y0 && z1 > z0) {
			shapes.add(box(facing, x0 - ox, y0 - oy, z0 - oz, x1 - ox, y1 - oy, z1 - oz));
		}
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		Direction facing = state.getValue(FACING);
		Side side = state.getValue(SIDE);
		Section section = state.getValue(SECTION);
		int key = facing.ordinal() * 10 + side.ordinal() * 5 + section.ordinal();
		synchronized (shapeCache) {
		return shapeCache.computeIfAbsent(key, ignored -> CachedCabinetShape.of(buildShape(facing, side, section)));
		}
	}

	/**
	 * Every part builds the whole cabinet in the NORTH frame and keeps only its own clipped share,
	 * so the pieces join up across block boundaries.
	 */
	private static VoxelShape buildShape(Direction facing, Side side, Section section) {
		ArrayList<VoxelShape> shapes = new ArrayList<>();
		addClipped(shapes, facing, side, section, 1.0, 0.5, 1.3, 31.0, 39.4, 14.6);
		addClipped(shapes, facing, side, section, 0.35, 39.4, 1.2, 31.65, 48.0, 5.0);
		addClipped(shapes, facing, side, section, 0.5, 0.2, -15.2, 31.5, 13.7, 4.8);
		for (int center : new int[]{8, 24}) {
			addClipped(shapes, facing, side, section, center - 4, 13.7, -6.0, center + 4, 20.0, 1.0);
			// The drum axis runs through (center, 24, -9) in pixels. The model frame is NORTH
			// because box rotates later.
			Vec3 normal = TaikoDrumInteraction.drumNormal(Direction.NORTH, center == 8 ? Side.PRIMARY : Side.SECONDARY);
			// Fill the tilted drum cylinder with one-pixel slices along x.
			for (double y = 13.0; y < 30.0; y += 1.0) {
				for (double z = -14.0; z < 5.0; z += 1.0) {
					// Uses the centre of each one-pixel y,z cell, measured from the axis point.
					double dy = y + 0.5 - 24.0, dz = z + 0.5 + 9.0;
					double projected = normal.y * dy + normal.z * dz;
					double a = 1.0 - normal.x * normal.x;
					double b = -2.0 * normal.x * projected;
					// Solves for x where the distance from the axis equals the radius, 1.75 × 4 =
					// 7 pixels, so 1.75² × 16 = 7². The quadratic comes from x² + dy² + dz² −
					// (n.x·x + projected)² = r².
					double c = dy * dy + dz * dz - projected * projected - 1.75 * 1.75 * 16.0;
					double discriminant = b * b - 4.0 * a * c;
					// With no positive discriminant, this cell's row misses the cylinder entirely.
					if (discriminant <= 0.0) {
						continue;
					}
					double root = Math.sqrt(discriminant);
					double x0 = (-b - root) / (2.0 * a), x1 = (-b + root) / (2.0 * a);
					// Limits the slice to axial positions between -8.45 and 0.45 pixels, which are
					// the drum's two flat faces.
					double capA = (-8.45 - projected) / normal.x, capB = (0.45 - projected) / normal.x;
					x0 = Math.max(x0, Math.min(capA, capB));
					x1 = Math.min(x1, Math.max(capA, capB));
					if (!(x1 <= x0)) {
						addClipped(shapes, facing, side, section, center + x0, y, z, center + x1, y + 1, z + 1);
					}
				}
			}
		}
		// Merges all the boxes and optimizes them, so the cache holds one compact shape per part.
		return Shapes.or(Shapes.empty(), shapes.toArray(VoxelShape[]::new)).optimize();
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// Adds SIDE and SECTION after the inherited properties such as FACING, PART and
		// HAS_RECORD.
		builder.add(SIDE, SECTION);
	}
}
