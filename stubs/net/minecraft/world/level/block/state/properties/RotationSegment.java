// Stand-in for Minecraft's RotationSegment: converts between degrees and the 16 rotation segments.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class RotationSegment {
    public static int getMaxSegmentIndex() { return 15; }
    public static int convertToSegment(Direction direction) { return direction.getAxis().isVertical() ? 0 : direction.get2DDataValue() * 4; }
    public static int convertToSegment(float degrees) { return (int) Math.floor(degrees * 16.0F / 360.0F + 0.5) & 15; }
}
