// Stand-in for Minecraft's Direction: the six block faces with their real maths (axes, planes, rotations, data values).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    public static final StringRepresentable.EnumCodec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC = StreamCodec.of((buf, d) -> buf.writeByte(d.ordinal()), buf -> from3DDataValue(buf.readByte()));
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, Vec3i normal) {
        this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name; this.axisDirection = ad; this.axis = axis; this.normal = normal;
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public static Direction from3DDataValue(int i) { return values()[Math.abs(i % 6)]; }
    public static Direction from2DDataValue(int i) { return BY_2D[Math.abs(i % 4)]; }
    public float toYRot() { return (float) ((data2d & 3) * 90); }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection ad) {
        return switch (axis) { case X -> ad == AxisDirection.POSITIVE ? EAST : WEST; case Y -> ad == AxisDirection.POSITIVE ? UP : DOWN; case Z -> ad == AxisDirection.POSITIVE ? SOUTH : NORTH; };
    }
    public static Direction get(AxisDirection ad, Axis axis) { return fromAxisAndDirection(axis, ad); }
    public Direction getOpposite() { return from3DDataValue(oppositeIndex); }
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }
    public Direction getClockWise(Axis a) {
        return switch (a) {
            case Y -> this == UP || this == DOWN ? this : getClockWise();
            case X -> switch (this) { case DOWN -> NORTH; case NORTH -> UP; case UP -> SOUTH; case SOUTH -> DOWN; default -> this; };
            case Z -> switch (this) { case WEST -> UP; case UP -> EAST; case EAST -> DOWN; case DOWN -> WEST; default -> this; };
        };
    }
    public Direction getCounterClockWise(Axis a) { Direction d = this; for (int i = 0; i < 3; i++) d = d.getClockWise(a); return d; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getNormal() { return normal; }
    public Vector3f step() { return new Vector3f(getStepX(), getStepY(), getStepZ()); }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
    @Nullable public static Direction byName(@Nullable String n) { for (Direction d : values()) if (d.name.equals(n)) return d; return null; }
    public static Stream<Direction> stream() { return Arrays.stream(values()); }
    public static Direction getRandom(RandomSource r) { return values()[r.nextInt(6)]; }
    public static Direction getNearest(double x, double y, double z) { return getNearest((float) x, (float) y, (float) z); }
    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH; float max = Float.MIN_VALUE;
        for (Direction d : values()) { float dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ(); if (dot > max) { max = dot; best = d; } }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }
    public static Direction[] orderedByNearest(net.minecraft.world.entity.Entity e) {
        // Uses Math.sin and Math.cos where Minecraft uses its table-based Mth functions, so
        // near-ties between two axes may order differently.
        float pitch = e.getViewXRot(1.0F) * (float) (Math.PI / 180.0), yaw = -e.getViewYRot(1.0F) * (float) (Math.PI / 180.0);
        float ps = (float) Math.sin(pitch), pc = (float) Math.cos(pitch), ys = (float) Math.sin(yaw), yc = (float) Math.cos(yaw);
        boolean east = ys > 0, up = ps < 0, south = yc > 0;
        float ex = east ? ys : -ys, uy = up ? -ps : ps, sz = south ? yc : -yc, hx = ex * pc, hz = sz * pc;
        Direction dx = east ? EAST : WEST, dy = up ? UP : DOWN, dz = south ? SOUTH : NORTH;
        if (ex > sz) {
            if (uy > hx) return make(dy, dx, dz);
            return hz > uy ? make(dx, dz, dy) : make(dx, dy, dz);
        }
        if (uy > hz) return make(dy, dz, dx);
        return hx > uy ? make(dz, dx, dy) : make(dz, dy, dx);
    }
    private static Direction[] make(Direction a, Direction b, Direction c) { return new Direction[]{a, b, c, c.getOpposite(), b.getOpposite(), a.getOpposite()}; }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");
        /**
         * The step is stored but, unlike Minecraft's getStep, not readable here.
         */
        private final int step; private final String name;
        AxisDirection(int step, String name) { this.step = step; this.name = name; }
        public String getName() { return name; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
        @Override public String toString() { return name; }
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        public static final Axis[] VALUES = values();
        public static final StringRepresentable.EnumCodec<Axis> CODEC = StringRepresentable.fromEnum(Axis::values);
        private final String name;
        Axis(String name) { this.name = name; }
        @Nullable public static Axis byName(String n) { for (Axis a : VALUES) if (a.name.equals(n)) return a; return null; }
        public String getName() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean choose(boolean x, boolean y, boolean z) { return this == X ? x : this == Y ? y : z; }
        public static Axis getRandom(RandomSource r) { return VALUES[r.nextInt(3)]; }
        @Override public boolean test(@Nullable Direction d) { return d != null && d.getAxis() == this; }
        @Override public String getSerializedName() { return name; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}, new Axis[]{Axis.X, Axis.Z}),
        VERTICAL(new Direction[]{UP, DOWN}, new Axis[]{Axis.Y});
        private final Direction[] faces; private final Axis[] axis;
        Plane(Direction[] faces, Axis[] axis) { this.faces = faces; this.axis = axis; }
        @Override public boolean test(@Nullable Direction d) { return d != null && d.getAxis().getPlane() == this; }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public int length() { return faces.length; }
    }
}
