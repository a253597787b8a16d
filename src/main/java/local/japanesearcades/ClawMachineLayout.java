/*
 * Describes the geometry and slot arrangement of the two claw machine sizes, and turns normalized
 * claw positions (0 to 1) into block positions, model coordinates and inventory slot indices.
 * Model units are 16 per block, so a LARGE machine is 48 × 32 × 48 units. Machine slot 0 holds the
 * price, slots 1–9 hold the first three reward columns, 10–18 are the payment grid, and slots from
 * 19 hold any reward columns beyond the third. Grid slots count row-major from the far right, so
 * slot 0 maps to x = z = 1.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public enum ClawMachineLayout {
	/**
	 * Values in order: width, height, columns, minX, maxX, prizeY, homeY, railY, clawScale, bedY,
	 * chuteY, deliveryY, priceX, priceY, countX.
	 */
	LARGE(3, 3, 5, 8F, 40F, 20.5F, 36.5F, 41.8F, 1.0F,
		18F, 7F, 8F, 19.2F, 16.1F, 26F),
	COMPACT(2, 2, 4, 6F, 26F, 13.5F, 23F, 28.1F, 0.85F,
		11F, 5F, 5F, 11.2F, 8.65F, 16.5F);

	private final int width;
	private final int height;
	private final int columns;
	private final float minX;
	private final float maxX;
	private final float prizeY;
	private final float homeY;
	private final float railY;
	private final float clawScale;
	private final float bedY;
	private final float chuteY;
	private final float deliveryY;
	private final float priceX;
	private final float priceY;
	private final float countX;

	ClawMachineLayout(int width, int height, int columns, float minX, float maxX, float prizeY, float homeY,
					  float railY, float clawScale, float bedY, float chuteY, float deliveryY,
					  float priceX, float priceY, float countX) {
		this.width = width;
		this.height = height;
		this.columns = columns;
		this.minX = minX;
		this.maxX = maxX;
		this.prizeY = prizeY;
		this.homeY = homeY;
		this.railY = railY;
		this.clawScale = clawScale;
		this.bedY = bedY;
		this.chuteY = chuteY;
		this.deliveryY = deliveryY;
		this.priceX = priceX;
		this.priceY = priceY;
		this.countX = countX;
	}

	public int width() {
		return width;
	}

	public int depth() {
		return 2;
	}

	public int height() {
		return height;
	}

	public int floorPartCount() {
		return width * depth();
	}

	public int partCount() {
		return floorPartCount() * height;
	}

	public float modelWidth() {
		return width * 16;
	}

	public float modelDepth() {
		return depth() * 16;
	}

	public float modelHeight() {
		return height * 16;
	}

	public int columns() {
		return columns;
	}

	public int rows() {
		return 3;
	}

	public int rewardCount() {
		return columns * rows();
	}

	/**
	 * Each reward column past the third adds one slot per row after slot 18, e.g. LARGE is 19 + 2
	 * × 3 = 25 and COMPACT is 22.
	 */
	public int inventorySize() {
		return 19 + (columns - 3) * rows();
	}

	/**
	 * Display indices are row-major over the reward grid; out-of-range indices throw instead of
	 * wrapping.
	 */
	public int rewardSlot(int displayIndex) {
		if (displayIndex < 0 || displayIndex >= rewardCount())
			throw new IndexOutOfBoundsException(displayIndex);
		int row = displayIndex / columns;
		int column = displayIndex % columns;
		// In LARGE, index 7 is row 1, column 2, giving 1 + 3 + 2 = 6, and index 4 is row 0, column
		// 4, giving 19 + 0 + 1 = 20.
		return column < 3 ? 1 + row * 3 + column : 19 + row * (columns - 3) + column - 3;
	}

	public int migrateLegacyDisplaySlot(int slot) {
		// A 3 × 3 index is re-placed in the wider grid, so in LARGE index 5 (row 1, column 2)
		// becomes 1 × 5 + 2 = 7.
		int old = Math.clamp(slot, 0, 8);
		return old / 3 * columns + old % 3;
	}

	public float migrateLegacyX(float x) {
		// Keeps the right edge fixed and squeezes a three-column span into the wider one: in
		// LARGE, x = 0 becomes 1 − 2/4 = 0.5.
		return 1F - (1F - x) * 2F / (columns - 1);
	}

	/**
	 * Column 0 maps to x = 1 and the last column to x = 0, matching the reversed column term in
	 * selectedSlot.
	 */
	public float slotX(int slot) {
		return 1F - (float) (slot % columns) / (columns - 1);
	}

	public float slotZ(int slot) {
		return 1F - (float) (slot / columns) / (rows() - 1);
	}

	/**
	 * Inverse of slotX and slotZ with clamping and rounding, so any x and z give a valid slot; in
	 * LARGE, x = z = 1 gives 0 and x = z = 0 gives 2 × 5 + 4 = 14.
	 */
	public int selectedSlot(float x, float z) {
		return ((rows() - 1) - Math.round(Math.clamp(z, 0F, 1F) * (rows() - 1))) * columns
			+ columns - 1 - Math.round(Math.clamp(x, 0F, 1F) * (columns - 1));
	}

	/**
	 * Splits a part index into a column along facing's clockwise side, a depth step away from
	 * facing, and a level. In LARGE (width 3, 6 parts per floor), part 10 is column 1, depth 1,
	 * level 1.
	 */
	public BlockPos partPosition(BlockPos anchor, Direction facing, int part) {
		return anchor.relative(facing.getClockWise(), part % width)
			.relative(facing.getOpposite(), (part / width) % depth())
			.above(part / floorPartCount());
	}

	/**
	 * Exact inverse of partPosition: it walks back from any part's position to the part-0 anchor.
	 */
	public BlockPos anchor(BlockPos pos, Direction facing, int part) {
		return pos.relative(facing.getClockWise(), -(part % width))
			.relative(facing.getOpposite(), -((part / width) % depth()))
			.below(part / floorPartCount());
	}

	public int mirroredPart(int part) {
		// Reflects the column inside its row and keeps the row, e.g. part 0 becomes part 2 when
		// width is 3.
		return part - (part % width) + width - 1 - (part % width);
	}

	public float modelX(float x) {
		return minX + (maxX - minX) * x;
	}

	public float modelY(float y) {
		// Progress 0 is the home height and 1 the prize height; values above 1 go below the prize
		// height.
		return homeY - (homeY - prizeY) * y;
	}

	public float modelZ(float z) {
		return (this == COMPACT ? 9 : 8) + 16F * z;
	}

	public float prizeY() {
		return prizeY;
	}

	public float prizeSize() {
		return 4.6F;
	}

	public float prizeDepth() {
		return 3.4F;
	}

	public float bedY() {
		return bedY;
	}

	public float padY() {
		return bedY + 0.18F;
	}

	public float railY() {
		return railY;
	}

	public float cableTopY() {
		return railY - 0.4F;
	}

	public float clawScale() {
		return clawScale;
	}

	public float railMinX() {
		return this == LARGE ? 3F : 2F;
	}

	public float railMaxX() {
		// Mirrors railMinX from the far edge, e.g. 48 − 3 = 45 for LARGE.
		return width * 16 - railMinX();
	}

	public float chuteX() {
		return maxX;
	}

	public float chuteY() {
		return chuteY;
	}

	public float chuteZ() {
		return -4F;
	}

	public float chuteAimX() {
		return 1F;
	}

	public float chuteAimZ() {
		return this == COMPACT ? -0.3375F : -0.3125F;
	}

	/**
	 * The progress at which modelY reaches deliveryY: for LARGE, (36.5 − 8) / (36.5 − 20.5) ≈
	 * 1.78.
	 */
	public float deliveryProgress() {
		return (homeY - deliveryY) / (homeY - prizeY);
	}

	public float priceX() {
		return priceX;
	}

	public float priceY() {
		return priceY;
	}

	public float priceZ() {
		return this == COMPACT ? 0.2F : 0.06F;
	}

	public float countX() {
		return countX;
	}

	public float countY() {
		return priceY;
	}

	public float countZ() {
		return this == COMPACT ? 0.2F : 0.075F;
	}
}
